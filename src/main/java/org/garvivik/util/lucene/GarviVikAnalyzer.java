package org.garvivik.util.lucene;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Set;

/**
 * The GarviVik default analyzer: letter-or-digit tokens, lowercased, with stop words removed (the
 * analysis of {@link GarviVikSimpleAnalyzer} under the name the configuration and the phonetic
 * analyzer use).
 */
public class GarviVikAnalyzer extends GarviVikSimpleAnalyzer
{
	/** Builds an analyzer which removes no stop words. */
	public GarviVikAnalyzer()
	{
		// Each constructor only passes its argument on to the matching GarviVikSimpleAnalyzer
		// constructor; this class adds no analysis of its own.
		super();
	}

	/** Builds an analyzer which removes the words listed in the given file (one a line). */
	public GarviVikAnalyzer(File stopwords) throws IOException
	{
		super(stopwords);
	}

	/** Builds an analyzer which removes the words read from the given reader (one a line). */
	public GarviVikAnalyzer(Reader stopwords) throws IOException
	{
		super(stopwords);
	}

	/** Builds an analyzer which removes the words in the given set. */
	public GarviVikAnalyzer(Set stopWords)
	{
		super(stopWords);
	}

	/** Builds an analyzer which removes the words in the given array. */
	public GarviVikAnalyzer(String[] stopWords)
	{
		super(stopWords);
	}
}
