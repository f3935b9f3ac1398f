package org.garvivik.util.lucene.basic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.similarities.DefaultSimilarity;

/**
 * Buzzwords: the terms of a text or of a document's attributes that characterize it best compared to the whole
 * corpus of the given (local) indices, ranked by tf-idf as Lucene's MoreLikeThis does. A term must have at least 2
 * characters, occur at least twice in the text and in at least 2 documents of the corpus; if that gives fewer buzzwords
 * than wanted, terms occurring once (in the text and in the corpus) fill up the list. Documents are named by their ID
 * attribute value ({@link IndexAccessor#getDefaultIndexIdAttribute()}).
 */
public class Buzzwords
{
	/**
	 * Terms shorter than this are dropped before counting, so one-character terms never become
	 * buzzwords.
	 */
	protected static final int MIN_WORD_LENGTH = 2;

	/** the minimum term and document frequencies of the first round and of the fallback round */
	protected static final int[][] MIN_TERM_DOC_FREQS = { { 2, 2 }, { 1, 1 } };



	/**
	 * @return the buzzwords of the document's attributes, best first; empty if the document is not found
	 */
	public static List<String> getBuzzwords(String strDocID, Set<String> attNames4Buzzwords, int iMaxNumberOfBuzzwords, boolean bSkipSimilarTerms,
			Collection<String> indexPaths) throws IOException
	{
		// The map's insertion order is the rank order, and the key list keeps it.
		return new ArrayList<String>(getBuzzwordsWithTfIdf(strDocID, attNames4Buzzwords, iMaxNumberOfBuzzwords, bSkipSimilarTerms, indexPaths).keySet());
	}



	/**
	 * @return for each value of the document's attribute, its own buzzwords (best first), in value order; empty if the
	 *         document is not found
	 */
	public static List<List<String>> getBuzzwords4AllFieldValues(String strDocID, String strAttName, int iMaxNumberOfBuzzwords4Value,
			boolean bSkipSimilarTerms, Collection<String> indexPaths) throws IOException
	{
		return withCorpusReader(indexPaths, reader -> {
			List<List<String>> lBuzzwords4Values = new ArrayList<List<String>>();
			int iDocNumber = IndexAccessor.getDocNumber(reader, strDocID);
			if (iDocNumber < 0) return lBuzzwords4Values;
			// Each stored value is scored on its own: term frequencies are per value, document
			// frequencies still come from the whole corpus.
			for (String strValue : reader.document(iDocNumber, Collections.singleton(strAttName)).getValues(strAttName))
			{
				Map<String, Map<String, Integer>> hsField2TermFreqs = Collections.singletonMap(strAttName, textTermFrequencies(strAttName, strValue));
				lBuzzwords4Values.add(new ArrayList<String>(
						selectBuzzwords(reader, hsField2TermFreqs, iMaxNumberOfBuzzwords4Value, bSkipSimilarTerms).keySet()));
			}
			return lBuzzwords4Values;
		});
	}



	/**
	 * @return the buzzwords of the document's attributes with their tf-idf values, best first; empty if the document is
	 *         not found
	 */
	public static LinkedHashMap<String, Float> getBuzzwordsWithTfIdf(String strDocID, Set<String> attNames4Buzzwords, int iMaxNumberOfBuzzwords,
			boolean bSkipSimilarTerms, Collection<String> indexPaths) throws IOException
	{
		return withCorpusReader(indexPaths, reader -> {
			int iDocNumber = IndexAccessor.getDocNumber(reader, strDocID);
			if (iDocNumber < 0) return new LinkedHashMap<String, Float>();
			HashMap<String, Map<String, Integer>> hsField2TermFreqs = new HashMap<String, Map<String, Integer>>();
			// Taken from the term vector if one is stored, else by analyzing the stored values.
			for (String strAttName : attNames4Buzzwords)
				hsField2TermFreqs.put(strAttName, IndexAccessor.getTermFrequencies(reader, iDocNumber, strAttName));
			return selectBuzzwords(reader, hsField2TermFreqs, iMaxNumberOfBuzzwords, bSkipSimilarTerms);
		});
	}



	/**
	 * @return the buzzwords of the text with their tf-idf values, best first. The text is analyzed as a value of the
	 *         attribute, and the document frequencies are the ones of this attribute.
	 */
	public static LinkedHashMap<String, Float> getBuzzwordsWithTfIdf(String strText, String strAttName4Buzzwords, int iMaxNumberOfBuzzwords,
			boolean bSkipSimilarTerms, Collection<String> indexPaths) throws IOException
	{
		return withCorpusReader(indexPaths, reader -> selectBuzzwords(reader,
				Collections.singletonMap(strAttName4Buzzwords, textTermFrequencies(strAttName4Buzzwords, strText)), iMaxNumberOfBuzzwords,
				bSkipSimilarTerms));
	}



	/**
	 * Similar terms are variants of one word: one of them starts with the other.
	 */
	protected static boolean isSimilar2One(String strTerm, Collection<String> terms)
	{
		// Example: "haus" and "hausbau" are similar, "bau" and "hausbau" are not; equal terms
		// count as similar.
		for (String strOtherTerm : terms)
			if (strTerm.startsWith(strOtherTerm) || strOtherTerm.startsWith(strTerm)) return true;
		return false;
	}



	/**
	 * Scores the terms as MoreLikeThis does: the frequency in the text (summed over the fields) times the idf of the
	 * term's document frequency (in the field where the term occurs in most documents).
	 */
	protected static LinkedHashMap<String, Float> selectBuzzwords(IndexReader reader, Map<String, Map<String, Integer>> hsField2TermFreqs, int iMaxNumberOfBuzzwords,
			boolean bSkipSimilarTerms) throws IOException
	{
		HashMap<String, Integer> hsTerm2Freq = new HashMap<String, Integer>();
		HashMap<String, Integer> hsTerm2DocFreq = new HashMap<String, Integer>();
		for (Map.Entry<String, Map<String, Integer>> field2TermFreqs : hsField2TermFreqs.entrySet())
			for (Map.Entry<String, Integer> term2Freq : field2TermFreqs.getValue().entrySet())
			{
				if (term2Freq.getKey().length() < MIN_WORD_LENGTH) continue;
				// Frequencies add up over the fields, while the document frequency is the largest
				// among them. Example: 3 times in title and 2 in body gives 5; doc freq 4 in title
				// and 10 in body gives 10.
				hsTerm2Freq.merge(term2Freq.getKey(), term2Freq.getValue(), Integer::sum);
				hsTerm2DocFreq.merge(term2Freq.getKey(), reader.docFreq(new Term(field2TermFreqs.getKey(), term2Freq.getKey())), Math::max);
			}

		// DefaultSimilarity's idf is 1 + ln(numDocs / (docFreq + 1)). Example: 100 documents and
		// docFreq 9 give about 3.30, so a term with frequency 5 scores about 16.5.
		DefaultSimilarity similarity = new DefaultSimilarity();
		LinkedHashMap<String, Float> hsBuzzword2TfIdf = new LinkedHashMap<String, Float>();
		// The rounds run in order; the second only fills the places the first left free.
		for (int[] aiMinFreqs : MIN_TERM_DOC_FREQS)
		{
			HashMap<String, Float> hsCandidate2TfIdf = new HashMap<String, Float>();
			for (Map.Entry<String, Integer> term2Freq : hsTerm2Freq.entrySet())
			{
				int iDocFreq = hsTerm2DocFreq.get(term2Freq.getKey());
				// A term missing from the corpus field never qualifies, in either round.
				if (term2Freq.getValue() < aiMinFreqs[0] || iDocFreq < aiMinFreqs[1] || iDocFreq == 0) continue;
				hsCandidate2TfIdf.put(term2Freq.getKey(), term2Freq.getValue() * similarity.idf(iDocFreq, reader.numDocs()));
			}
			// Best score first; ties go by term text so the result is deterministic.
			List<Map.Entry<String, Float>> lCandidates = hsCandidate2TfIdf.entrySet().stream()
					.sorted(Map.Entry.<String, Float> comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey())).collect(Collectors.toList());
			for (Map.Entry<String, Float> candidate : lCandidates)
			{
				// Checked before each addition, so a maximum of 0 or less gives an empty result.
				if (hsBuzzword2TfIdf.size() >= iMaxNumberOfBuzzwords) return hsBuzzword2TfIdf;
				// The fallback round meets the first round's terms again; they keep their earlier
				// place.
				if (hsBuzzword2TfIdf.containsKey(candidate.getKey())) continue;
				// Compared only with terms already chosen, so of two variants the better-scored
				// one stays.
				if (bSkipSimilarTerms && isSimilar2One(candidate.getKey(), hsBuzzword2TfIdf.keySet())) continue;
				hsBuzzword2TfIdf.put(candidate.getKey(), candidate.getValue());
			}
		}
		return hsBuzzword2TfIdf;
	}



	protected static Map<String, Integer> textTermFrequencies(String strAttName, String strText) throws IOException
	{
		HashMap<String, Integer> hsTerm2Freq = new HashMap<String, Integer>();
		// A null text has no terms and so yields no buzzwords.
		if (strText != null)
			IndexAccessor.analyze(strAttName, new String[] { strText },
					(strTerm, iPosition, iStartOffset, iEndOffset) -> hsTerm2Freq.merge(strTerm, 1, Integer::sum));
		return hsTerm2Freq;
	}



	/**
	 * Runs the operation on the local ones of the indices; remote indices can not serve as corpus here.
	 */
	protected static <T> T withCorpusReader(Collection<String> indexPaths, IndexAccessor.ReaderOperation<T> operation) throws IOException
	{
		// Remote entries are dropped. With no local path left the reader is empty, and no
		// buzzwords are found.
		List<String> lLocalPaths = indexPaths.stream().filter(strPath -> !IndexAccessor.isRemote(strPath)).collect(Collectors.toList());
		// Not a snapshot: the readers are acquired and released for this one operation.
		return new IndexAccessor.IndexReaderHandler(lLocalPaths, false).withLocalReader(operation);
	}
}
