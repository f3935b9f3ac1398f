package org.garvivik.search.image;

import de.dfki.inquisitor.collections.MultiValueHashMap;
import org.garvivik.util.lucene.basic.IndexAccessor;

import java.awt.Point;
import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.garvivik.config.AttributeConfig;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikException;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.index.LuceneServicePlugin;
import org.garvivik.index.images.ImageFeatureCalculator;

/**
 * The ImageFeatureScorer scores documents based on a reference GarviVikDocument
 * being available as ImageFeatureQuery. Using the indexed SIFT feature points,
 * the ImageFeatureScorer determines the match score of each document.
 * 
 */
public class ImageFeatureScorer extends Scorer implements Serializable {
	@SuppressWarnings("javadoc")
	private static final long serialVersionUID = 983339501364249794L;

	static Logger log = Logger.getLogger(ImageFeatureScorer.class.getName());

	boolean m_bSearchPerformed = false;

	/**
	 * Starts at key -1 so the first next() asks for doc 0 or later.
	 */
	Map.Entry<Integer, String> m_currentResultDoc = new AbstractMap.SimpleEntry<Integer, String>(-1,
			"");

	/**
	 * Mapping from DocURI to Doc score
	 */
	Map<String, Float> m_hsDocUri2SimPointsScore;

	/**
	 * Mapping from DocURI to Doc interesting points
	 */
	MultiValueHashMap<String, Point> m_mhsDocUri2SimPoints;

	ImageFeatureQuery.ImageFeatureWeight m_imageFeatureWeight;

	/**
	 * Mapping of Doc index to DocURI
	 */
	TreeMap<Integer, String> m_tmDocIndex2DocUri;

	@SuppressWarnings("javadoc")
	public ImageFeatureScorer(ImageFeatureQuery.ImageFeatureWeight imageFeatureWeight,
			Similarity similarity) {
		super(similarity);

		m_imageFeatureWeight = imageFeatureWeight;
	}

	public int doc() {
		return m_currentResultDoc.getKey();
	}

	public Explanation explain(int doc) throws IOException {
		throw new UnsupportedOperationException(
				"Explanation is not supported inside ImageFeatureQuery. I'm so sorry ....");
	}

	/**
	 * Returns the coordinates of the feature points of the given document that
	 * were matched by the query document.
	 * 
	 * @param doc
	 *            The document to get the query-associated interesting points
	 * @return The query-associated points found on the given document
	 */
	public Collection<Point> getMatchedInterestingPointCoordinates(int doc) {
		// Returns the same result as a URI with no match when the doc index has no entry, since a
		// null URI maps to nothing.
		return m_mhsDocUri2SimPoints.get(m_tmDocIndex2DocUri.get(doc));
	}

	/**
	 * Returns the coordinates of the feature points of the specified document
	 * that were matched by the query document.
	 * 
	 * @param strDocID
	 *            The document id to get the query-associated interesting points
	 * @return The query-associated points found on the given document
	 */
	public Collection<Point> getMatchedInterestingPointCoordinates(String strDocID) {
		return m_mhsDocUri2SimPoints.get(strDocID);
	}

	public boolean next() throws IOException {
		try {
			// Moves to the smallest stored doc index above the current one; the TreeMap keeps the
			// order ascending.
			return skipTo(m_currentResultDoc.getKey() + 1);
		} catch (Exception e) {
			throw new GarviVikException(e);
		}
	}

	void performSearch() throws Exception {
		// Runs once per scorer and fills the score, point and index maps that score(), doc() and
		// the getters read.
		GarviVikDocument caseDoc = ((ImageFeatureQuery) m_imageFeatureWeight.getQuery())
				.getCaseDocument();

		// Backed by HashSet, so each matching feature point document counts once per image even if
		// several query points hit it.
		MultiValueHashMap<String, Integer> mhsDocUri2SimPointDocIndexes = new MultiValueHashMap<String, Integer>(
				HashSet.class);

		/*
		 * Create frequency-based list of most probable Docs with indexes of
		 * doc's interesting points
		 */
		m_hsDocUri2SimPointsScore = new HashMap<String, Float>();
		m_mhsDocUri2SimPoints = new MultiValueHashMap<String, Point>(LinkedList.class);

		IndexReader reader = null;

		try {
			LuceneServicePlugin lsp = ((ImageFeatureQuery) m_imageFeatureWeight.getQuery())
					.getLuceneServicePlugin();

			reader = IndexAccessor.getIndexReader(lsp.getDefaultIndexPath());

			long lStartTime = System.currentTimeMillis();

			Set<String> sFeaturePoints = ImageFeatureCalculator.getInstance().getFeaturePoints(caseDoc);

			System.out.println("Got " + sFeaturePoints.size() + " feature points!");

			for (String strFeaturePoint : sFeaturePoints) {
				// One query per case feature point, its space-separated tokens joined as optional
				// clauses so a partial token match still scores.
				BooleanQuery fpQuery = new BooleanQuery();
				for (String strTerm : strFeaturePoint.split(" "))
					fpQuery.add(
							new TermQuery(new Term("urn:garvivik:siftFeaturePoint",
									strTerm)), BooleanClause.Occur.SHOULD);

				GarviVikQuery query = new GarviVikQuery((String) null, fpQuery, 1.0f, null, null, lsp);

				// Only the top 20 feature point documents per query point add to the sums.
				GarviVikResultList result = new GarviVikResultList(query, lsp, 20);

				TopDocs topDocs = result.getLuceneTopDocsObject();

				// fewer than 20 feature point documents may match
				int iHits = Math.min(20, topDocs.scoreDocs.length);

				for (int i = 0; i < iHits; i++) {
					Document matchingFeaturePointDoc = reader.document(topDocs.scoreDocs[i].doc);
					String strDocumentUri = matchingFeaturePointDoc
							.get("urn:garvivik:associatedDocument");

					// Summed score, then scaled below. Example: sums 3.0, 5 distinct matched
					// points, 50 indexed points and 10 query points give 3.0·5/50/10 = 0.03.
					mhsDocUri2SimPointDocIndexes.add(strDocumentUri, topDocs.scoreDocs[i].doc);
					if (m_hsDocUri2SimPointsScore.containsKey(strDocumentUri) == false)
						m_hsDocUri2SimPointsScore.put(strDocumentUri, topDocs.scoreDocs[i].score);
					else
						m_hsDocUri2SimPointsScore.put(
								strDocumentUri,
								m_hsDocUri2SimPointsScore.get(strDocumentUri)
										+ topDocs.scoreDocs[i].score);

					/*
					 * Recreate Point information from stored Fields
					 */
					int iX = Integer.parseInt(matchingFeaturePointDoc
							.get("urn:garvivik:siftFeaturePointLocationX"));
					int iY = Integer.parseInt(matchingFeaturePointDoc
							.get("urn:garvivik:siftFeaturePointLocationY"));

					m_mhsDocUri2SimPoints.add(strDocumentUri, new Point(iX, iY));
				}

			}

			long lDuration = System.currentTimeMillis() - lStartTime;

			System.out.println("Queries took: " + lDuration + "ms");

			/*
			 * Adjust the score of each document with the amount of matched
			 * interesting points from the overall available list from the
			 * document
			 */
			m_tmDocIndex2DocUri = new TreeMap<Integer, String>();

			for (Map.Entry<String, Float> docUri2ScoreSum : m_hsDocUri2SimPointsScore.entrySet()) {
				String strDocumentUri = docUri2ScoreSum.getKey();
				float fNewScore = docUri2ScoreSum.getValue();

				MultiValueHashMap<String, String> mhsFeaturePointCount = GarviVikDocument
						.getDocumentAttributesFromIndex(strDocumentUri, Collections
								.singleton("urn:garvivik:siftFeaturePointCount"), lsp);

				// Assumes every matched document has a stored point count; a missing value or zero
				// query points gives an exception or NaN/Infinity.
				fNewScore *= (float) mhsDocUri2SimPointDocIndexes.get(strDocumentUri).size()
						/ Float.parseFloat(mhsFeaturePointCount
								.getFirst("urn:garvivik:siftFeaturePointCount"))
						/ sFeaturePoints.size();

				m_hsDocUri2SimPointsScore.put(strDocumentUri, fNewScore);

				// Maps each URI back to its Lucene doc index; two URIs with the same index would
				// keep only the last one.
				Integer idoc = GarviVikDocument.getDocIndex(AttributeConfig.IndexAttributes.URI, strDocumentUri);
				m_tmDocIndex2DocUri.put(idoc, strDocumentUri);
			}

			lDuration = System.currentTimeMillis() - lStartTime - lDuration;

			System.out.println("Scoring took: " + lDuration + "ms");

			System.out.println("SIFT query took: " + (System.currentTimeMillis() - lStartTime)
					+ "ms");
		} finally {
			// Releases the shared reader even when the search throws.
			if (reader != null)
				IndexAccessor.releaseIndexReader(reader);
		}

		// Set only after a full success, so a failed search is run again on the next skipTo.
		m_bSearchPerformed = true;
	}

	public float score() throws IOException {
		// Valid only after next or skipTo returned true; before that the current entry's empty URI
		// has no score.
		return m_hsDocUri2SimPointsScore.get(m_currentResultDoc.getValue());
	}

	public boolean skipTo(int target) throws IOException {
		try {
			if (!m_bSearchPerformed) {
				performSearch();
			}

			// Null once no stored index is at or above target, which ends iteration.
			m_currentResultDoc = m_tmDocIndex2DocUri.ceilingEntry(target);

			if (m_currentResultDoc != null) {
				return true;
			} else
				return false;
		} catch (Exception e) {
			throw new GarviVikException(e);
		}
	}

}
