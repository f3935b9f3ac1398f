package org.garvivik.core;

import de.dfki.inquisitor.exceptions.ExceptionUtils;
import de.dfki.inquisitor.text.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

import javax.mail.MethodNotSupportedException;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.garvivik.core.weaving.TermRelevancesCollector;
import org.garvivik.core.weaving.TermRelevancesQuery;
import org.garvivik.core.weaving.TermRelevancesScoreDoc;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.garvivik.util.lucene.basic.RemoteIndexSearcher;

/**
 * This is a result list. It can be calculated internally or fetched from the
 * cache. Access is also provided in non-cached state. The specific result
 * GarviVikDocuments and their scores can be retrieved.
 * 
 */
public class GarviVikResultList implements Iterable<ScoredGarviVikDocument>
{
	/**
	 * Iterates the scores of the collected hits, positions 0 to scoreDocs.length - 1. It is its
	 * own Iterable, so iterator() hands back this same object. A second for-each over one instance
	 * continues where the first stopped instead of starting again.
	 */
	public class DocScoreIterator implements Iterator<DocSimilarityValue>,
			Iterable<DocSimilarityValue>
	{
		private int m_iIndex = -1;

		public boolean hasNext()
		{
			// Bounded by the collected scoreDocs, at most m_iMaxTopDocs, not by totalHits.
			if (m_iIndex < m_luceneTopDocs.scoreDocs.length - 1)
				return true;

			return false;
		}

		public Iterator<DocSimilarityValue> iterator()
		{
			return this;
		}

		public DocSimilarityValue next()
		{
			try
			{
				// The position moves forward before the lookup, so a failed getDocScore still uses
				// up that position.
				m_iIndex++;

				DocSimilarityValue docSim = GarviVikResultList.this
						.getDocScore(m_iIndex);

				return docSim;
			} catch (Exception ex)
			{
				// Iterator.next cannot declare checked exceptions, so any failure is rethrown
				// unchecked.
				throw new RuntimeException(ex);
			}
		}

		public void remove()
		{
			throw new RuntimeException(new MethodNotSupportedException(
					"Method 'remove' not supported"));
		}
	}

	/**
	 * Iterates the result documents with a one-ahead cache: hasNext loads the next document, and
	 * next returns it without reading the index a second time.
	 */
	public class ScoredGarviVikDocIterator implements
			Iterator<ScoredGarviVikDocument>, Iterable<ScoredGarviVikDocument>
	{
		protected ScoredGarviVikDocument m_chachedGarviVikDocumentFromExists = null;

		protected int m_iIndex = -1;

		/**
		 * Note: exists caches the retrieved document in
		 * m_chachedGarviVikDocumentFromExists so that the next next() iteration
		 * can directly be returned. Nevertheless a exists(int i) method call
		 * can clear existing cache-documents.
		 * 
		 * @param iIndex
		 * @return
		 */
		boolean exists(final int iIndex)
		{
			// Cleared first so that a failed or out-of-range lookup never leaves an earlier
			// document in the cache.
			m_chachedGarviVikDocumentFromExists = null;
			// Positions outside the collected hits count as missing rather than throwing.
			if (!(iIndex < m_luceneTopDocs.scoreDocs.length) || !(iIndex >= 0))
				return false;

			try
			{
				m_chachedGarviVikDocumentFromExists = createScoredDoc(iIndex);

				if (m_chachedGarviVikDocumentFromExists == null)
					return false;
				return true;
			} catch (IllegalArgumentException e)
			{
				Logger.getLogger(getClass().getName()).fine(
						ExceptionUtils.createStackTraceString(e));

				return false;
			} catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		/**
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext()
		{
			// Repeated hasNext calls do not fetch again, since the cached document for m_iIndex +
			// 1 is reused.
			if (m_chachedGarviVikDocumentFromExists == null
					&& !exists(m_iIndex + 1))
				return false;

			return true;
		}

		/**
		 * @see java.lang.Iterable#iterator()
		 */
		@Override
		public Iterator<ScoredGarviVikDocument> iterator()
		{
			return this;
		}

		/**
		 * @see java.util.Iterator#next()
		 */
		@Override
		public ScoredGarviVikDocument next()
		{
			// Once the index moves forward, the cached document filled by hasNext (for old index +
			// 1) belongs to this position.
			m_iIndex++;
			// Past the end this throws ArrayIndexOutOfBoundsException, not NoSuchElementException.
			if (m_chachedGarviVikDocumentFromExists == null
					&& !exists(m_iIndex))
				throw new ArrayIndexOutOfBoundsException(m_iIndex);

			ScoredGarviVikDocument doc2Return = m_chachedGarviVikDocumentFromExists;
			// Emptied so that the next hasNext loads the following position.
			m_chachedGarviVikDocumentFromExists = null;
			return doc2Return;
		}

		/**
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove()
		{
			throw new RuntimeException(
					"Method 'remove' not supported in org.garvivik.core.GarviVikDocIterator");
		}
	}

	/**
	 * The vanilla lucene score yields just some qualitative scores. They can be
	 * easily intensified with this method to make them clearer and user
	 * understandable.
	 * 
	 * @param fOriginLuceneScore
	 *            The scores from lucenes return. GarviVik calculates them for
	 *            example from the termRelevances-Scores which might be out of
	 *            scope due to the adapted score model.
	 * @return The normalized score.
	 */
	public static float normalizeLuceneScore(final float fOriginLuceneScore)
	{
		// Maps a score s to s / (1 + s), which keeps every score of 0 or more in [0, 1) and
		// preserves their order. For example 0 -> 0, 1 -> 0.5, 3 -> 0.75.
		return 1.0f - (1.0f / (1.0f + fOriginLuceneScore));
	}

	/**
	 * Decides if the retrieved results get the full term relevance
	 * explanation or the lighter result.
	 */
	public boolean m_bTermRelevanceExplanations;

	/**
	 * The initialized query.
	 */
	protected GarviVikQuery m_garviVikQuery;

	/**
	 * Caches the Document position to the URI attr value mappings to quickly
	 * fetch the according document without needing to read it from the
	 * index again. This holds all retrieved documents which were returned
	 * from the according iterator.
	 */
	protected HashMap<Integer, String> m_hsDocPosition2DocURI = new HashMap<Integer, String>();

	/**
	 * The maximum number of top docs collected per search.
	 */
	protected int m_iMaxTopDocs = DefaultMaxTopDocs;

	/**
	 * This is the luceneIndexSet of the query. It is used to identify queries
	 * identically over the indices on which they are performed.
	 */
	protected LuceneIndexSet m_luceneIndexSet;

	/**
	 * The catched lucene result.
	 */
	protected TopDocs m_luceneTopDocs = null;

	public GarviVikResultList(GarviVikQuery garviVikQuery)
			throws Exception
	{
		// Without an explicit index set, the service default index set is searched.
		this.m_luceneIndexSet = LuceneIndexSet.getServiceDefaultIndexSet();
		this.m_bTermRelevanceExplanations = garviVikQuery.m_bTermRelevanceExplanations;

		init(garviVikQuery);
	}

	public GarviVikResultList(GarviVikQuery garviVikQuery, int iTopDocs2Collect)
			throws Exception
	{
		this.m_luceneIndexSet = LuceneIndexSet.getServiceDefaultIndexSet();
		this.m_bTermRelevanceExplanations = garviVikQuery.m_bTermRelevanceExplanations;
		// Must come before init, because init already runs the first search with m_iMaxTopDocs.
		setTopDocs2CollectCount(iTopDocs2Collect);

		init(garviVikQuery);
	}

	public GarviVikResultList(GarviVikQuery garviVikQuery,
			LuceneIndexSet luceneIndexSet)
			throws Exception
	{
		this.m_luceneIndexSet = luceneIndexSet;
		this.m_bTermRelevanceExplanations = garviVikQuery.m_bTermRelevanceExplanations;

		init(garviVikQuery);
	}

	/**
	 * Only this constructor declares no checked exception. Like all the others it runs the search
	 * immediately through init.
	 */
	public GarviVikResultList(GarviVikQuery garviVikQuery,
			LuceneIndexSet luceneIndexSet, boolean bTermRelevanceExplanations)
	{
		this.m_luceneIndexSet = luceneIndexSet;
		this.m_bTermRelevanceExplanations = bTermRelevanceExplanations;

		init(garviVikQuery);
	}

	public GarviVikResultList(GarviVikQuery garviVikQuery,
			LuceneIndexSet luceneIndexSet, int iTopDocs2Collect)
			throws Exception
	{
		this.m_luceneIndexSet = luceneIndexSet;
		this.m_bTermRelevanceExplanations = garviVikQuery.m_bTermRelevanceExplanations;
		setTopDocs2CollectCount(iTopDocs2Collect);

		init(garviVikQuery);
	}

	public GarviVikResultList(GarviVikQuery garviVikQuery,
			LuceneIndexSet luceneIndexSet, int iTopDocs2Collect,
			boolean bTermRelevanceExplanations)
			throws Exception
	{
		this.m_luceneIndexSet = luceneIndexSet;
		this.m_bTermRelevanceExplanations = bTermRelevanceExplanations;
		setTopDocs2CollectCount(iTopDocs2Collect);

		init(garviVikQuery);
	}

	/**
	 * Creates a document with score object by the index position of the lucene
	 * result set from the query.
	 * 
	 * @param iDocPositionInResultList
	 * @return
	 * @throws Exception
	 */
	public ScoredGarviVikDocument createScoredDoc(int iDocPositionInResultList)
			throws Exception
	{
		// The score is computed even when the document id comes from the position cache.
		DocSimilarityValue simValue = getDocScore(iDocPositionInResultList);

		// reuse the cached leechId for this position, if any
		String strFormerURI4Pos = m_hsDocPosition2DocURI
				.get(iDocPositionInResultList);
		// Reuses the cached id for this position, so the index is not read again.
		if (strFormerURI4Pos != null)
			return new ScoredGarviVikDocument(strFormerURI4Pos, simValue, m_luceneIndexSet);
		
		RemoteIndexSearcher searcher = IndexAccessor
				.getMultiIndexSearcher(m_luceneIndexSet.getIndexPaths());

		int iDocIndexInIndex = m_luceneTopDocs.scoreDocs[iDocPositionInResultList].doc;

		// A stored doc number outside the current searcher means the index changed under this
		// result list.
		if (iDocIndexInIndex < 0 || !(iDocIndexInIndex < searcher.maxDoc()))
			throw new IllegalStateException("Document '" + iDocIndexInIndex
					+ "' is out of range in this index. "
					+ "Do you have optimized without reopening your readers?");

		Map<String, Collection<String>> hsDoc = searcher
				.doc(iDocIndexInIndex);
		// Each hit must carry a leechId field, and only its first value is used.
		String strId = hsDoc.get("leechId")
				.iterator().next();

		// Valid only until the next recalculateFromQuery, which clears the map because positions
		// can change.
		m_hsDocPosition2DocURI.put(iDocPositionInResultList, strId);

		return new ScoredGarviVikDocument(strId, simValue, m_luceneIndexSet);
	}

	/**
	 * Calculates the scores of the doc at the given position in the result
	 * list.
	 * 
	 * @param iDocPositionInResultList
	 * @return
	 */
	public DocSimilarityValue getDocScore(int iDocPositionInResultList)
	{
		DocSimilarityValue simValue = new DocSimilarityValue();

		// Without a query or a result, an empty DocSimilarityValue is returned instead of failing.
		if (this.m_garviVikQuery.getLuceneQuery4All() == null)
			return simValue;
		if (m_luceneTopDocs == null)
			return simValue;

		simValue.fOverallSim = m_luceneTopDocs.scoreDocs[iDocPositionInResultList].score;
		simValue.fOverallSim = normalizeLuceneScore(simValue.fOverallSim);

		// Assumes the searcher produced TermRelevancesScoreDoc entries, which hold the scores of
		// each subquery by query id.
		TermRelevancesScoreDoc termRelevancesScoreDoc = 
				(TermRelevancesScoreDoc) m_luceneTopDocs.scoreDocs[iDocPositionInResultList];
		
		if (m_garviVikQuery.getLuceneQuery4UserString() != null)
		{
			// Starts at 0 because the clause scores are summed into it below.
			simValue.fUserStringQuerySim = 0f;
			if (m_garviVikQuery.getLuceneQuery4UserString() instanceof BooleanQuery)
			{
				for (BooleanClause clause : ((BooleanQuery)m_garviVikQuery.getLuceneQuery4UserString()).getClauses())
				{
					Float score4Clause = termRelevancesScoreDoc.getQueryScores().get(((TermRelevancesQuery)clause.getQuery()).getId());
					// A clause that did not contribute to this document adds 0.
					simValue.fUserStringQuerySim += score4Clause == null ? 0f : score4Clause;
				}	
			} else
			{
				simValue.fUserStringQuerySim = termRelevancesScoreDoc
						.getQueryScores().get(
								((TermRelevancesQuery) m_garviVikQuery
										.getLuceneQuery4UserString()).getId());
			}
			// The sum is normalized once, so clause scores 1 and 3 give 4 -> 0.8, not 0.5 + 0.75.
			simValue.fUserStringQuerySim = normalizeLuceneScore(simValue.fUserStringQuerySim);
		}

		if (m_garviVikQuery.getLuceneQueries4Context() != null)
		{
			for (BooleanClause clause : m_garviVikQuery.getLuceneQueries4Context())
			{
				String strQueryId = ((TermRelevancesQuery)clause.getQuery()).getId();
				
				Float fContextClauseScore = termRelevancesScoreDoc.getQueryScores().get(strQueryId);
				
				// With no user query the context clauses act as the query itself, so their score
				// is looked up under the id of query4All.
				if (fContextClauseScore == null && m_garviVikQuery.getLuceneQuery4UserString() == null)
				{
					// no user query - so contexts are actually queries! So check again with query4all
					strQueryId = ((TermRelevancesQuery)m_garviVikQuery.getLuceneQuery4All()).getId();
					
					fContextClauseScore = termRelevancesScoreDoc.getQueryScores().get(strQueryId);
				}
				
				if (fContextClauseScore != null)
					simValue.fContextSim += fContextClauseScore;
			}
			// As with the user query, the summed raw scores are normalized once. For example 1 + 1
			// = 2 -> 0.667.
			simValue.fContextSim = normalizeLuceneScore(simValue.fContextSim);
		}

		// Also use this query's subquery2subscorerelevance values.
		simValue.subTerms2SubScoreRelevance = termRelevancesScoreDoc.getSubTerms2SubScoreRelevance();
		simValue.subQeries2SubScoreRelevance = termRelevancesScoreDoc.getQueryScores();

		return simValue;
	}

	/**
	 * @return The calculated Lucene-hitcount.
	 */
	public int getHitCount()
	{
		// totalHits counts all matches and can exceed the number of collected scoreDocs the
		// iterators walk.
		if (m_luceneTopDocs == null)
			return 0;

		return m_luceneTopDocs.totalHits;
	}

	/**
	 * Returns the responsible Lucene TopDocs object which is the core of the
	 * results.
	 * 
	 * @return
	 */
	public TopDocs getLuceneTopDocsObject()
	{
		return m_luceneTopDocs;
	}

	/**
	 * Returns the query this result list was created from.
	 * 
	 * @return
	 */
	public GarviVikQuery getOriginQuery()
	{
		return m_garviVikQuery;
	}

	/**
	 * Creates the according size of scores to the length of the result.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Iterable<DocSimilarityValue> getResultDocScores() throws Exception
	{
		// If there is still no result afterwards, there is no query4All, and each call of the
		// returned Iterable gives a fresh empty iterator.
		if (m_luceneTopDocs == null)
			recalculateFromQuery();
		if (m_luceneTopDocs == null)
			return Collections::emptyIterator;

		return new DocScoreIterator();
	}

	/**
	 * Updates topdocs completely when needed.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Iterable<ScoredGarviVikDocument> getResultDocs() throws Exception
	{
		if (m_luceneTopDocs == null)
			recalculateFromQuery();
		if (m_luceneTopDocs == null)
			return Collections::emptyIterator;

		return new ScoredGarviVikDocIterator();
	}

	/**
	 * Referenced from recalculateFromQuery();
	 * 
	 * @param strFieldName4Sorting
	 * @param bReverse
	 * @return
	 */
	protected LinkedList<SortField> getSortField(String strFieldName4Sorting,
			boolean bReverse)
	{
		// An empty list means no sort, so the search keeps relevance order.
		LinkedList<SortField> llSortFields = new LinkedList<SortField>();

		if (StringUtils.nullOrWhitespace(strFieldName4Sorting))
			return llSortFields;

		// The sort type comes from the attribute configuration. DATE sorts as LONG and TIME as
		// INT, and an unlisted type leaves the list empty.
		String strSortingAttType = LuceneIndexSet.m_attributeConfig
				.getAttributeType(strFieldName4Sorting);
		if (strSortingAttType.equals("STRING"))
			llSortFields.add(new SortField(strFieldName4Sorting,
					SortField.Type.STRING, bReverse));
		else if (strSortingAttType.equals("DOUBLE"))
			llSortFields.add(new SortField(strFieldName4Sorting,
					SortField.Type.DOUBLE, bReverse));
		else if (strSortingAttType.equals("FLOAT"))
			llSortFields.add(new SortField(strFieldName4Sorting,
					SortField.Type.FLOAT, bReverse));
		else if (strSortingAttType.equals("LONG")
				|| strSortingAttType.equals("DATE"))
			llSortFields.add(new SortField(strFieldName4Sorting,
					SortField.Type.LONG, bReverse));
		else if (strSortingAttType.equals("INTEGER")
				|| strSortingAttType.equals("TIME"))
			llSortFields.add(new SortField(strFieldName4Sorting,
					SortField.Type.INT, bReverse));
		return llSortFields;
	}

	/**
	 * @return the maximum number of top docs collected per search
	 */
	public int getTopDocs2CollectCount()
	{
		return m_iMaxTopDocs;
	}

	/**
	 * Retrieves the luceneIndexSet from the query.
	 * 
	 * @return the luceneIndexSet which is used for identifying queries as
	 *         identical.
	 */
	public LuceneIndexSet getluceneIndexSet()
	{
		return m_luceneIndexSet;
	}

	protected void init(GarviVikQuery garviVikQuery)
	{
		// The query must be stored before the first search, which reads it.
		this.m_garviVikQuery = garviVikQuery;

		// always do a first round - and also cache the result until some other
		// sorting as requested or someone wants to get the next lucene-pages
		// (topdocs).
		recalculateFromQuery();
	}

	/**
	 * Creates the ScoredGarviVikIterator, calculating the results first if
	 * needed.
	 * 
	 * @return
	 */
	public Iterator<ScoredGarviVikDocument> iterator()
	{
		try
		{
			return getResultDocs().iterator();
		} catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Forces the query to be re-executed on the index.
	 */
	public void recalculateFromQuery()
	{
		recalculateFromQuery(null, false);
	}

	/**
	 * Forces the query to be re-executed on the index.
	 * 
	 * @param strFieldName4Sorting
	 *            Specifies the fieldname in the index to sort the results after.
	 * @param bReverse
	 *            Reverse sorting direction.
	 */
	public void recalculateFromQuery(String strFieldName4Sorting,
			boolean bReverse)
	{
		// Cleared first, since a new search or sort order can put other documents at the same
		// positions.
		m_hsDocPosition2DocURI.clear();

		Query query4All = m_garviVikQuery.getLuceneQuery4All();
		// Without a query the previous m_luceneTopDocs stays unchanged.
		if (query4All == null)
			return;

		// first refresh the reader of the default index
		if (m_luceneIndexSet.getDefaultIndexPath() != null)
			IndexAccessor.refreshIndexReader(m_luceneIndexSet
					.getDefaultIndexPath(), true);
		RemoteIndexSearcher searcher = IndexAccessor
				.getMultiIndexSearcher(m_luceneIndexSet.getIndexPaths());

		// set whether term relevance explanations are collected
		TermRelevancesCollector
				.setTermRelevanceExplanations(query4All, m_bTermRelevanceExplanations);

		LinkedList<SortField> llSortFields = getSortField(
				strFieldName4Sorting, bReverse);
		// The first sort field found replaces relevance order. With no sort field the plain top-n
		// search is used.
		if (llSortFields.size() > 0)
			m_luceneTopDocs = searcher.search(query4All,
					m_iMaxTopDocs, new Sort(llSortFields
							.toArray(new SortField[] {})), true, true);
		else
			m_luceneTopDocs = searcher.search(query4All,
					m_iMaxTopDocs);
	}
	
	/**
	 * Defines whether requested results of this GarviVikResultList will contain term explanations
	 * or not.
	 * 
	 * @param bTermRelevanceExplanations
	 */
	public void setTermRelevanceExplanations(boolean bTermRelevanceExplanations)
	{
		// Takes effect only at the next recalculateFromQuery. Results already collected keep their
		// former setting.
		this.m_bTermRelevanceExplanations = bTermRelevanceExplanations;
	}

	/**
	 * Set the amount of Top docs which should be caclulated for this search.
	 * 
	 * @param iMaxNumberofDocs2Collect
	 *            The amount of documents to be returned.
	 */
	public void setTopDocs2CollectCount(int iMaxNumberofDocs2Collect)
	{
		// Not validated, and only takes effect at the next recalculateFromQuery.
		m_iMaxTopDocs = iMaxNumberofDocs2Collect;
	}

	/**
	 * The default maximum number of top docs collected per search.
	 */
	public static final int DefaultMaxTopDocs = 300;
}
