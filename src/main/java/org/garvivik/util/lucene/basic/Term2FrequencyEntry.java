package org.garvivik.util.lucene.basic;

import java.io.Serializable;

/**
 * A term with one frequency: the term's document frequency in an index field, or its frequency inside one document.
 */
public class Term2FrequencyEntry implements Serializable
{
	private static final long serialVersionUID = 4127403215470163525L;

	public String term;

	public Integer frequency;



	public Term2FrequencyEntry()
	{
	}



	public Term2FrequencyEntry(String strTerm, Integer iFrequency)
	{
		term = strTerm;
		frequency = iFrequency;
	}



	/**
	 * Returns the same value as the public field, which callers may also set directly.
	 */
	public Integer getFrequency()
	{
		return frequency;
	}



	public String getTerm()
	{
		return term;
	}



	@Override
	public String toString()
	{
		// For example "foo:3"; an unset field prints as null.
		return term + ":" + frequency;
	}
}
