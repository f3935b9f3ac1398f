package org.garvivik.util.lucene.basic;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Read access to the terms of one or several Lucene indices, given by local paths or by the URLs of remote index sets
 * (see {@link IndexAccessor#getMultiIndexReader(java.util.Collection)}). Only simple, serializable types pass the
 * interface, so an instance can also be served to and used from other machines. Documents are named by the value of
 * their ID attribute ({@link IndexAccessor#getDefaultIndexIdAttribute()}).
 */
public interface RemoteIndexReader
{
	/**
	 * @return the number of documents that contain the term in the field
	 */
	public Integer documentFrequency(String strFieldName, String strTerm) throws IOException;



	/**
	 * @param strValueType the type of the field's values: LONG, INTEGER, FLOAT, DOUBLE or STRING
	 * @return two entries: the smallest and the biggest value of the field, both null if the field has no values
	 */
	public List<String> getFieldMinMaxStringValues(String strFieldName, String strValueType) throws IOException;



	/**
	 * @return the iMaxTerms terms of the field with the highest frequencies over the whole index, highest first, ordered
	 *         by the total frequency if bSortByTotalIndexFrequency, otherwise by the document frequency
	 */
	public List<Term2FrequenciesEntry> getMaxTermsIndexFrequencies(String strFieldName, int iMaxTerms, boolean bSortByTotalIndexFrequency)
			throws IOException;



	/**
	 * @return the number of term occurrences in the field over all documents
	 */
	public Long getSumTotalTermFreq(String strFieldName) throws IOException;



	/**
	 * @return for each of the given terms that occurs in the document's field, its first iMaxPositions4Term occurrences;
	 *         empty if the document is not found
	 */
	public HashMap<String, List<TermPosition>> getTermPositions(String strDocID, String strFieldName, int iMaxPositions4Term,
			String... terms) throws IOException;



	/**
	 * @return the terms of the document's field that occur at least iMinFrequency times and have at least iMinTermLength
	 *         characters, with their frequency inside the document, the iMaxTerms most frequent first; empty if the
	 *         document is not found
	 */
	public List<Term2FrequencyEntry> getTopFrequentTerms(String strDocID, String strFieldName, int iMinFrequency, int iMinTermLength,
			int iMaxTerms) throws IOException;



	/**
	 * @return the number of (not deleted) documents
	 */
	public Integer numDocs() throws IOException;



	/**
	 * @return the first iMaxTerms terms of the field that start with the prefix, in term order, each with its document
	 *         frequency
	 */
	public List<Term2FrequencyEntry> terms(String strFieldName, String strPrefix, int iMaxTerms) throws IOException;
}
