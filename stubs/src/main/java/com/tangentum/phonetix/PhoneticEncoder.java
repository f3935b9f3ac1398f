// Stand-in for com.tangentum.phonetix (not served): the encoder contract its callers use, one phonetic key per word.
package com.tangentum.phonetix;

/**
 * Turns a word into its phonetic key, so words that sound alike get the same key.
 */
public interface PhoneticEncoder
{
	/**
	 * @param strWord the word to encode
	 * @return the phonetic key of the word, "" for a null or empty word
	 */
	public String generateKey(String strWord);
}
