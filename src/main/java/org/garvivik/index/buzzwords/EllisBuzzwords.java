/*
 * Computes several ranked buzzword lists for a document already in the index and stores them in
 * one field of that document. The body term vector is read through a combined reader over the
 * configured indexes. Each non-numeric term gets a tf-idf score that feeds five lists, which
 * differ in filtering and in weighting by first position. Two more lists come from MoreLikeThis on
 * the stored body text under two document-frequency floors.
 */
package org.garvivik.index.buzzwords;

import org.garvivik.util.lucene.basic.IndexAccessor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.index.TermPositionVector;
import org.apache.lucene.search.DefaultSimilarity;
import org.apache.lucene.search.similar.MoreLikeThis;
import org.garvivik.config.AttributeConfig.IndexAttributes;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.index.LuceneServicePlugin;

public class EllisBuzzwords
{

	/**
	 * Orders by descending score, so Collections.sort puts the highest-scoring term first.
	 */
	static class TfidfTerm implements Comparable< TfidfTerm >
	{

		String term		= null;
		float  tfIdfValue	= 0.0f;

		public TfidfTerm(String strTerm, float fTfIdfValue)
		{
			term = strTerm;
			tfIdfValue = fTfIdfValue;
		}

		@Override
		public int compareTo(TfidfTerm arg0)
		{
			if (tfIdfValue < (arg0).tfIdfValue)
				return 1;
			else if (tfIdfValue > (arg0).tfIdfValue)
				return -1;
			else
				return 0;
		}
	}

	/**
	 * Adds several ranked buzzword lists, computed from the term vector of the body field, to the document.
	 * 
	 * @param doc2modify
	 * @param luceneServicePlugin
	 * @param iMaxNumberOfBuzzwords
	 * @return
	 * @throws Exception
	 */
	public static boolean addBuzzwords(Document doc2modify, LuceneServicePlugin luceneServicePlugin, int iMaxNumberOfBuzzwords) throws Exception
	{
		if (doc2modify.get(IndexAttributes.BODY) == null)
			return false;

		final ArrayList< TfidfTerm >[] tfidfLists = new ArrayList[5];

		IndexReader reader = IndexAccessor.getMultiIndexReader(luceneServicePlugin.getIndexPaths(), true);
		try {
			int iCurrentDocIndex = new GarviVikDocument(doc2modify, luceneServicePlugin).getCurrentLuceneIndexNumber(reader);
			TermFreqVector freqVector = reader.getTermFreqVector(iCurrentDocIndex, IndexAttributes.BODY);
			// The cast needs the body field to have been indexed with term positions.
			TermPositionVector termPosVec = (TermPositionVector) reader.getTermFreqVector(iCurrentDocIndex, IndexAttributes.BODY);
			if (freqVector == null) {
				return false;
			}
			String[] terms = freqVector.getTerms();
			int[] frequencies = freqVector.getTermFrequencies();

			// Initialisation of Wordlists
			for (int i = 0; i < 5; i++)
				tfidfLists[i] = new ArrayList< TfidfTerm >(terms.length);

			final DefaultSimilarity defaultSimilarity = new DefaultSimilarity();
			// Calculate the Tf_Idf of the Words

			int docLength = 0;

			// docLength is the total token count of the body, the sum of all term frequencies.
			for (int i = 0; i < terms.length; i++)
				docLength += frequencies[i];

			for (int i = 0; i < terms.length; i++) {

				if (terms[i].matches("[0-9]*"))
					continue;

				// Calculate the score for each term
				Term term = new Term(IndexAttributes.BODY, terms[i]);
				// The norm uses the number of distinct terms, and DefaultSimilarity gives
				// 1/sqrt(n). With 100 distinct terms that is 0.1, so a term seen 3 times and found
				// in 4 documents scores 3 * 0.1 / 4 = 0.075.
				float lengthNorm = defaultSimilarity.lengthNorm(IndexAttributes.BODY, terms.length);

				float fTfidf = frequencies[i] * (lengthNorm / reader.docFreq(term));

				tfidfLists[0].add(new TfidfTerm(terms[i], fTfidf));

				int iTermIndex = termPosVec.indexOf(terms[i]);
				int[] termPositions = termPosVec.getTermPositions(iTermIndex);

				// Lists two to five keep only terms found in at least two documents, occurring at
				// least twice here and longer than one character.
				if (reader.docFreq(term) >= 2 && frequencies[i] >= 2 && terms[i].length() > 1) {

					tfidfLists[1].add(new TfidfTerm(terms[i], fTfidf));

					// Weights by how early the term first appears: a first position of 25 in a
					// 100-token body keeps 0.75 of the score.
					tfidfLists[2].add(new TfidfTerm(terms[i], fTfidf * (1 - (float) termPositions[0] / docLength)));

					// Operator precedence makes the factor 1/position + 1, so a first position of
					// 4 gives 1.25.
					tfidfLists[3].add(new TfidfTerm(terms[i], fTfidf * ((float) 1 / termPositions[0] + 1)));

					// Terms first seen in the opening tenth of the body keep their score and later
					// ones are halved; with 200 tokens the cut is position 20.
					if (termPositions[0] < docLength * 0.1)
						tfidfLists[4].add(new TfidfTerm(terms[i], fTfidf));
					else
						tfidfLists[4].add(new TfidfTerm(terms[i], fTfidf / 2));
				}
			}
			String docContent = reader.document(iCurrentDocIndex).getField(IndexAttributes.BODY).stringValue();
			MoreLikeThis mlt = luceneServicePlugin.createMoreLikeThis(reader);
			mlt.setMaxQueryTerms(iMaxNumberOfBuzzwords);
			mlt.setMinDocFreq(2);
			mlt.setMinTermFreq(2);
			mlt.setMinWordLen(2);
			String buzzWordsMlt1[] = mlt.retrieveInterestingTerms(new StringReader(docContent));

			// The same MoreLikeThis object is reused, so its maximum term count carries over and
			// only the document-frequency floor rises to 5.
			mlt.setMinDocFreq(5);
			mlt.setMinTermFreq(2);
			mlt.setMinWordLen(2);

			String buzzWordsMlt2[] = mlt.retrieveInterestingTerms(new StringReader(docContent));

			// Sortiere Listen
			for (int i = 0; i < 5; i++)
				Collections.sort(tfidfLists[i]);

			int[] iBuzzWordCount = new int[5];
			for (int i = 0; i < 5; i++) {
				iBuzzWordCount[i] = Math.min(iMaxNumberOfBuzzwords, tfidfLists[i].size());
			}

			StringBuilder strbBuzzWordz = new StringBuilder();
			for (int i = 0; i < 5; i++) {
				strbBuzzWordz.append((i + 1) + ". ");
				for (int j = 0; j < iBuzzWordCount[i]; j++)
					strbBuzzWordz.append(tfidfLists[i].get(j).term + " ");
				strbBuzzWordz.append("\n");
			}
			strbBuzzWordz.append("6. ");
			for (int i = 0; i < Math.min(iMaxNumberOfBuzzwords, buzzWordsMlt1.length); i++) {
				strbBuzzWordz.append(buzzWordsMlt1[i] + " ");
			}
			strbBuzzWordz.append("\n7. ");
			for (int i = 0; i < Math.min(iMaxNumberOfBuzzwords, buzzWordsMlt2.length); i++) {
				strbBuzzWordz.append(buzzWordsMlt2[i] + " ");
			}

			// Removing the old field first keeps repeated runs from piling up values.
			doc2modify.removeFields("urn:garvivik:buzzwords");
			doc2modify.add(new Field("urn:garvivik:buzzwords", strbBuzzWordz.toString(), Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.WITH_POSITIONS_OFFSETS));
			return true;
		} finally {
			// Runs on every exit, including the early false return and exceptions.
			IndexAccessor.releaseIndexReader(reader);
		}
	}
}
