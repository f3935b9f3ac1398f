package org.garvivik.core;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.garvivik.index.LuceneIndexSet;

/**
 * The GarviVikDocument with extra the knowledge of the calculated scores due To
 * it's query. The GUI can should make use of that score object to display
 * information (explaining) where the matching score came from for results.
 * Within the API this object can be handed over to calculate drill-downs.
 * 
 */
public class ScoredGarviVikDocument extends GarviVikDocument implements
		Serializable
{
	private static final long serialVersionUID = -5873182315148495344L;

	/**
	 * The scores this document reached in the release query.
	 */
	DocSimilarityValue m_scores = new DocSimilarityValue();

	/**
	 * The default constructor should be only used in transformations to other
	 * objects.
	 */
	protected ScoredGarviVikDocument()
	{
	}

	/**
	 * Creates a new document with a score-value.
	 * 
	 * @param luceneDocument
	 * @param scores
	 */
	public ScoredGarviVikDocument(Document luceneDocument, DocSimilarityValue scores)
	{
		super(luceneDocument);
		this.m_scores = scores;
	}

	/**
	 * Creates a new document with an empty score-value. This Document accesses
	 * an index which is identified by the LuceneIndexSet.
	 * 
	 * @param hsDoc
	 * @param luceneIndexSet
	 */
	public ScoredGarviVikDocument(Map<String, Collection<String>> hsDoc,
			LuceneIndexSet luceneIndexSet)
	{
		// The score stays the empty default until setScore is called.
		super(hsDoc, luceneIndexSet);
	}
	
	/**
	 * Creates a new document with a score-value. This Document accesses an
	 * index which is identified by the LuceneIndexSet.
	 * 
	 * @param luceneDocument
	 * @param scores
	 * @param luceneIndexSet
	 */
	public ScoredGarviVikDocument(Document luceneDocument,
			DocSimilarityValue scores, LuceneIndexSet luceneIndexSet)
	{
		super(luceneDocument, luceneIndexSet);
		this.m_scores = scores;
	}

	/**
	 * Creates a new document with a score-value.
	 * 
	 * @param strLuceneIndexURI
	 * @param scores
	 * @throws Exception
	 */
	public ScoredGarviVikDocument(String strLuceneIndexURI,
			DocSimilarityValue scores) throws Exception
	{
		super(strLuceneIndexURI);
		this.m_scores = scores;
	}

	/**
	 * Creates a new document with a score-value. This Document accesses an
	 * index which is identified by the LuceneIndexSet.
	 * 
	 * @param strLuceneIndexURI
	 * @param scores
	 * @param luceneIndexSet
	 * @throws Exception
	 */
	public ScoredGarviVikDocument(String strLuceneIndexURI,
			DocSimilarityValue scores, LuceneIndexSet luceneIndexSet)
			throws Exception
	{
		super(strLuceneIndexURI, luceneIndexSet);
		this.m_scores = scores;
	}

	/**
	 * Yields the scores belonging to the given document.
	 * 
	 * @return
	 */
	public DocSimilarityValue getScore()
	{
		return m_scores;
	}

	/**
	 * Replaces the old score object.
	 * 
	 * @param scores
	 */
	public void setScore(DocSimilarityValue scores)
	{
		// Stores the given object itself and drops the previous one.
		m_scores = scores;
	}
}
