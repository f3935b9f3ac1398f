/*
 * Analyzer that turns each field value into a single token holding the whole input lowercased,
 * e.g. "New York" becomes the one token "new york", so matching is exact apart from case.
 */
package org.garvivik.util.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;

public class LowerCaseKeywordAnalyzer extends Analyzer {

	protected TokenStreamComponents createComponents(String fieldName,
			Reader reader) {
		Tokenizer src = new KeywordTokenizer(reader);
		TokenStream tokStream = new LowerCaseFilter(
				Version.LUCENE_4_9, src);
		return new TokenStreamComponents(src, tokStream);
	}

}
