// Stand-in for com.tangentum.phonetix (not served): Metaphone handing the work on to commons-codec's Metaphone.
package com.tangentum.phonetix;

/**
 * Metaphone encoder whose keys are cut to a maximal length.
 */
public class Metaphone implements PhoneticEncoder
{
	protected final org.apache.commons.codec.language.Metaphone m_codecMetaphone = new org.apache.commons.codec.language.Metaphone();

	/**
	 * @param iMaxKeyLength the maximal number of characters of a generated key
	 */
	public Metaphone(int iMaxKeyLength)
	{
		m_codecMetaphone.setMaxCodeLen(iMaxKeyLength);
	}

	@Override
	public String generateKey(String strWord)
	{
		if (strWord == null || strWord.isEmpty())
			return "";
		return m_codecMetaphone.metaphone(strWord);
	}

	/**
	 * The encoder's name, used as key prefix when several encoders are applied.
	 */
	@Override
	public String toString()
	{
		return "Metaphone";
	}
}
