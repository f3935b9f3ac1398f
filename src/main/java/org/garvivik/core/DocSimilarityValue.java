package org.garvivik.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The scores a result document reached for a GarviVikQuery, as GarviVikResultList.getDocScore fills
 * them: the normalized overall score, the parts of the user query and of the context queries, and
 * the per-term and per-subquery relevances collected during the search.
 */
public class DocSimilarityValue implements Serializable
{
	/**
	 * The score maps use the concrete HashMap and LinkedHashMap types, which are Serializable, so
	 * a value serializes together with its relevances.
	 */
	private static final long serialVersionUID = 6021416005127357283L;

	/**
	 * Normalized score of the whole query, in [0, 1).
	 */
	public float fOverallSim = 0f;

	/**
	 * Normalized score part of the user query string, in [0, 1).
	 */
	public float fUserStringQuerySim = 0f;

	/**
	 * Normalized score part of the context queries, in [0, 1).
	 */
	public float fContextSim = 0f;

	/**
	 * Term (or space-joined phrase) of the query -> its raw score contribution, in query order.
	 * Null when no relevances were collected.
	 */
	public LinkedHashMap<String, Float> subTerms2SubScoreRelevance = null;

	/**
	 * Id of each sub query -> its raw score for this document. Null when no relevances were
	 * collected.
	 */
	public HashMap<String, Float> subQeries2SubScoreRelevance = null;
}
