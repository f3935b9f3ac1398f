package org.garvivik.util.lucene;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DynaQBooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * This utility class rewrites queries so that score explanations are collected for a given set
 * of documents.
 */
public class ExplanationEnabler {

	/**
	 * Creates a new <code>DynaQBooleanQuery</code> that points to the given document ids to collect explanations for and
	 * which is based on the given <code>BooleanQuery</code>.
	 * 
	 * @param query The query to rewrite.
	 * @param documents2explain An array containing document ids to collect explanations for.
	 * @return A new <code>DynaQBooleanQuery</code> which is capable of creating explanations for
	 * a certain set of retrieved documents (<code>documents2explain</code>).
	 */
	public static DynaQBooleanQuery collectExplanations4(BooleanQuery query, int[] documents2explain) {
		// The rewrite keeps the coord setting, every clause's Occur and the boost of the original.
		DynaQBooleanQuery garviVikBooleanQuery = new DynaQBooleanQuery(query.isCoordDisabled());
		// here we add the given document ids for whom we want to have score explanations
		garviVikBooleanQuery.collectExplanations4(documents2explain);
		Query subQuery;
		// now for each of the original clauses we create a new (explain) query and add
		// this to the new (explain) boolean query
		for (BooleanClause clause : query.getClauses()) {
			BooleanClause.Occur occur =  clause.getOccur();
			subQuery = clause.getQuery();
			// Because subQuery is typed Query, this calls the dispatching overload. Nested boolean
			// and filtered queries are therefore rewritten recursively.
			garviVikBooleanQuery.add(new BooleanClause(collectExplanations4(subQuery, documents2explain), occur));
		}
		garviVikBooleanQuery.setBoost(query.getBoost());
		return garviVikBooleanQuery;
	}

	/**
	 * Creates a new <code>FilteredQuery</code> whose inner query collects explanations for the given
	 * document ids and which is based on the given <code>FilteredQuery</code>.
	 * 
	 * @param filteredQuery The filtered query to rewrite.
	 * @param documents2explain An array containing document ids to collect explanations for.
	 * @return A new <code>FilteredQuery</code> which is capable of creating explanations for
	 * a certain set of retrieved documents (<code>documents2explain</code>).
	 */
	public static FilteredQuery collectExplanations4(FilteredQuery filteredQuery, int[] documents2explain) {
		Query query = filteredQuery.getQuery();
		Filter filter = filteredQuery.getFilter();
		// Only the inner query is rewritten; the filter object is reused and the boost carried
		// over.
		FilteredQuery newFiltered = new FilteredQuery(collectExplanations4(query, documents2explain), filter);
		newFiltered.setBoost(filteredQuery.getBoost());
		return newFiltered;
	}
	
	/**
	 * Rewrites boolean and filtered queries recursively and wraps term and phrase queries
	 * into a <code>DynaQBooleanQuery</code>; other queries are returned unchanged.
	 * 
	 * @param query
	 * @param documents2explain
	 * @return
	 */
	public static Query collectExplanations4(Query query, int[] documents2explain) {
		// Overloads are chosen at compile time, so this checks the runtime type and routes to the
		// specific rewrite.
		if (query instanceof BooleanQuery) {
			return collectExplanations4((BooleanQuery)query, documents2explain);
		}
		else if (query instanceof FilteredQuery) {
			return collectExplanations4((FilteredQuery)query, documents2explain);
		}
		else {
			if (query instanceof TermQuery || query instanceof PhraseQuery) {
				// A single MUST clause with coord disabled lets the term or phrase match as before
				// while collecting explanations. Its own boost stays on the inner query.
				DynaQBooleanQuery garviVikBooleanQuery = new DynaQBooleanQuery(true);
				garviVikBooleanQuery.collectExplanations4(documents2explain);
				garviVikBooleanQuery.add(query, BooleanClause.Occur.MUST);
				return garviVikBooleanQuery;
			}
		}
		// Other query types are returned unchanged and collect no explanations.
		return query;
	}

	/**
	 * Returns the query itself if it is a <code>BooleanQuery</code>, descends into filtered queries,
	 * and returns <code>null</code> otherwise.
	 * 
	 * @param query
	 * @return
	 */
	public static BooleanQuery getFirstBooleanQuery(Query query) {
		if (query instanceof BooleanQuery) {
			return (BooleanQuery)query;
		}
		// Filtered queries are unwrapped at any depth. A BooleanQuery inside any other query type
		// is not found, and null is returned.
		if (query instanceof FilteredQuery) {
			FilteredQuery filteredQuery = (FilteredQuery)query;
			Query subQuery = filteredQuery.getQuery();
			return getFirstBooleanQuery(subQuery);
		}
		return null;
	}
	
}
