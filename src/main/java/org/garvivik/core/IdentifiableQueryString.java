package org.garvivik.core;

import java.io.Serializable;
import java.util.HashMap;

import org.garvivik.util.lucene.DynaQIDentifiable;

/**
 * This is a query String and a String to identify it as a whole
 * (query-input-fields, query-slider value). (color, Sliders visibility, INPUT_IDs)
 *
 */
public class IdentifiableQueryString implements DynaQIDentifiable, Serializable
{
	private static final long serialVersionUID = -1173977691761602428L;
	/**
	 * Free key/value metadata. getAttributeMetaData returns this map itself, so changes to it
	 * change this object.
	 */
	protected HashMap<String, String> m_generalMetaData = new HashMap<String, String>();
	
	/**
	 * The query String which be parsed by the QueryParser of GarviVik.
	 */
	public String queryString = "";
	
	/**
	 * An Identifier to associate a field with queries and metadata.
	 */
	public String queryStringID = "";

	/**
	 * Both flags default to true unless set otherwise.
	 */
	protected boolean withColor = true;
	protected boolean withSlider = true;

	/**
	 * @return the withSlider
	 */
	public boolean isWithSlider()
	{
		return withSlider;
	}

	/**
	 * @param withSlider the withSlider to set
	 */
	public void setWithSlider(boolean withSlider)
	{
		this.withSlider = withSlider;
	}

	/**
	 * @return the withColor
	 */
	public boolean isWithColor()
	{
		return withColor;
	}

	/**
	 * @param withColor the withColor to set
	 */
	public void setWithColor(boolean withColor)
	{
		this.withColor = withColor;
	}

	/**
	 * The empty constructor leaves both strings as "" rather than null.
	 */
	public IdentifiableQueryString()
	{
		// enforce JavaBean-Styled default constructor
	}
	
	public IdentifiableQueryString(String queryString,
			String queryStringID)
	{
		this.queryString = queryString;
		this.queryStringID = queryStringID;
	}
	
	/**
	 * Returns the value previously stored under the key, or null if there was none.
	 */
	public String addAttribute(String strKey, String strValue)
	{
		return m_generalMetaData.put(strKey, strValue);
	}

	public HashMap<String, String> getAttributeMetaData()
	{
		return m_generalMetaData;
	}

	public String getAttributeValue(String strKey)
	{
		return m_generalMetaData.get(strKey);
	}

	public String getQueryString()
	{
		return queryString;
	}

	public String getStringID()
	{
		return this.queryStringID;
	}

	public void removeAttribute(String strKey)
	{
		m_generalMetaData.remove(strKey);
	}

	public void setQueryString(String queryString)
	{
		this.queryString = queryString;
	}

	public void setStringID(String strStringID)
	{
		this.queryStringID = strStringID;
	}

}
