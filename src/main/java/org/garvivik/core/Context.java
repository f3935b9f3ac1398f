package org.garvivik.core;

import java.io.ObjectStreamException;
import java.io.Serializable;

import com.jgoodies.binding.beans.Model;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

/**
 * A named query that contextualises searches: a query context or a topic. Its name is a bound bean
 * property ("contextName"). A context is written to a stream as its name and its persistable query
 * (the query without its last calculated result), the query as XStream XML since Lucene's queries are
 * not serializable.
 */
public class Context extends Model
{
	private static final long serialVersionUID = 6385520364930224511L;

	public static final String PROPERTY_contextName = "contextName";

	/**
	 * Copies queries deeply, leaving out their last calculated result.
	 */
	protected static final XStream XSTREAM = new XStream();
	static
	{
		// Every type is permitted when XML is read back, because the query graph holds Lucene and
		// GarviVik classes of many kinds.
		XSTREAM.addPermission(AnyTypePermission.ANY);
		// Omitting the field keeps result lists out of both the copy and the XML, so a restored
		// query has no last calculated result.
		XSTREAM.omitField(GarviVikQuery.class, "m_lastCalculatedResult");
	}

	protected String m_strContextName = "";

	protected GarviVikQuery m_garviVikQuery;

	public String getContextName()
	{
		return m_strContextName;
	}

	public void setContextName(String strContextName)
	{
		String strOld = m_strContextName;
		m_strContextName = strContextName;
		firePropertyChange(PROPERTY_contextName, strOld, strContextName);
	}

	public GarviVikQuery getGarviVikQuery()
	{
		return m_garviVikQuery;
	}

	public void setGarviVikQuery(GarviVikQuery garviVikQuery)
	{
		m_garviVikQuery = garviVikQuery;
	}

	/**
	 * @return a new context with the same name and a copy of the query without its last calculated
	 *         result, and without listeners
	 */
	public Context getPersistableCopy()
	{
		// A fresh context, so no property change listeners are carried over.
		Context copy = new Context();
		copy.m_strContextName = m_strContextName;
		if (m_garviVikQuery != null)
			copy.m_garviVikQuery = (GarviVikQuery) XSTREAM.fromXML(XSTREAM.toXML(m_garviVikQuery));
		return copy;
	}

	@Override
	public String toString()
	{
		return m_strContextName;
	}

	/**
	 * Written as name and query XML, so that neither the listeners nor the Lucene queries have to be
	 * serializable.
	 */
	protected Object writeReplace() throws ObjectStreamException
	{
		// A null query stays null; readResolve turns this back into a Context.
		return new SerializedContext(m_strContextName, m_garviVikQuery == null ? null : XSTREAM.toXML(m_garviVikQuery));
	}

	protected static class SerializedContext implements Serializable
	{
		private static final long serialVersionUID = -2212646375453370155L;

		protected final String m_strContextName;

		protected final String m_strQueryXml;

		SerializedContext(String strContextName, String strQueryXml)
		{
			m_strContextName = strContextName;
			m_strQueryXml = strQueryXml;
		}

		/**
		 * The stream yields a Context, never a SerializedContext. It has no listeners, and its
		 * query is rebuilt from the XML without its last result.
		 */
		protected Object readResolve() throws ObjectStreamException
		{
			Context context = new Context();
			context.m_strContextName = m_strContextName;
			if (m_strQueryXml != null)
				context.m_garviVikQuery = (GarviVikQuery) XSTREAM.fromXML(m_strQueryXml);
			return context;
		}
	}
}
