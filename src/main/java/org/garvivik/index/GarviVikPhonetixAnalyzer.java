/*
 * Analyzer that feeds the token stream of GarviVikSimpleAnalyzer through GarviVikPhoneticFilter,
 * so terms become Metaphone keys; every instance shares one static encoder.
 */
package org.garvivik.index;

import com.tangentum.phonetix.Metaphone;
import com.tangentum.phonetix.PhoneticEncoder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Set;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WordlistLoader;
import org.garvivik.util.lucene.GarviVikSimpleAnalyzer;
import org.kafkaRCP.core.KafkaRCPConstants;

public class GarviVikPhonetixAnalyzer extends GarviVikSimpleAnalyzer
{
	
	public GarviVikPhonetixAnalyzer()
	{
		
	}

	/**
	 * Shared by all instances and returned by encoder(), so reassigning it changes every analyzer
	 * in the JVM.
	 */
	protected static PhoneticEncoder m_phoneticEncoder = new Metaphone(20);
	
	protected static Set<String>		m_stopWordSet		= null;
	static {
		try {
			// Read once at class initialisation from a path under the base directory; a failure is
			// rethrown unchecked, which leaves the class unloadable.
			m_stopWordSet = WordlistLoader.getWordSet(new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("garvivik/german_english_stopwords.txt")));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Builds an analyzer with the given stop words.
	 */
	public GarviVikPhonetixAnalyzer(File stopwords) throws IOException
	{
		super(stopwords);
	}

	public GarviVikPhonetixAnalyzer(Reader stopwords) throws IOException
	{
		super(stopwords);
	}

	public GarviVikPhonetixAnalyzer(Set stopWords)
	{
		super(stopWords);
	}

	/**
	 * Builds an analyzer with the given stop words.
	 */
	public GarviVikPhonetixAnalyzer(String[] stopWords)
	{
		super(stopWords);
	}

	public final PhoneticEncoder encoder()
	{
		return m_phoneticEncoder;
	}

	@Override
	public TokenStream tokenStream(String fieldName, Reader reader)
	{
		TokenStream result = super.tokenStream(fieldName, reader);
		// The filter wraps the parent's stream, so it encodes whatever tokens the parent emits and
		// keeps their offsets.
		result = new GarviVikPhoneticFilter(result, m_phoneticEncoder);
		return result;
	}
}
