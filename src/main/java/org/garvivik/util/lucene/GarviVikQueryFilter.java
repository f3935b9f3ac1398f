/*
 * A query-based filter that keeps the query it was built from, an optional origin query string and
 * an ID label. Matching is done by QueryWrapperFilter alone.
 */
package org.garvivik.util.lucene;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

public class GarviVikQueryFilter extends QueryWrapperFilter implements DynaQIDentifiableFilter {

	private static final long serialVersionUID = -2734728401469628099L;
	
	private Query m_originQuery;
	protected String m_strID = "";
	/**
	 * Stays null until setOriginQueryString is called; the constructor never sets it.
	 */
	private String m_strOriginQueryString = null;
	
	/**
	 * Constructs a filter which only matches documents matching <code>query</code>.
	 * 
	 * @param query The query to use for filtering
	 */
	public GarviVikQueryFilter(Query query) {
		super(query);
		// The query is kept so that getOriginQuery can return it later.
		m_originQuery = query;
	}
	
	public Query getOriginQuery() {
		return m_originQuery;
	}

	public String getOriginQueryString() {
		return m_strOriginQueryString;
	}

	/**
	 * @see org.garvivik.util.lucene.DynaQIDentifiable#getStringID()
	 */
	public String getStringID() {
		return m_strID;
	}

	public void setOriginQueryString(String strOriginQueryString) {
		m_strOriginQueryString = strOriginQueryString;
	}

	/**
	 * @see org.garvivik.util.lucene.DynaQIDentifiable#setStringID(java.lang.String)
	 */
	public void setStringID(String strStringID) {
		this.m_strID = strStringID;
	}


}
