package org.garvivik.util.lucene;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WordlistLoader;

/**
 * An {@link Analyzer} that filters {@link GarviVikSimpleTokenizer}
 * with {@link LowerCaseFilter} and {@link StopFilter}.
 */
public class GarviVikSimpleAnalyzer extends Analyzer {
  /**
   * Any words removed are those in this set, compared with tokens that are already lowercased.
   */
  private Set<String> m_stopWordSet;
  
  public GarviVikSimpleAnalyzer() {
	  // An empty set means the StopFilter removes nothing.
	  m_stopWordSet = new HashSet<String>();
  }

  /** Builds an analyzer which removes words listed in the given file.
   * @param stopwords
   * @throws IOException 
   */
  public GarviVikSimpleAnalyzer(File stopwords) throws IOException {
    m_stopWordSet = WordlistLoader.getWordSet(stopwords);
  }

  /** Builds an analyzer which removes words read from the given reader. */
  public GarviVikSimpleAnalyzer(Reader stopwords) throws IOException {
    m_stopWordSet = WordlistLoader.getWordSet(stopwords);
  }
  
  /** Builds an analyzer which removes words in the provided set. */
  public GarviVikSimpleAnalyzer(Set stopWords) {
	  // The given set is kept by reference, so later changes to it affect this analyzer. Its type
	  // is unchecked.
	  m_stopWordSet = stopWords;
  }

  /** Builds an analyzer which removes words in the provided array. */
  public GarviVikSimpleAnalyzer(String[] stopWords) {
	  m_stopWordSet = StopFilter.makeStopSet(stopWords);
  }

  /** Filters GarviVikSimpleTokenizer with LowerCaseFilter and StopFilter. */
  public TokenStream tokenStream(String fieldName, Reader reader) {
    TokenStream result = new GarviVikSimpleTokenizer(reader);
    result = new LowerCaseFilter(result);
	// This runs after LowerCaseFilter, so stop words must be lowercase to match; "The" in the list
	// would never be removed.
	result = new StopFilter(result, m_stopWordSet);
    return result;
  }
}
