package org.garvivik.util.lucene.basic;

import java.util.HashSet;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;

public class LuceneUtilz
{
	/**
	 * @return the query and all queries nested in it (the clauses of boolean queries, the disjuncts of disjunction max
	 *         queries and the queries wrapped by constant score and filtered queries), at any depth; empty for null
	 */
	public static HashSet<Query> getSubQueries(Query query)
	{
		// A set, so a query equal to one already collected, such as the same clause reached twice,
		// is kept once; the order is not defined.
		HashSet<Query> hsSubQueries = new HashSet<Query>();
		addSubQueries(query, hsSubQueries);
		return hsSubQueries;
	}



	protected static void addSubQueries(Query query, HashSet<Query> hsSubQueries)
	{
		if (query == null) return;
		// The query itself goes in before its nested ones; of a filtered query only the wrapped
		// query is followed, not its filter.
		hsSubQueries.add(query);
		if (query instanceof BooleanQuery)
			for (BooleanClause clause : ((BooleanQuery) query).getClauses())
				addSubQueries(clause.getQuery(), hsSubQueries);
		else if (query instanceof DisjunctionMaxQuery)
			for (Query disjunct : ((DisjunctionMaxQuery) query).getDisjuncts())
				addSubQueries(disjunct, hsSubQueries);
		else if (query instanceof ConstantScoreQuery)
			addSubQueries(((ConstantScoreQuery) query).getQuery(), hsSubQueries);
		else if (query instanceof FilteredQuery) addSubQueries(((FilteredQuery) query).getQuery(), hsSubQueries);
	}
}
