/*
 * Lucene tokenizer that emits maximal runs of letters or digits and treats every other character
 * as a separator, using Lucene 4.9 compatibility.
 */
package org.garvivik.util.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.util.Version;

public class GarviVikSimpleTokenizer extends CharTokenizer
{
	public GarviVikSimpleTokenizer(Reader input)
	{
		super(Version.LUCENE_4_9, input);
	}

	@Override
	protected boolean isTokenChar(int c)
	{
		return Character.isLetterOrDigit(c);
	}
}
