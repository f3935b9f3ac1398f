/*
 * Chains a whitespace tokenizer, a keyword marker that marks only the exact term "Berlin"
 * (ignoreCase false), and GarviVikPhoneticFilter with a 20-character Metaphone. It checks that the
 * marked term passes through unchanged while "zebra" becomes its Metaphone key.
 */
package org.garvivik.util.lucene;

import static org.junit.Assert.assertEquals;

import com.tangentum.phonetix.Metaphone;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.miscellaneous.SetKeywordMarkerFilter;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.util.Version;
import org.junit.Test;

/** The phonetic filter of GarviVikPhonetixAnalyzer on a token stream with a keyword-marked term. */
public class GarviVikPhoneticFilterTest
{
	@Test
	public void aKeywordTermPassesUnchangedAndTheNextTermIsEncoded() throws Exception
	{
		TokenStream stream = new GarviVikPhoneticFilter(new SetKeywordMarkerFilter(new WhitespaceTokenizer(Version.LUCENE_4_9,
				new StringReader("Berlin zebra")), new CharArraySet(Version.LUCENE_4_9, Set.of("Berlin"), false)), new Metaphone(20)) {}; // anonymous: Lucene's assertions ask for a final class
		CharTermAttribute term = stream.getAttribute(CharTermAttribute.class);
		List<String> terms = new ArrayList<String>();
		// The TokenStream contract requires reset before the first incrementToken.
		stream.reset();
		// The cap of 5 ends the loop even if the stream kept emitting; two terms are expected.
		while (terms.size() < 5 && stream.incrementToken())
			terms.add(term.toString());
		// The expected key comes from a new Metaphone(20), the same setting as the filter's
		// encoder.
		assertEquals(List.of("Berlin", new Metaphone(20).generateKey("zebra")), terms);
	}
}
