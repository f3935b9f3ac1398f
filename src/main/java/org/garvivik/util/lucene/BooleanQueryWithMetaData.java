package org.garvivik.util.lucene;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.BooleanQuery;

/**
 * A BooleanQuery that carries meta data: attribute names with one or more values, e.g. the marker
 * "markerID" of a context query part or the document a context query part was created from. The
 * meta data does not take part in searching, equals or hashCode.
 */
public class BooleanQueryWithMetaData extends BooleanQuery
{
	/**
	 * Insertion ordered, so attributes come out in the order of their first value. Each list keeps
	 * values in the order added and may hold duplicates or nulls.
	 */
	protected LinkedHashMap<String, List<Object>> m_hsMetaData = new LinkedHashMap<String, List<Object>>();

	public BooleanQueryWithMetaData()
	{
		super();
	}

	public BooleanQueryWithMetaData(boolean bDisableCoord)
	{
		super(bDisableCoord);
	}

	/**
	 * Adds a value to the values of a meta data attribute.
	 */
	public void addMetaDataValue(String strAttName, Object value)
	{
		// The list is created on the first value, so a key present in the map always has at least
		// one value.
		List<Object> lValues = m_hsMetaData.get(strAttName);
		if (lValues == null)
		{
			lValues = new ArrayList<Object>(1);
			m_hsMetaData.put(strAttName, lValues);
		}
		lValues.add(value);
	}

	/**
	 * @return the first value of the meta data attribute, null if it has none
	 */
	public Object getFirstMetaDataValue(String strAttName)
	{
		List<Object> lValues = m_hsMetaData.get(strAttName);
		return lValues == null || lValues.isEmpty() ? null : lValues.get(0);
	}

	/**
	 * @return the values of the meta data attribute, empty if it has none
	 */
	public List<Object> getMetaDataValues(String strAttName)
	{
		List<Object> lValues = m_hsMetaData.get(strAttName);
		// A copy is returned, so callers cannot change this query's meta data through it.
		return lValues == null ? new ArrayList<Object>(0) : new ArrayList<Object>(lValues);
	}

	/**
	 * Removes the meta data attribute with all its values.
	 */
	public void removeMetaDataAttribute(String strAttName)
	{
		m_hsMetaData.remove(strAttName);
	}

	/**
	 * The clone (made by rewrite, too) gets its own copy of the meta data.
	 */
	@Override
	public BooleanQueryWithMetaData clone()
	{
		BooleanQueryWithMetaData clone = (BooleanQueryWithMetaData) super.clone();
		// super.clone copies only the map reference, so without a new map and new lists the clone
		// and the original would edit the same values. The value objects themselves are shared.
		clone.m_hsMetaData = new LinkedHashMap<String, List<Object>>();
		for (Map.Entry<String, List<Object>> att2Values : m_hsMetaData.entrySet())
			clone.m_hsMetaData.put(att2Values.getKey(), new ArrayList<Object>(att2Values.getValue()));
		return clone;
	}
}
