package org.garvivik.util.lucene;

import com.tangentum.phonetix.Metaphone;
import com.tangentum.phonetix.PhoneticEncoder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Set;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WordlistLoader;
import org.kafkaRCP.core.KafkaRCPConstants;

public class GarviVikPhonetixAnalyzer extends GarviVikAnalyzer
{
  /**
   * The encoder is shared by all instances. Keys are capped at 20 characters.
   */
  protected static PhoneticEncoder m_phoneticEncoder = new Metaphone(20);
  
  // stop words loaded from the configuration directory
  protected static Set<String> m_stopWordSet;
  static
  {
    try
    {
      // Loading happens once per class. A missing file fails class initialisation for every
      // constructor.
      m_stopWordSet = WordlistLoader.getWordSet(new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/german_english_stopwords.txt")));
    }
    catch(Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  public GarviVikPhonetixAnalyzer()
  {
  }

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

  public GarviVikPhonetixAnalyzer(String[] stopWords)
  {
    super(stopWords);
  }

  public final PhoneticEncoder encoder()
  {
    return m_phoneticEncoder;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TokenStream tokenStream(String fieldName, Reader reader)
  {
    TokenStream result = super.tokenStream(fieldName, reader);
    // The phonetic filter is applied after the base analysis chain.
    result = new GarviVikPhoneticFilter(result, m_phoneticEncoder);
    return result;
  }
}
