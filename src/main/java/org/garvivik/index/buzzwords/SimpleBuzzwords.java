package org.garvivik.index.buzzwords;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import org.garvivik.util.lucene.basic.IndexAccessor;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.similar.MoreLikeThis;
import org.apache.lucene.util.PriorityQueue;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikException;
import org.garvivik.index.LuceneServicePlugin;
import org.kafkaRCP.core.KafkaRCPConstants;

/**
 * Class to create new buzzwords.
 * 
 * Also see EllisBuzzwords for more enhanced buzzwords --> based on term vectors.
 */
public class SimpleBuzzwords
{

	/**
	 * The list of fields in an indexed document that are used for buzzword detection is read from the indexer
	 * configuration. 'buzzwordSourceAttribute=attName1 attName2'
	 */
	protected static MultiValueConfiguration	indexerConfig						= new MultiValueConfiguration();
	/**
	 * Filled once at class load from the buzzwordSourceAttribute entries; a read failure aborts
	 * class initialisation.
	 */
	static HashSet< String >					m_hsBuzzSourceAttributeNames	= new HashSet< String >();
	static {
		try {
			indexerConfig.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("garvivik/indexer.conf"));
			m_hsBuzzSourceAttributeNames.addAll(indexerConfig.getAllAsString("buzzwordSourceAttribute"));
		} catch (IOException e) {
			throw new GarviVikException(e);
		}
	}

	/**
	 * Creates buzzwords for a given document.
	 * 
	 * @param doc2modify
	 * @param luceneServicePlugin
	 * @param iMaxNumberOfBuzzwords
	 * @return
	 * @throws Exception
	 */
	public static boolean addBuzzwords(Document doc2modify, LuceneServicePlugin luceneServicePlugin, int iMaxNumberOfBuzzwords) throws Exception
	{
		// Source fields always come from the configuration here.
		List< String > lBuzzwords = getBuzzwords(doc2modify, m_hsBuzzSourceAttributeNames, iMaxNumberOfBuzzwords, luceneServicePlugin);
		if (lBuzzwords == null)
			return false;
		StringBuilder strbBuzzWordz = new StringBuilder();
		// getBuzzwords already caps the list; each term is followed by a space.
		for (int i = 0; i < Math.min(iMaxNumberOfBuzzwords, lBuzzwords.size()); i++) {
			strbBuzzWordz.append(lBuzzwords.get(i) + " ");
		}

		// Replaces earlier buzzwords; only the in-memory document changes.
		doc2modify.removeFields("urn:garvivik:buzzwords");
		doc2modify.add(new Field("urn:garvivik:buzzwords", strbBuzzWordz.toString(), Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.WITH_POSITIONS_OFFSETS));

		return true;
	}

	/**
	 * Rely on a reindexen doc but dont touch it
	 * 
	 * @param doc
	 * @param sAttNames4Buzzwords
	 * @param iMaxNumberOfBuzzwords
	 * @param luceneServicePlugin
	 * @return
	 * @throws Exception
	 */
	public static List< String > getBuzzwords(Document doc, Set< String > sAttNames4Buzzwords, int iMaxNumberOfBuzzwords, LuceneServicePlugin luceneServicePlugin) throws Exception
	{
		// The document must already be indexed: terms come from its indexed copy, found by its
		// index number.
		IndexReader reader = IndexAccessor.getMultiIndexReader(luceneServicePlugin.getIndexPaths(), true);
		try {
			MoreLikeThis mlt = luceneServicePlugin.createMoreLikeThis(reader);
			// Safety check if there arent any duplicates.
			Set< String > sAttNames4df = new HashSet< String >(sAttNames4Buzzwords);
			mlt.setFieldNames(sAttNames4df.toArray(new String[] {}));

			// MoreLikeThis ranks terms across all fields together, so the limit scales: 10
			// buzzwords over 3 fields allow 30 terms.
			mlt.setMaxQueryTerms(iMaxNumberOfBuzzwords * sAttNames4Buzzwords.size());
			ArrayList< String > alBuzzwordz = new ArrayList< String >(iMaxNumberOfBuzzwords);
			mlt.setMinDocFreq(2);
			mlt.setMinTermFreq(2);
			mlt.setMinWordLen(2);
			int iIndexOfDoc = new GarviVikDocument(doc).getCurrentLuceneIndexNumber(reader);

			String buzzWordsMlt[] = mlt.retrieveInterestingTerms(iIndexOfDoc);
			for (String strBuzzword : buzzWordsMlt) {
				alBuzzwordz.add(strBuzzword);
				// Stop if maxnumber of buzzwords is reached
				if (alBuzzwordz.size() >= iMaxNumberOfBuzzwords)
					break;
			}

			// Some documents have no buzzwords because of highMinBorders. Fallback
			if (alBuzzwordz.size() < iMaxNumberOfBuzzwords) {
				// Second pass accepts terms seen once; minimum word length stays 2. First-pass
				// terms keep their place at the front.
				mlt.setMinDocFreq(1);
				mlt.setMinTermFreq(1);
				String buzzWordsMlt2[] = mlt.retrieveInterestingTerms(iIndexOfDoc);
				// here we combine the already found buzzwords with the newly found ignoring duplicates
				for (String strBuzzword : buzzWordsMlt2) {
					if (!alBuzzwordz.contains(strBuzzword))
						alBuzzwordz.add(strBuzzword);
					// Stop if maxnumber of buzzwords is reached
					if (alBuzzwordz.size() >= iMaxNumberOfBuzzwords)
						break;
				}
			}

			// Can hold fewer than the maximum, or none, when the document has few terms.
			return alBuzzwordz;
		} finally {
			IndexAccessor.releaseIndexReader(reader);
		}
	}

	/**
	 * Rely on a reindexen doc, but dont touch it
	 * 
	 * @param doc
	 * @param sAttNames4Buzzwords
	 * @param iMaxNumberOfBuzzwords4Field
	 * @param luceneServicePlugin
	 * @return
	 * @throws Exception
	 */
	public static MultiValueHashMap<String, List< String >> getBuzzwords4AllValues(Document doc, Set< String > sAttNames4Buzzwords, int iMaxNumberOfBuzzwords4Field,  LuceneServicePlugin luceneServicePlugin)
			throws Exception
	{
		// Works on each stored value's text rather than the indexed document, and builds one list
		// per value.
		IndexReader reader = IndexAccessor.getMultiIndexReader(luceneServicePlugin.getIndexPaths(), true);
		try {
			MoreLikeThis mlt = luceneServicePlugin.createMoreLikeThis(reader);
			// Safety check if there arent any duplicates.
			Set< String > sAttNames4df = new HashSet< String >(sAttNames4Buzzwords);
			// Overwritten for each value below, so each list uses only that field's statistics.
			mlt.setFieldNames(sAttNames4df.toArray(new String[] {}));

			MultiValueHashMap<String, List< String >> resultMap = new MultiValueHashMap<String, List< String >>(LinkedList.class);

			for (String strAttName4Buzzwords : sAttNames4Buzzwords) {

				Field[] fields = doc.getFields(strAttName4Buzzwords);
				// A document without this field contributes no entry to the map.
				if(fields.length==0)
					{
					continue; // attribute (field foer buzzword creation not avail)
					}
				for (Field field : fields) {

					String strAttValue = field.stringValue();

					String[] alAttName4Buzzwords = new String[] { strAttName4Buzzwords };
					mlt.setFieldNames(alAttName4Buzzwords);
					mlt.setMaxQueryTerms(iMaxNumberOfBuzzwords4Field);
					// Reset for every value because the fallback below leaves the thresholds at 1.
					mlt.setMinDocFreq(2);
					mlt.setMinTermFreq(2);
					mlt.setMinWordLen(2);
					// Capped by max query terms, so at most iMaxNumberOfBuzzwords4Field entries.
					String buzzWordsMlt2[] = mlt.retrieveInterestingTerms(new StringReader(strAttValue));

					ArrayList< String > alBuzzwordz = new ArrayList<String>(buzzWordsMlt2.length);
					for (String strBuzzword : buzzWordsMlt2) {
						alBuzzwordz.add(strBuzzword);
					}

					// Fallback mode
					if (buzzWordsMlt2.length < iMaxNumberOfBuzzwords4Field) {
						mlt.setMinDocFreq(1);
						mlt.setMinTermFreq(1);
						String buzzWordsMlt3[] = mlt.retrieveInterestingTerms(new StringReader(strAttValue));
						// here we combine the already found buzzwords with the newly found ignoring duplicates
						for (String strBuzzword : buzzWordsMlt3) {
							if (!alBuzzwordz.contains(strBuzzword))
								alBuzzwordz.add(strBuzzword);
							// Stop if maxnumber of buzzwords is reached
							if (alBuzzwordz.size() >= iMaxNumberOfBuzzwords4Field)
								break;
						}
					}
					// Several values of one field yield several lists under the same key, in field
					// order.
					resultMap.add(strAttName4Buzzwords,alBuzzwordz);
				}
			} // for loop
			return resultMap;
		} finally {
			IndexAccessor.releaseIndexReader(reader);
		}
	}

	/**
	 * Returns the buzzwords of a document, mapped to their tf-idf values.
	 * 
	 * @param doc
	 * @param sAttNames4Buzzwords
	 * @param iMaxNumberOfBuzzwords
	 * @param luceneServicePlugin
	 * @return
	 * @throws Exception
	 */
	public static HashMap< String, Float > getBuzzwordsWithTfIdf(Document doc, Set< String > sAttNames4Buzzwords, int iMaxNumberOfBuzzwords, LuceneServicePlugin luceneServicePlugin)
			throws Exception
	{
		IndexReader reader = IndexAccessor.getMultiIndexReader(luceneServicePlugin.getIndexPaths(), true);
		try {
			MoreLikeThis mlt = luceneServicePlugin.createMoreLikeThis(reader);

			// Safety check if there arent any duplicates.
			Set< String > sAttNames4df;
			// A null set falls back to the configured source fields.
			if (sAttNames4Buzzwords == null)
				sAttNames4df = new HashSet< String >(m_hsBuzzSourceAttributeNames);
			else
				sAttNames4df = new HashSet< String >(sAttNames4Buzzwords);

			mlt.setFieldNames(sAttNames4df.toArray(new String[] {}));

			// Lets consider the fact that we also taking a list of buzzwords!
			mlt.setMaxQueryTerms(iMaxNumberOfBuzzwords * sAttNames4df.size());
			HashMap< String, Float > hsBuzzword2Score = new HashMap< String, Float >();
			mlt.setMinDocFreq(2);
			mlt.setMinTermFreq(2);
			mlt.setMinWordLen(2);
			int iIndexOfDoc = new GarviVikDocument(doc).getCurrentLuceneIndexNumber(reader);

			// Scoring buzzwords
			PriorityQueue termsWithTfIdfScore = mlt.retrieveTerms(iIndexOfDoc);
			int qterms = 0;
			Object cur;
			Object ar[];
			String strField;
			String strTerm;
			float fTfIdf;
			while ((cur = termsWithTfIdfScore.pop()) != null) {
				ar = (Object[]) cur;
				strField = (String) ar[1];
				strTerm = (String) ar[0];
				fTfIdf = (Float) ar[2];

				qterms++;
				// The count includes the current entry, so a limit of 30 lets only 29 entries be
				// considered.
				if (mlt.getMaxQueryTerms() > 0 && qterms >= mlt.getMaxQueryTerms()) {
					break;
				}
				if (sAttNames4df.contains(strField)) {
					// A term from several fields counts once and keeps the score of the entry
					// popped last.
					hsBuzzword2Score.put(strTerm, fTfIdf);
				}
				if (hsBuzzword2Score.size() >= iMaxNumberOfBuzzwords)
					break;
			}

			// Step 2: Fallback mode so we really get #MaxNumberOfBuzzwords
			if (hsBuzzword2Score.size() < iMaxNumberOfBuzzwords) {
				// The new queue starts again from the top; terms already found are overwritten
				// with this run's score.
				mlt.setMinDocFreq(1);
				mlt.setMinTermFreq(1);
				termsWithTfIdfScore = mlt.retrieveTerms(iIndexOfDoc);
				qterms = 0;

				while ((cur = termsWithTfIdfScore.pop()) != null) {
					ar = (Object[]) cur;
					strField = (String) ar[1];
					strTerm = (String) ar[0];
					fTfIdf = (Float) ar[2];
					qterms++;
					if (mlt.getMaxQueryTerms() > 0 && qterms >= mlt.getMaxQueryTerms()) {
						break;
					}
					if (sAttNames4df.contains(strField)) {
						hsBuzzword2Score.put(strTerm, fTfIdf);
					}
					if (hsBuzzword2Score.size() >= iMaxNumberOfBuzzwords)
						break;
				}
			}

			return hsBuzzword2Score;
		} finally {
			// Released on every path, including exceptions.
			IndexAccessor.releaseIndexReader(reader);
		}
	}


	/**
	 * Returns the buzzwords of a document, mapped to the boost of their term in the MoreLikeThis query.
	 * 
	 * @param doc
	 * @param sAttNames4Buzzwords
	 * @param iMaxNumberOfBuzzwords
	 * @param luceneServicePlugin
	 * @return
	 * @throws Exception
	 */
	public static HashMap< String, Float> getBuzzwordsWithScore(Document doc, Set< String > sAttNames4Buzzwords, int iMaxNumberOfBuzzwords, LuceneServicePlugin luceneServicePlugin)
			throws Exception
	{
		IndexReader reader = IndexAccessor.getMultiIndexReader(luceneServicePlugin.getIndexPaths(), true);
		try {
			MoreLikeThis mlt = luceneServicePlugin.createMoreLikeThis(reader);

			// Safety check if there arent any duplicates.
			Set< String > sAttNames4df;
			if (sAttNames4Buzzwords == null)
				sAttNames4df = new HashSet< String >(m_hsBuzzSourceAttributeNames);
			else
				sAttNames4df = new HashSet< String >(sAttNames4Buzzwords);

			mlt.setFieldNames(sAttNames4df.toArray(new String[] {}));

			// Lets consider the fact that we also taking a list of buzzwords!
			mlt.setMaxQueryTerms(iMaxNumberOfBuzzwords * sAttNames4df.size());

			HashMap< String, Float > hsBuzzword2Score = new HashMap< String, Float >();
			mlt.setMinDocFreq(2);
			mlt.setMinTermFreq(2);
			mlt.setMinWordLen(2);
			int iIndexOfDoc = new GarviVikDocument(doc).getCurrentLuceneIndexNumber(reader);

			// The cast assumes like() returns a BooleanQuery; its clause boosts hold term scores
			// only if the MoreLikeThis instance boosts terms.
			BooleanQuery mltQuery = (BooleanQuery) mlt.like(iIndexOfDoc);
			for (BooleanClause bc : mltQuery.getClauses()) {
				if (bc.getQuery() instanceof TermQuery) {
					TermQuery termQuery = (TermQuery) bc.getQuery();
					if (sAttNames4df.contains(termQuery.getTerm().field())) {
						hsBuzzword2Score.put(termQuery.getTerm().text(), termQuery.getBoost());
					}
					// Stop if maxnumber of buzzwords is reached
					if (hsBuzzword2Score.size() >= iMaxNumberOfBuzzwords)
						break;
				}
			}
			// Some documents have no buzzwords because of highMinBorders. Fallback
			if (hsBuzzword2Score.size() < iMaxNumberOfBuzzwords) {
				mlt.setMinDocFreq(1);
				mlt.setMinTermFreq(1);
				mltQuery = (BooleanQuery) mlt.like(iIndexOfDoc);
				for (BooleanClause bc : mltQuery.getClauses()) {
					if (bc.getQuery() instanceof TermQuery) {
						TermQuery termQuery = (TermQuery) bc.getQuery();
						String strBuzzword = termQuery.getTerm().text();
						// Unlike the first pass, an existing term keeps its earlier score.
						if (sAttNames4df.contains(termQuery.getTerm().field()) && !hsBuzzword2Score.containsKey(strBuzzword)) {
							hsBuzzword2Score.put(termQuery.getTerm().text(), termQuery.getBoost());
						}
						// Stop if maxnumber of buzzwords is reached
						if (hsBuzzword2Score.size() >= iMaxNumberOfBuzzwords)
							break;
					}
				}
			}

			return hsBuzzword2Score;
		} finally {
			IndexAccessor.releaseIndexReader(reader);
		}
	}

}
