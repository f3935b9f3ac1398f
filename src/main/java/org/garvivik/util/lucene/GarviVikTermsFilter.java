/*
 * A terms filter that also records each term passed to addTerm in its own list, so callers can
 * read the terms back in the order they were added.
 */
package org.garvivik.util.lucene;

import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermsFilter;

public class GarviVikTermsFilter extends TermsFilter implements DynaQIDentifiableFilter {

	protected String m_strID = "";
	
	private static final long serialVersionUID = 119157198884544523L;
	
	protected LinkedList<Term> m_llTermsList = new LinkedList<Term>();

	public void addTerm(Term term) {
		// The term goes to the base filter for matching and to the list for reading back; a term
		// added twice appears twice in the list.
		super.addTerm(term);
		m_llTermsList.add(term);
	}
	
	public List<Term> getTermsList() {
		// Returns the live list, not a copy.
		return m_llTermsList;
	}
	
	/**
	 * @see org.garvivik.util.lucene.DynaQIDentifiable#getStringID()
	 */
	public String getStringID() {
		return m_strID;
	}

	/**
	 * @see org.garvivik.util.lucene.DynaQIDentifiable#setStringID(java.lang.String)
	 */
	public void setStringID(String strStringID) {
		this.m_strID = strStringID;
	}

}
