/*
 * Exposes a time range on one field as a Lucene filter by building a FastTimeRangeQuery from the
 * same field, bounds, inclusive flag and plugin and wrapping it in a QueryWrapperFilter. Document
 * selection, equality, hashing and printing delegate to that wrapper, the getters return the
 * constructor arguments, and a string ID can be attached and read back.
 */
package org.garvivik.util.lucene;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.RangeFilter;
import org.garvivik.index.LuceneServicePlugin;
import org.kafkaRCP.ui.KafkaRCP;

public class FastTimeRangeFilter extends RangeFilter implements DynaQIDentifiableFilter {
	
	private static final long serialVersionUID = -6188834726694671493L;

	public FastTimeRangeFilter(final String fieldName, final String lowerTerm, final String upperTerm, final boolean inclusive) {
		super(fieldName, lowerTerm, upperTerm, inclusive, inclusive);
		// Looks the plugin up by its jar key in the runnable-plugin registry; the fields are
		// assigned before init because init reads them through the getters and isInclusive.
		m_luceneServicePlugin = (LuceneServicePlugin) KafkaRCP.getRunnablePlugins().get("org.garvivik.index.LuceneServicePlugin.jar");
		m_strFieldName = fieldName;
		m_strLowerTerm = lowerTerm;
		m_strUpperTerm = upperTerm;
		m_bInclusive = inclusive;
		init();
	}


	public FastTimeRangeFilter(final String fieldName, final String lowerTerm, final String upperTerm, final boolean inclusive, final LuceneServicePlugin luceneServicePlugin) {
		super(fieldName, lowerTerm, upperTerm, inclusive, inclusive);
		m_luceneServicePlugin = luceneServicePlugin;
		m_strFieldName = fieldName;
		m_strLowerTerm = lowerTerm;
		m_strUpperTerm = upperTerm;
		m_bInclusive = inclusive;
		init();
	}


	public DocIdSet getDocIdSet(final IndexReader reader) throws IOException {
		return m_queryFilter.getDocIdSet(reader);
	}


	public boolean equals(final Object o) {
		if (!(o instanceof FastTimeRangeFilter)) return false;
		return m_queryFilter.equals(((FastTimeRangeFilter) o).m_queryFilter);
	}


	public String getFieldName() {
		return m_strFieldName;
	}


	public String getLowerTerm() {
		return m_strLowerTerm;
	}


	public String getStringID() {
		return m_strID;
	}


	public String getUpperTerm() {
		return m_strUpperTerm;
	}


	public int hashCode() {
		return m_queryFilter.hashCode();
	}


	/**
	 * isInclusive is overridden to return m_bInclusive, so the constructor's flag reaches the
	 * query unchanged.
	 */
	private void init() {
		final FastTimeRangeQuery fastTimeRangeQuery =
			new FastTimeRangeQuery(
				new Term(getFieldName(), getLowerTerm()),
				new Term(getFieldName(), getUpperTerm()),
				isInclusive(),
				m_luceneServicePlugin
			);
		m_queryFilter = new QueryWrapperFilter(fastTimeRangeQuery);
	}


	public boolean isInclusive() {
		return m_bInclusive;
	}


	public void setStringID(final String strStringID) {
		m_strID = strStringID;
	}


	public String toString() {
		return m_queryFilter.toString();
	}


	private QueryWrapperFilter m_queryFilter;
	private String m_strFieldName;
	private String m_strLowerTerm;
	private String m_strUpperTerm;
	private boolean m_bInclusive;
	/**
	 * Stays an empty string until setStringID is called.
	 */
	protected String m_strID = "";

	LuceneServicePlugin m_luceneServicePlugin;
}
