package org.garvivik.util.lucene;

import org.apache.lucene.search.RangeFilter;

public class GarviVikRangeFilter extends RangeFilter implements DynaQIDentifiableFilter {

	private static final long serialVersionUID = -4679585926420262462L;
	
	/**
	 * The bounds are stored here so the getters can return them. The ID is "" until set.
	 */
	private boolean m_bInclusive;
	private String m_strFieldName;
	protected String m_strID = "";
	private String m_strLowerTerm;
	private String m_strUpperTerm;

	/** 
	 * Constructs a range filter for field <code>fieldName</code> between <code>lowerTerm</code>
	 * and <code>upperTerm</code>; <code>inclusive</code> applies to both bounds.
	 * 
	 * @param fieldName
	 * @param lowerTerm
	 * @param upperTerm
	 * @param inclusive
	 */
	public GarviVikRangeFilter(String fieldName, String lowerTerm, String upperTerm, boolean inclusive) {
		// One inclusive flag is passed for both bounds, so a single bound cannot be made exclusive
		// on its own.
		super(fieldName, lowerTerm, upperTerm, inclusive, inclusive);
		m_strFieldName = fieldName;
		m_strLowerTerm = lowerTerm;
		m_strUpperTerm = upperTerm;
		m_bInclusive = inclusive;
	}	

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

	public boolean isInclusive() {
		return m_bInclusive;
	}

	/**
	 * @see org.garvivik.util.lucene.DynaQIDentifiable#setStringID(java.lang.String)
	 */
	public void setStringID(String strStringID) {
		this.m_strID = strStringID;
	}

}
