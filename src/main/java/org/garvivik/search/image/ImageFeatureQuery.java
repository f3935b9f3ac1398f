package org.garvivik.search.image;

import java.awt.Point;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;
import org.garvivik.config.AttributeConfig;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikException;
import org.garvivik.index.LuceneServicePlugin;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * The ImageFeatureQuery is a Lucene query providing a kind of *simpler
 * image retrieval* mechanism. Given a base GarviVikDocument, an ImageFeatureQuery
 * retrieves similar documents based on the calculated and indexed SIFT feature
 * points of the given image.
 * 
 */
public class ImageFeatureQuery extends Query {
	@SuppressWarnings("javadoc")
	private static final long serialVersionUID = 6587691041640385952L;

	/**
	 * Reference document whose indexed SIFT feature points drive the search; set by every
	 * constructor and never replaced.
	 */
	GarviVikDocument m_caseGarviVikDoc;

	/**
	 * Overwritten by every createWeight call, so the matched-point getters only see the weight
	 * created most recently.
	 */
	ImageFeatureWeight m_lastWeight;

	LuceneServicePlugin m_luceneServicePlugin;

	/**
	 * Creates a new ImageFeatureQuery given a GarviVikDocument providing the
	 * default query parameters. The LuceneServicePlugin of the given document
	 * is used.
	 * 
	 * @param caseGarviVikDocument
	 *            The GarviVikDocument to use as reference "case"
	 */
	public ImageFeatureQuery(GarviVikDocument caseGarviVikDocument) {
		m_luceneServicePlugin = caseGarviVikDocument.getLuceneServicePlugin();

		m_caseGarviVikDoc = caseGarviVikDocument;
	}

	/**
	 * Creates a new ImageFeatureQuery given a GarviVikDocument providing the
	 * default query parameters.
	 * 
	 * This constructor tries to retrieve a LuceneServicePlugin from the
	 * RunnablePlugin registry.
	 * 
	 * @see #ImageFeatureQuery(String, LuceneServicePlugin)
	 * 
	 * @param strCaseGarviVikDocumentID
	 *            The GarviVikDocument ID to use as reference "case"
	 * @throws Exception
	 *             Thrown if GarviVikDocument can not be retrieved from Index or
	 *             some other internal error occurred.
	 */
	public ImageFeatureQuery(String strCaseGarviVikDocumentID) throws Exception {
		// Looked up by plugin jar name in the running registry; outside a running application the
		// lookup returns null and the constructor throws.
		m_luceneServicePlugin = (LuceneServicePlugin) KafkaRCP.getRunnablePlugins().get(
				"org.garvivik.index.LuceneServicePlugin.jar");
		if (m_luceneServicePlugin == null)
			throw new GarviVikException(
					"LuceneServicePlugin is null. Is GarviVik up and running? If not, use another Constructor.");

		// Loads the case document through the resolved plugin, so the plugin must be known before
		// this line runs.
		m_caseGarviVikDoc = new GarviVikDocument(strCaseGarviVikDocumentID, m_luceneServicePlugin);
	}

	/**
	 * Creates a new ImageFeatureQuery given a GarviVikDocument providing the
	 * default query parameters. You must pass a LuceneServicePlugin.
	 * 
	 * @param strCaseGarviVikDocumentID
	 *            The GarviVikDocument ID to use as reference "case"
	 * @param luceneServicePlugin
	 *            The plugin to use as backend Lucene service
	 * @throws Exception
	 *             Thrown if GarviVikDocument can not be retrieved from Index or
	 *             some other internal error occurred.
	 */
	public ImageFeatureQuery(String strCaseGarviVikDocumentID,
			LuceneServicePlugin luceneServicePlugin) throws Exception {
		m_luceneServicePlugin = luceneServicePlugin;

		// No null check on the passed plugin here, unlike the registry constructor.
		m_caseGarviVikDoc = new GarviVikDocument(strCaseGarviVikDocumentID, m_luceneServicePlugin);
	}

	/**
	 * The ImageFeatureWeight only serves the ImageFeatureScorer.
	 */
	protected Weight createWeight(Searcher searcher) throws IOException {
		// Kept so callers can reach the scorer later for matched point coordinates; a second
		// search through this query replaces it.
		m_lastWeight = this.new ImageFeatureWeight(searcher);
		return m_lastWeight;
	}

	@Override
	public void extractTerms(@SuppressWarnings("rawtypes") Set terms) {
		super.extractTerms(terms);
	}

	/**
	 * Returns the GarviVikDocument that serves as reference "case"
	 * 
	 * @return The GarviVikDocument serving as reference "case"
	 */
	public GarviVikDocument getCaseDocument() {
		return m_caseGarviVikDoc;
	}

	/**
	 * Returns the internal reference to the last ImageFeatureWeight created.
	 * Basically this was only designed for the ImageFeatureScorer - but other
	 * classes may be interested as well in the Weight.
	 * 
	 * @return The Weight that was last created. Null if no weight was created.
	 */
	public ImageFeatureWeight getLastWeight() {
		return m_lastWeight;
	}

	/**
	 * Returns the used LuceneServicePlugin. This may be the passed or the
	 * internally requested one, depending on the constructor used.
	 * 
	 * @return The LuceneServicePlugin used.
	 */
	public LuceneServicePlugin getLuceneServicePlugin() {
		return m_luceneServicePlugin;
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
		// Fails with a NullPointerException unless a weight was created and its scorer was asked
		// for at least once.
		return getLastWeight().getLastScorer().getMatchedInterestingPointCoordinates(doc);
	}

	/**
	 * Returns the coordinates of the feature points of the given document that
	 * were matched by the query document.
	 * 
	 * @param strDocID
	 *            The document id to get the query-associated interesting points
	 * @return The query-associated points found on the given document
	 */
	public Collection<Point> getMatchedInterestingPointCoordinates(String strDocID) {
		return getLastWeight().getLastScorer().getMatchedInterestingPointCoordinates(strDocID);
	}

	@Override
	public String toString(String field) {
		// Reads the case document's URI attribute on each call, so this description needs a loaded
		// case document.
		return "imageFeatureQuery for "
				+ m_caseGarviVikDoc.getAttributeValue(AttributeConfig.IndexAttributes.URI);
	}

	/**
	 * An implementation of the Weight interface which simply holds its own
	 * reference of the Query the weight was created for, its
	 * sumOfSquaredWeights (the squared query boost) and the normalized value.
	 * Scoring itself is done by the ImageFeatureScorer.
	 */
	class ImageFeatureWeight implements Weight {
		@SuppressWarnings("javadoc")
		private static final long serialVersionUID = -819399583009591635L;

		/**
		 * Transient: the scorer's result maps are per search and not kept when the weight is
		 * serialized.
		 */
		transient ImageFeatureScorer m_lastScorer;

		Similarity m_similarity;

		float queryNorm;

		float queryWeight;

		float value;

		public ImageFeatureWeight(Searcher searcher) {
			m_similarity = getSimilarity(searcher);
		}

		public Explanation explain(IndexReader reader, int doc) throws IOException {
			throw new UnsupportedOperationException(
					"Explanation is not supported inside ImageFeatureQuery. I'm so sorry ....");
		}

		/**
		 * @return the lastScorer
		 */
		public ImageFeatureScorer getLastScorer() {
			return m_lastScorer;
		}

		public Query getQuery() {
			return ImageFeatureQuery.this;
		}

		public float getValue() {
			return value;
		}

		/**
		 * Must follow sumOfSquaredWeights, which resets queryWeight to the boost; calling it twice
		 * without that reset multiplies the norm in twice. Example: boost 2, norm 0.5 gives value
		 * 1.
		 */
		public void normalize(float queryNorm) {
			this.queryNorm = queryNorm;
			queryWeight *= queryNorm;
			value = queryWeight;
		}

		@Override
		public Scorer scorer(IndexReader reader) throws IOException {
			// Ignores the reader: every call builds a fresh scorer that runs its own search on the
			// default index, and it replaces the previous one.
			m_lastScorer = new ImageFeatureScorer(this, m_similarity);
			return m_lastScorer;
		}

		@Override
		public float sumOfSquaredWeights() {
			// Resets queryWeight to the boost so a following normalize starts from the raw value;
			// boost 2 returns 4.
			queryWeight = getBoost();
			return queryWeight * queryWeight;
		}
	}
}
