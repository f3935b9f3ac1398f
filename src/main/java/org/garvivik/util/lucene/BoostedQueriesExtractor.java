package org.garvivik.util.lucene;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;

/**
 * Splits a query into the sub queries that can carry a boost of their own: the leaf queries (term,
 * phrase ...) below boolean, filtered and disjunction-max queries.
 */
public class BoostedQueriesExtractor
{
	/**
	 * Collects the leaf queries of the given query in clause order. Prohibited (MUST_NOT) clauses
	 * are left out, as are leaves without extractable terms (e.g. unrewritten prefix or wildcard
	 * queries), so every returned query yields at least one term with extractTerms.
	 * 
	 * @param query the query to split, may be null
	 * @return the leaf queries, empty for null
	 */
	public static List<Query> getBoostedSubQueries(Query query)
	{
		// A new list on each call, in the order the leaves were found.
		LinkedList<Query> llSubQueries = new LinkedList<Query>();
		collectBoostedSubQueries(query, llSubQueries);
		return llSubQueries;
	}

	protected static void collectBoostedSubQueries(Query query, List<Query> lSubQueries)
	{
		// A null clause query or disjunct is skipped the same way.
		if (query == null)
			return;

		if (query instanceof BooleanQuery)
		{
			// SHOULD and MUST clauses are both walked, in clause order.
			for (BooleanClause clause : ((BooleanQuery) query).getClauses())
				if (!clause.isProhibited())
					collectBoostedSubQueries(clause.getQuery(), lSubQueries);
			return;
		}
		if (query instanceof FilteredQuery)
		{
			// Only the wrapped query is walked; the filter adds no leaves.
			collectBoostedSubQueries(((FilteredQuery) query).getQuery(), lSubQueries);
			return;
		}
		if (query instanceof DisjunctionMaxQuery)
		{
			for (Query disjunct : ((DisjunctionMaxQuery) query).getDisjuncts())
				collectBoostedSubQueries(disjunct, lSubQueries);
			return;
		}

		// Any other query type counts as a leaf. It is kept only if it names at least one term.
		try
		{
			LinkedHashSet<Term> hsTerms = new LinkedHashSet<Term>();
			query.extractTerms(hsTerms);
			if (!hsTerms.isEmpty())
				lSubQueries.add(query);
		}
		catch (UnsupportedOperationException e)
		{
			// this query type cannot name its terms without being rewritten against an index
		}
	}
}
