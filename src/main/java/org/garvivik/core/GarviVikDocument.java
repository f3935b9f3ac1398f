package org.garvivik.core;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.util.lucene.FieldFactory;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.garvivik.util.lucene.basic.RemoteIndexSearcher;

/**
 * A document of a LuceneIndexSet: its attributes (attribute name -> values, in the order of the
 * index document), its unique id (the value of 'leechId') and the index set it belongs to.
 * Documents created from an id are loaded from the index set at once; attribute changes made with
 * setAttributeValue are written back to the default index of the set.
 */
public class GarviVikDocument implements Serializable
{
	private static final long serialVersionUID = 2916434640375216043L;

	/**
	 * The attribute holding the unique id of an indexed document.
	 */
	protected static final String ID_ATTRIBUTE = "leechId";

	/**
	 * The attribute holding the user's tags.
	 */
	protected static final String USER_ANNOTATION_ATTRIBUTE = "userannotation";

	/**
	 * Attribute name -> its values, in index order.
	 */
	protected LinkedHashMap<String, List<String>> m_hsAttName2Values = new LinkedHashMap<String, List<String>>();

	/**
	 * Null for a document whose attributes hold no 'leechId'; such documents cannot be loaded or
	 * changed.
	 */
	protected String m_strDocId;

	/**
	 * Null when created without a set; load() then takes the service default set.
	 */
	protected LuceneIndexSet m_luceneIndexSet;

	/**
	 * Only for subclasses that fill the document themselves.
	 */
	protected GarviVikDocument()
	{
	}

	/**
	 * Takes the stored fields of a Lucene document, without an index set.
	 */
	public GarviVikDocument(Document luceneDocument)
	{
		this(luceneDocument, null);
	}

	/**
	 * Takes the stored fields of a Lucene document of the given index set. Numeric fields are taken
	 * as their decimal strings, binary fields are left out.
	 */
	public GarviVikDocument(Document luceneDocument, LuceneIndexSet luceneIndexSet)
	{
		m_luceneIndexSet = luceneIndexSet;
		for (IndexableField field : luceneDocument.getFields())
		{
			// Numeric fields have no string value and are taken as decimal strings. Fields with
			// neither value, such as binary ones, are skipped.
			String strValue = field.stringValue();
			if (strValue == null && field.numericValue() != null)
				strValue = field.numericValue().toString();
			if (strValue != null)
				addValue(field.name(), strValue);
		}
		// The first 'leechId' value, or null if the document has none.
		m_strDocId = getAttributeValue(ID_ATTRIBUTE);
	}

	/**
	 * Takes the attributes of an index document as the searchers hand it out, without an index set.
	 */
	public GarviVikDocument(Map<String, Collection<String>> hsDoc)
	{
		this(hsDoc, null);
	}

	/**
	 * Takes the attributes of an index document of the given index set, as the searchers hand it
	 * out.
	 */
	public GarviVikDocument(Map<String, Collection<String>> hsDoc, LuceneIndexSet luceneIndexSet)
	{
		m_luceneIndexSet = luceneIndexSet;
		setAttributes(hsDoc);
	}

	/**
	 * Loads the document with the given id from the default index set of the running GarviVik
	 * service.
	 * 
	 * @throws DynaQURINotFoundException if no document has this id
	 */
	public GarviVikDocument(String strDocId) throws IOException
	{
		// The service default set is read once, when the document is created.
		this(strDocId, LuceneIndexSet.getServiceDefaultIndexSet());
	}

	/**
	 * Loads the document with the given id from the given index set.
	 * 
	 * @throws DynaQURINotFoundException if no document has this id
	 */
	public GarviVikDocument(String strDocId, LuceneIndexSet luceneIndexSet) throws IOException
	{
		// The id must be set before load(), which searches by it.
		m_strDocId = strDocId;
		m_luceneIndexSet = luceneIndexSet;
		load();
	}

	/**
	 * The file under which the thumbnail of a document is kept: 'docThumbnails/&lt;MD5 of the
	 * document id, hex&gt;.png' inside the directory of an index.
	 */
	public static File getThumbNailFile(String strDocId, String strIndexPath)
	{
		try
		{
			// MD5 of the id's UTF-8 bytes: 16 bytes, giving a 32-character lowercase hex file
			// name.
			byte[] digest = MessageDigest.getInstance("MD5").digest(strDocId.getBytes(StandardCharsets.UTF_8));
			StringBuilder strbName = new StringBuilder();
			for (byte b : digest)
				strbName.append(String.format("%02x", b));
			return new File(new File(strIndexPath, "docThumbnails"), strbName.append(".png").toString());
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform has to offer MD5, so this is not expected to happen.
			throw new GarviVikException(e);
		}
	}

	/**
	 * @return a new Lucene document with a field for each attribute value, made by FieldFactory as
	 *         for indexing
	 */
	public Document asLuceneDoc()
	{
		Document luceneDoc = new Document();
		for (Map.Entry<String, List<String>> att2Values : m_hsAttName2Values.entrySet())
			for (String strValue : att2Values.getValue())
			{
				// Values for which FieldFactory gives no field are left out of the Lucene
				// document.
				Field field = FieldFactory.createField(att2Values.getKey(), strValue);
				if (field != null)
					luceneDoc.add(field);
			}

		// The id field is added when the attributes lack it, so the written document can be found
		// again by its id term.
		if (m_strDocId != null && !isAttribute(ID_ATTRIBUTE))
		{
			Field field = FieldFactory.createField(ID_ATTRIBUTE, m_strDocId);
			if (field != null)
				luceneDoc.add(field);
		}
		return luceneDoc;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Documents without an id are equal only to themselves, in line with hashCode.
		if (!(obj instanceof GarviVikDocument) || m_strDocId == null)
			return false;
		return m_strDocId.equals(((GarviVikDocument) obj).m_strDocId);
	}

	/**
	 * @return the first value of the attribute, null if it has none
	 */
	public String getAttributeValue(String strAttName)
	{
		List<String> lValues = m_hsAttName2Values.get(strAttName);
		// An empty value list counts as a missing attribute.
		return lValues == null || lValues.isEmpty() ? null : lValues.get(0);
	}

	/**
	 * @return all values of the attribute (a copy), empty if it has none
	 */
	public List<String> getAttributeValues(String strAttName)
	{
		List<String> lValues = m_hsAttName2Values.get(strAttName);
		// A copy, so callers cannot change the document's attributes through it.
		return lValues == null ? new ArrayList<String>(0) : new ArrayList<String>(lValues);
	}

	/**
	 * @return all values of the attribute joined with ", ", null if it has none
	 */
	public String getAttributeValuesConcatenated(String strAttName)
	{
		List<String> lValues = m_hsAttName2Values.get(strAttName);
		return lValues == null || lValues.isEmpty() ? null : String.join(", ", lValues);
	}

	/**
	 * @return the unique id of the document (its 'leechId')
	 */
	public String getDocId()
	{
		return m_strDocId;
	}

	public LuceneIndexSet getLuceneIndexSet()
	{
		return m_luceneIndexSet;
	}

	/**
	 * @return the thumbnail of the document from the first index of its set that holds one, null if
	 *         there is none
	 */
	public Image getThumbNail() throws IOException
	{
		if (m_strDocId == null || m_luceneIndexSet == null)
			return null;
		for (String strIndexPath : m_luceneIndexSet.getIndexPaths())
		{
			// Remote indexes are skipped; thumbnails are read only from local index directories.
			// The scheme check ignores case.
			if (strIndexPath.toLowerCase().startsWith("http:") || strIndexPath.toLowerCase().startsWith("https:"))
				continue;
			// A leading "file:" is removed, so "file:/data/idx" gives "/data/idx".
			File fThumbNail = getThumbNailFile(m_strDocId, strIndexPath.replaceFirst("^file:", ""));
			if (fThumbNail.isFile())
				return ImageIO.read(fThumbNail);
		}
		return null;
	}

	@Override
	public int hashCode()
	{
		// Matches equals: documents without an id hash by identity.
		return m_strDocId == null ? System.identityHashCode(this) : m_strDocId.hashCode();
	}

	/**
	 * @return true if the attribute has at least one value
	 */
	public boolean isAttribute(String strAttName)
	{
		List<String> lValues = m_hsAttName2Values.get(strAttName);
		return lValues != null && !lValues.isEmpty();
	}

	/**
	 * @return true if the document lies in an external index of its set, where it cannot be changed
	 */
	public boolean isReadOnly() throws IOException, URISyntaxException
	{
		if (m_luceneIndexSet == null || m_strDocId == null)
			return true;
		// Writable only when the id is found in the default index of the set.
		return !m_luceneIndexSet.isDefaultIndexDocument(new Term(ID_ATTRIBUTE, m_strDocId), false);
	}

	/**
	 * (Re)loads all attributes of the document from its index set (from the default index set of
	 * the running GarviVik service if it has none).
	 * 
	 * @throws DynaQURINotFoundException if no document has the id of this one
	 */
	public void load() throws IOException
	{
		if (m_strDocId == null)
			throw new GarviVikException("The document has no id, so it cannot be loaded");
		// From here on, the document keeps this set.
		if (m_luceneIndexSet == null)
			m_luceneIndexSet = LuceneIndexSet.getServiceDefaultIndexSet();

		RemoteIndexSearcher searcher = IndexAccessor.getMultiIndexSearcher(m_luceneIndexSet.getIndexPaths());
		// Ids are unique, so only the first hit is fetched.
		TopDocs topDocs = searcher.search(new TermQuery(new Term(ID_ATTRIBUTE, m_strDocId)), 1);
		if (topDocs.totalHits == 0)
			throw new DynaQURINotFoundException("no lucene document found with URI '" + m_strDocId + "'");

		Map<String, Collection<String>> hsDoc = searcher.doc(topDocs.scoreDocs[0].doc);
		// setAttributes takes the id from the loaded attributes; if the index document has no
		// 'leechId', the requested id is put back.
		String strDocId = m_strDocId;
		setAttributes(hsDoc);
		if (m_strDocId == null)
			m_strDocId = strDocId;
	}

	/**
	 * Replaces all values of the attribute by the given one (removes the attribute for null) and
	 * writes the changed document back to the default index of its set.
	 * 
	 * @throws GarviVikException if the document is read-only, see isReadOnly()
	 */
	public void setAttributeValue(String strAttName, String strValue) throws IOException, URISyntaxException
	{
		// Checked before the map is touched, so a read-only document is left unchanged.
		if (isReadOnly())
			throw new GarviVikException("Document '" + m_strDocId + "' is read-only: it is not inside the default index of its index set");

		if (strValue == null)
			m_hsAttName2Values.remove(strAttName);
		else
		{
			// The single new value replaces all earlier values of the attribute.
			List<String> lValues = new ArrayList<String>(1);
			lValues.add(strValue);
			m_hsAttName2Values.put(strAttName, lValues);
		}

		String strIndexPath = m_luceneIndexSet.getDefaultIndexPath();
		IndexWriter writer = IndexAccessor.getIndexWriter(strIndexPath, LuceneIndexSet.getGarviVikAnalyzer());
		try
		{
			// The document with this id is replaced by one rebuilt from the in-memory attributes.
			writer.updateDocument(new Term(ID_ATTRIBUTE, m_strDocId), asLuceneDoc());
			writer.commit();
		}
		finally
		{
			// The writer is released even when the update or the commit fails.
			IndexAccessor.releaseIndexWriter(writer);
		}
		// Runs after the commit, so that readers of the default index see the change.
		IndexAccessor.refreshIndexReader(strIndexPath, true);
	}

	/**
	 * Replaces the user's tags of the document and writes it back to the index, see
	 * setAttributeValue.
	 */
	public void setUserAnnotation(String strAnnotation) throws IOException, URISyntaxException
	{
		setAttributeValue(USER_ANNOTATION_ATTRIBUTE, strAnnotation);
	}

	@Override
	public String toString()
	{
		return m_strDocId == null ? super.toString() : m_strDocId;
	}

	protected void addValue(String strAttName, String strValue)
	{
		// The list is created on the first value; attributes keep the order in which they first
		// appear.
		List<String> lValues = m_hsAttName2Values.get(strAttName);
		if (lValues == null)
		{
			lValues = new ArrayList<String>(1);
			m_hsAttName2Values.put(strAttName, lValues);
		}
		lValues.add(strValue);
	}

	protected void setAttributes(Map<String, Collection<String>> hsDoc)
	{
		// Replaces, not merges: attributes missing from hsDoc are dropped.
		m_hsAttName2Values.clear();
		// Null value collections and null values are skipped; other values are taken with
		// toString().
		for (Map.Entry<String, Collection<String>> att2Values : hsDoc.entrySet())
			if (att2Values.getValue() != null)
				for (Object value : att2Values.getValue())
					if (value != null)
						addValue(att2Values.getKey(), value.toString());
		// The id follows the new attributes: null if they hold no 'leechId'.
		m_strDocId = getAttributeValue(ID_ATTRIBUTE);
	}
}
