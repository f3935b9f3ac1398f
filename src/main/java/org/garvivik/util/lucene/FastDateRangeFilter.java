/*
 * A range filter on one field whose matching documents come from a FastDateRangeQuery wrapped in a
 * QueryWrapperFilter, not from the RangeFilter base class. Both constructors store the field,
 * bounds and inclusive flag, then call init() to build that wrapper. getDocIdSet, equals, hashCode
 * and toString all delegate to the wrapper. The string ID is a label that callers set and read; it
 * plays no part in matching.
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

public class FastDateRangeFilter extends RangeFilter implements DynaQIDentifiableFilter {
	
	private static final long serialVersionUID = 5509664286795752819L;
	private boolean m_bInclusive;
	LuceneServicePlugin m_luceneServicePlugin;
	private QueryWrapperFilter m_queryFilter;
	private String m_strFieldName;
	protected String m_strID = "";
	private String m_strLowerTerm;
	private String m_strUpperTerm;
	
	public FastDateRangeFilter(String fieldName, String lowerTerm, String upperTerm, boolean inclusive) {
		// The single inclusive flag is passed for both the lower and the upper bound.
		super(fieldName, lowerTerm, upperTerm, inclusive, inclusive);
		// Takes the plugin from the registry returned by KafkaRCP.getRunnablePlugins(); the second
		// constructor accepts it directly.
		this.m_luceneServicePlugin = (LuceneServicePlugin)KafkaRCP.getRunnablePlugins().get("org.garvivik.index.LuceneServicePlugin.jar");
		m_strFieldName = fieldName;
		m_strLowerTerm = lowerTerm;
		m_strUpperTerm = upperTerm;
		m_bInclusive = inclusive;
		// Must run after the fields are set, because init() reads them through the getters.
		init();
	}


	public FastDateRangeFilter(String fieldName, String lowerTerm, String upperTerm, boolean inclusive, LuceneServicePlugin luceneServicePlugin) {
		super(fieldName, lowerTerm, upperTerm, inclusive, inclusive);
		m_luceneServicePlugin = luceneServicePlugin;
		m_strFieldName = fieldName;
		m_strLowerTerm = lowerTerm;
		m_strUpperTerm = upperTerm;
		m_bInclusive = inclusive;
		init();
	}
	
	public DocIdSet getDocIdSet(IndexReader reader) throws IOException {
	    // Document matching is done only by the wrapped FastDateRangeQuery.
	    return m_queryFilter.getDocIdSet(reader);
	}

	/**
	 * Two instances are equal when their wrapped query filters are equal, which keeps equals
	 * consistent with hashCode.
	 */
	public boolean equals(Object o) { return this == o || (o instanceof FastDateRangeFilter && m_queryFilter.equals(((FastDateRangeFilter)o).m_queryFilter)); }
	
	public String getFieldName() {
		return m_strFieldName;
	}

	public String getLowerTerm() {
		return m_strLowerTerm;
	}

	/**
	 * @see org.garvivik.util.lucene.DynaQIDentifiable#getStringID()
	 */
	public String getStringID() {
		return m_strID;
	}

	public String getUpperTerm() {
		return m_strUpperTerm;
	}

	public int hashCode() { return m_queryFilter.hashCode(); }	

	private void init() {	
		FastDateRangeQuery fastDateRangeQuery = new FastDateRangeQuery(new Term(getFieldName(), getLowerTerm()),
			new Term(getFieldName(), getUpperTerm()),
			isInclusive(),
			m_luceneServicePlugin);
		m_queryFilter = new QueryWrapperFilter(fastDateRangeQuery);
	}
	
	public boolean isInclusive() {
		return m_bInclusive;
	}
	
	/**
	 * @see org.garvivik.util.lucene.DynaQIDentifiable#setStringID(java.lang.String)
	 */
	public void setStringID(String strStringID) {
		this.m_strID = strStringID;
	}

	/** Prints a user-readable version of this filter. */
	public String toString () { return m_queryFilter.toString(); }

}
