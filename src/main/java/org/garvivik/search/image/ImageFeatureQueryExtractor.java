package org.garvivik.search.image;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Static class that helps to retrieve {@link ImageFeatureQuery}s contained
 * within another query. This is usually a {@link BooleanQuery} that contains
 * any other type of query, possibly 1-n ImageFeatureQuery somewhere deeper in
 * the query structure as well.
 * 
 */
public class ImageFeatureQueryExtractor {
	/**
	 * Returns all ImageFeatureQueries contained within the given parent query
	 * considering non-prohibited BooleanClauses.
	 * 
	 * @param query
	 *            The query to extract the ImageFeatureQueries from
	 * @return Set of ImageFeatureQueries contained within the given query
	 *         assuming all queries that are non-prohibited BooleanClauses
	 */
	public static Set<ImageFeatureQuery> getImageFeatureSubQueries(Query query) {
		// Skips prohibited clauses, so queries under MUST_NOT are not returned.
		return getImageFeatureSubQueries(query, false);
	}

	/**
	 * Returns all ImageFeatureQueries contained within the given parent query
	 * differentiating between prohibited and non-prohibited BooleanClauses.
	 * 
	 * @param query
	 *            The query to extract the ImageFeatureQueries from
	 * @param prohibited
	 *            Include ImageFeatureQuery that are part of a BooleanClause
	 *            marked as prohibited.
	 * @return Set of ImageFeatureQueries contained within the given query
	 */
	public static Set<ImageFeatureQuery> getImageFeatureSubQueries(Query query,
			boolean prohibited) {
		HashSet<ImageFeatureQuery> imageFeatureSubQueries = new HashSet<ImageFeatureQuery>();

		// Collects into one set, so a query instance reached through several paths is returned
		// once.
		getImageFeatureSubQueries(query, imageFeatureSubQueries, prohibited);

		return imageFeatureSubQueries;
	}

	private static void getImageFeatureSubQueries(Query query,
			HashSet<ImageFeatureQuery> imageFeatureSubQueries, boolean prohibited) {
		// Only nested BooleanQuery objects are searched; any other wrapping query type hides an
		// ImageFeatureQuery inside it.
		if (query instanceof BooleanQuery)
			getImageFeatureSubQueriesFromBooleanQuery((BooleanQuery) query,
					imageFeatureSubQueries, prohibited);
		else if (query instanceof ImageFeatureQuery)
			imageFeatureSubQueries.add((ImageFeatureQuery) query);
	}

	private final static void getImageFeatureSubQueriesFromBooleanQuery(BooleanQuery query,
			HashSet<ImageFeatureQuery> imageFeatureSubQueries, boolean prohibited) {
		BooleanClause[] queryClauses = query.getClauses();

		for (int i = 0; i < queryClauses.length; i++)
			if (prohibited || queryClauses[i].isProhibited() == false)
				getImageFeatureSubQueries(queryClauses[i].getQuery(),
						imageFeatureSubQueries, prohibited);
	}
}
