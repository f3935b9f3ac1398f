/*
 * Collects the boolean clauses that wrap prefix queries anywhere in a query tree, recursing
 * through nested boolean queries. Prohibited clauses and everything beneath them are skipped
 * unless the caller asks for them.
 */
package org.garvivik.util.lucene;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;

public class PrefixQueriesExtractor {

	public static ArrayList<BooleanClause> getPrefixQueryClauses(Query query) {
		return getPrefixQueryClauses(query, false);
	}

	public static ArrayList<BooleanClause> getPrefixQueryClauses(Query query,
			boolean prohibited) {
		// The set drops clauses that compare equal, so the list has no duplicates and its order
		// follows the set, not the query.
		HashSet<BooleanClause> subqueries = new HashSet<BooleanClause>();
		getPrefixQueryClauses(query, subqueries, prohibited);
		ArrayList<BooleanClause> alSubQueries = new ArrayList<BooleanClause>();
		alSubQueries.addAll(subqueries);
		return alSubQueries;
	}

	private static void getPrefixQueryClauses(Query query,
			HashSet<BooleanClause> subClauses, boolean prohibited) {
		// Only boolean queries are walked; any other top-level query, including a bare prefix
		// query, yields an empty list.
		if (query instanceof BooleanQuery) {
			getPrefixQueryClausesFromBooleanQuery((BooleanQuery) query,
					subClauses, prohibited);
		}
	}

	private static final void getPrefixQueryClausesFromBooleanQuery(
			BooleanQuery query, HashSet<BooleanClause> subClauses,
			boolean prohibited) {

		BooleanClause[] queryClauses = query.getClauses();
		for (BooleanClause queryClause : queryClauses) {
			if (!prohibited && queryClause.isProhibited()) {
				continue;
			}
			if (queryClause.getQuery() instanceof PrefixQuery) {
				subClauses.add(queryClause);
			} else {
				getPrefixQueryClauses(queryClause.getQuery(), subClauses,
						prohibited);
			}
		}
	}

}
