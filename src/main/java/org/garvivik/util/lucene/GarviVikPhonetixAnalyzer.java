/*
 * Extends the base analyzer by wrapping every token stream it builds in a phonetic filter, which
 * replaces each term with its key from one shared Metaphone encoder. A static initializer loads a
 * stop-word set from a UTF-8 file under the base directory when the class is first loaded. Any
 * failure there is rethrown, so class initialization fails. The constructors only forward their
 * stop-word source to the base class.
 */
package org.garvivik.util.lucene;

import com.tangentum.phonetix.Metaphone;
import com.tangentum.phonetix.PhoneticEncoder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.apache.lucene.analysis.util.WordlistLoader;
import org.apache.lucene.util.Version;
import org.kafkaRCP.core.KafkaRCPConstants;

public class GarviVikPhonetixAnalyzer extends GarviVikAnalyzer
{
  /**
   * Shared by every instance of the analyzer and by every stream it creates; encoder() returns
   * this same object.
   */
  protected static PhoneticEncoder m_phoneticEncoder = new Metaphone(20);
  
  // stop words loaded from the configuration directory
  protected static Set<?> m_stopWordSet;
  static
  {
    try
    {
      m_stopWordSet = WordlistLoader.getWordSet(new FileReader(new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/german_english_stopwords.txt")), StandardCharsets.UTF_8), Version.LUCENE_4_9);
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
  protected TokenStreamComponents createComponents(String fieldName, Reader reader)
  {
    TokenStreamComponents result = super.createComponents(fieldName, reader);
    // The base tokenizer stays the source, and only the final stream is wrapped, so terms become
    // phonetic keys after all the base analysis steps.
    return new TokenStreamComponents(result.getTokenizer(), new GarviVikPhoneticFilter(result.getTokenStream(), m_phoneticEncoder));
  }
}
