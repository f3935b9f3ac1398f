package org.garvivik.util.lucene;

import java.io.File;
import java.io.IOException;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.analysis.util.WordlistLoader;
import org.apache.lucene.util.Version;

/**
 * An {@link Analyzer} that filters {@link GarviVikSimpleTokenizer}
 * with {@link LowerCaseFilter} and {@link StopFilter}.
 */
public class GarviVikSimpleAnalyzer extends Analyzer {
  /**
   * Any words removed are those in this set, compared with tokens that are already lowercased.
   */
  private CharArraySet m_stopWordSet;
  
  public GarviVikSimpleAnalyzer() {
	  // An empty set means the StopFilter removes nothing.
	  m_stopWordSet = new CharArraySet(Version.LUCENE_4_9, new HashSet<String>(), false);
  }

  /** Builds an analyzer which removes words listed in the given file.
   * @param stopwords
   * @throws IOException 
   */
  public GarviVikSimpleAnalyzer(File stopwords) throws IOException {
    m_stopWordSet = WordlistLoader.getWordSet(new FileReader(stopwords, StandardCharsets.UTF_8), Version.LUCENE_4_9);
  }

  /** Builds an analyzer which removes words read from the given reader. */
  public GarviVikSimpleAnalyzer(Reader stopwords) throws IOException {
    m_stopWordSet = WordlistLoader.getWordSet(stopwords, Version.LUCENE_4_9);
  }
  
  /** Builds an analyzer which removes words in the provided set. */
  public GarviVikSimpleAnalyzer(Set stopWords) {
	  // A given CharArraySet is kept by reference, so later changes to it affect this analyzer. Its type
	  // is unchecked.
	  m_stopWordSet = stopWords instanceof CharArraySet ? (CharArraySet) stopWords : new CharArraySet(Version.LUCENE_4_9, stopWords, false);
  }

  /** Builds an analyzer which removes words in the provided array. */
  public GarviVikSimpleAnalyzer(String[] stopWords) {
	  m_stopWordSet = StopFilter.makeStopSet(Version.LUCENE_4_9, stopWords);
  }

  /** Filters GarviVikSimpleTokenizer with LowerCaseFilter and StopFilter. */
  protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
    Tokenizer source = new GarviVikSimpleTokenizer(reader);
    TokenStream result = new LowerCaseFilter(Version.LUCENE_4_9, source);
	// This runs after LowerCaseFilter, so stop words must be lowercase to match; "The" in the list
	// would never be removed.
	result = new StopFilter(Version.LUCENE_4_9, result, m_stopWordSet);
    return new TokenStreamComponents(source, result);
  }
}
