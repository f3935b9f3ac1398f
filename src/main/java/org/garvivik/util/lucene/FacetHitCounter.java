/*
 * Counts, for each query in a set, how many documents match it within an optional base query. It
 * runs one hit-count search per sub-query on the given searcher and returns the counts keyed by
 * the sub-query.
 */
package org.garvivik.util.lucene;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.garvivik.util.lucene.basic.RemoteIndexSearcher;

public class FacetHitCounter {

	public static Map<Query, Integer> getFacetHitCounts(Query baseQuery,
			HashSet<Query> hsSubQueries, RemoteIndexSearcher searcher)
			throws Exception {
		Map<Query, Integer> facetCounts = new HashMap<Query, Integer>();
		Iterator<Query> iter = hsSubQueries.iterator();
		while (iter.hasNext()) {
			Query subQuery = iter.next();
			Query facetQuery;
			// With a base query, both clauses are MUST, so the count is the size of the
			// intersection; without one, the sub-query is counted alone.
			if (baseQuery != null) {
				facetQuery = new BooleanQuery();
				((BooleanQuery) facetQuery).add(baseQuery, BooleanClause.Occur.MUST);
				((BooleanQuery) facetQuery).add(subQuery, BooleanClause.Occur.MUST);
			} else {
				facetQuery = subQuery;
			}
			int iTotalHits = searcher.totalHitCount(facetQuery);
			facetCounts.put(subQuery, iTotalHits);
		}
		return facetCounts;
	}

}
