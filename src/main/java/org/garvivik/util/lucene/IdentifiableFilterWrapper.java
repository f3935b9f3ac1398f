/*
 * Attaches a settable string ID to any Lucene filter while passing document matching straight to
 * the wrapped filter, so the ID never changes which documents pass.
 */
package org.garvivik.util.lucene;

import java.io.IOException;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.util.Bits;

/**
 * Wraps a filter and makes it identifiable by a string id.
 */
public class IdentifiableFilterWrapper extends Filter implements DynaQIDentifiableFilter {
	private static final long serialVersionUID = 4911014287170617356L;

	/**
	 * Defaults to an empty string, so getStringID returns non-null until setStringID stores
	 * something else.
	 */
	protected String m_strID = "";
	Filter m_wrappedFilter;
	
	public IdentifiableFilterWrapper(Filter filter2Wrapp) {
		super();
		// Only the reference is kept, so later changes to that filter show through this wrapper.
		m_wrappedFilter = filter2Wrapp;
	}

	/**
	 * @return the wrappedFilter
	 */
	public Filter getWrappedFilter() {
		return m_wrappedFilter;
	}

	/* (non-Javadoc)
	 * @see org.apache.lucene.search.Filter#getDocIdSet(org.apache.lucene.index.AtomicReaderContext, org.apache.lucene.util.Bits)
	 */
	@Override
	public DocIdSet getDocIdSet(AtomicReaderContext context, Bits acceptDocs) throws IOException {
		
		// Both the segment context and acceptDocs pass through untouched, so excluded documents
		// are handled exactly as the wrapped filter handles them.
		return m_wrappedFilter.getDocIdSet(context, acceptDocs);
	}

	/**
	 * @see org.garvivik.util.lucene.DynaQIDentifiableFilter#getStringID()
	 */
	@Override
	public String getStringID() {
		return m_strID;
	}

	/**
	 * @see org.garvivik.util.lucene.DynaQIDentifiableFilter#setStringID(java.lang.String)
	 */
	@Override
	public void setStringID(String strStringID) {
		m_strID = strStringID;	
	}
}
