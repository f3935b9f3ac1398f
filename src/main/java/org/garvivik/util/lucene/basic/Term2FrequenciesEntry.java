package org.garvivik.util.lucene.basic;

import java.io.Serializable;

/**
 * A term of an index field with its frequency over the whole index (the sum over all documents) and the number of
 * documents it occurs in.
 */
public class Term2FrequenciesEntry implements Serializable
{
	private static final long serialVersionUID = -3550512409283716870L;

	public String term;

	public Long totalIndexFrequency;

	public Integer documentFrequency;



	public Term2FrequenciesEntry()
	{
	}



	public Term2FrequenciesEntry(String strTerm, Long lTotalIndexFrequency, Integer iDocumentFrequency)
	{
		term = strTerm;
		totalIndexFrequency = lTotalIndexFrequency;
		documentFrequency = iDocumentFrequency;
	}



	@Override
	public String toString()
	{
		// Total frequency comes before document frequency: a term found 12 times in 3 documents
		// prints as "foo:12/3". An unset field prints as null.
		return term + ":" + totalIndexFrequency + "/" + documentFrequency;
	}
}
