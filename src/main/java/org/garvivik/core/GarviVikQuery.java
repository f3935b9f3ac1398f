package org.garvivik.core;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import de.dfki.inquisitor.ui.color.ColorFactory;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;
import org.garvivik.config.AttributeConfig;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.util.lucene.BooleanQueryWithMetaData;
import org.garvivik.util.lucene.BoostedQueriesExtractor;
import org.garvivik.util.lucene.GarviVikAnalyzer;
import org.garvivik.util.lucene.basic.Buzzwords;

/**
 * A GarviVik query on a LuceneIndexSet: a user query string, parsed over the initially selected
 * attributes (default 'body'; numeric and date attributes get numeric terms and ranges), with
 * changeable term boosts, plus an optional context clause (e.g. built from context documents with
 * documents2TextContentContextQuery) weighted by the context weight. calculateResult() searches the
 * index set with the combination of both.
 */
public class GarviVikQuery
{
	/**
	 * Meta data attribute of the per-document context query parts that holds their marker.
	 */
	public static final String META_MARKER_ID = "markerID";

	/**
	 * Meta data attribute of the per-document context query parts that holds their document.
	 */
	protected static final String META_DOCUMENT = "document";

	/**
	 * Searched when no attributes are selected; also the attribute that buzzwords are taken from.
	 */
	protected static final String DEFAULT_SEARCH_ATTRIBUTE = "body";

	/**
	 * Number of buzzwords that stand for a context document when no attribute of the attribute
	 * configuration has a query mode.
	 */
	protected static final int CONTEXT_BUZZWORD_COUNT = 13;

	/**
	 * Whether result lists calculated from this query collect term relevance explanations.
	 */
	public boolean m_bTermRelevanceExplanations = true;

	/**
	 * Gives each term of the user query its colour, the first terms the factory's first colours.
	 */
	protected ColorFactory m_colorFactory = new ColorFactory();

	/**
	 * The order is the field order that is handed to the query parser.
	 */
	protected ArrayList<String> m_alInitialSelectedAtts = new ArrayList<String>();

	protected float m_fContextWeight;

	/**
	 * Omitted when a Context copies or serializes this query.
	 */
	protected GarviVikResultList m_lastCalculatedResult = null;

	/**
	 * The context clauses as they are part of m_luceneQuery4All, null without context.
	 */
	protected LinkedList<BooleanClause> m_llContextClauses = null;

	protected LuceneIndexSet m_luceneIndexSet;

	protected Query m_luceneQuery4All;

	protected Query m_luceneQuery4Context;

	protected Query m_luceneQuery4UserString;

	protected String m_strUserQueryString;

	/**
	 * The identified parts the user query string was joined from (see the constructor with sub query
	 * strings), empty for a query made from a plain user query string.
	 */
	protected ArrayList<IdentifiableQueryString> m_alUserSubQueryStrings = new ArrayList<IdentifiableQueryString>();

	/**
	 * A query on the default index set of the running GarviVik service.
	 * 
	 * @see #GarviVikQuery(String, BooleanClause, float, List, LuceneIndexSet)
	 */
	public GarviVikQuery(String strUserQueryString, BooleanClause contextClause, float fContextWeight,
			List<String> lInitialSelectedAtts) throws ParseException
	{
		this(strUserQueryString, contextClause, fContextWeight, lInitialSelectedAtts, LuceneIndexSet
				.getServiceDefaultIndexSet());
	}

	/**
	 * @param strUserQueryString the user query in Lucene's query syntax; null or blank for none
	 * @param contextClause the context query with the way it joins the user query (MUST: results
	 *            must match the context too, SHOULD: the context only adds to the score). Null, or a
	 *            clause with a null query, for none
	 * @param fContextWeight boost factor of the context query, 1 leaves it unchanged
	 * @param lInitialSelectedAtts the attributes searched for query terms without an attribute;
	 *            null or empty for 'body'
	 * @param luceneIndexSet the index set to search
	 */
	public GarviVikQuery(String strUserQueryString, BooleanClause contextClause, float fContextWeight,
			List<String> lInitialSelectedAtts, LuceneIndexSet luceneIndexSet) throws ParseException
	{
		m_strUserQueryString = strUserQueryString;
		m_fContextWeight = fContextWeight;
		m_luceneIndexSet = luceneIndexSet;
		if (lInitialSelectedAtts != null)
			m_alInitialSelectedAtts.addAll(lInitialSelectedAtts);

		// Must come after m_alInitialSelectedAtts is filled, because parseUserQuery reads the
		// fields from it.
		m_luceneQuery4UserString = parseUserQuery(strUserQueryString);

		if (contextClause != null && contextClause.getQuery() != null)
		{
			Query contextQuery = contextClause.getQuery();
			// the caller's query object stays unchanged
			if (fContextWeight != 1f)
			{
				// Boosts multiply: boost 2 with weight 0.5 gives 1. With weight 1 nothing is
				// cloned, so the caller's query object itself becomes part of this query.
				contextQuery = contextQuery.clone();
				contextQuery.setBoost(contextQuery.getBoost() * fContextWeight);
			}
			m_llContextClauses = new LinkedList<BooleanClause>();
			// The clause keeps its Occur (MUST or SHOULD), which buildQuery4All uses.
			m_llContextClauses.add(new BooleanClause(contextQuery, contextClause.getOccur()));
		}

		// Needs the user query and the context clauses to be set before it runs.
		buildQuery4All();
	}

	/**
	 * A query whose user query string is joined from identified parts (e.g. the query terms of a
	 * searching view and its attribute filters): the part with the ID "mainUserQueryTerms" becomes a
	 * required group, each other part is taken as it is. The parts stay available with
	 * getUserSubQueryStrings, e.g. to restore a view's state from the query.
	 * 
	 * @see #GarviVikQuery(String, BooleanClause, float, List, LuceneIndexSet)
	 */
	public GarviVikQuery(List<IdentifiableQueryString> lUserSubQueryStrings, BooleanClause contextClause,
			float fContextWeight, List<String> lInitialSelectedAtts, LuceneIndexSet luceneIndexSet)
			throws ParseException
	{
		// The list must not be null. The parts are stored after parsing, so they are still empty
		// while this() runs.
		this(joinSubQueryStrings(lUserSubQueryStrings), contextClause, fContextWeight, lInitialSelectedAtts,
				luceneIndexSet);
		m_alUserSubQueryStrings.addAll(lUserSubQueryStrings);
	}

	/**
	 * Creates a context query from documents: one optional part per document, with the default
	 * attribute query parameters and the marker "".
	 * 
	 * @see #documents2TextContentContextQuery(Collection, AttributeConfig.AttributeQueryParameters, String)
	 */
	public static Query documents2TextContentContextQuery(Collection<? extends GarviVikDocument> colDocs)
	{
		return documents2TextContentContextQuery(colDocs, new AttributeConfig.AttributeQueryParameters(), "");
	}

	/**
	 * @see #documents2TextContentContextQuery(Collection, AttributeConfig.AttributeQueryParameters, String)
	 */
	public static Query documents2TextContentContextQuery(Collection<? extends GarviVikDocument> colDocs,
			AttributeConfig.AttributeQueryParameters parameters)
	{
		return documents2TextContentContextQuery(colDocs, parameters, "");
	}

	/**
	 * @see #documents2TextContentContextQuery(Collection, AttributeConfig.AttributeQueryParameters, String)
	 */
	public static Query documents2TextContentContextQuery(Collection<? extends GarviVikDocument> colDocs,
			String strMarkerID)
	{
		return documents2TextContentContextQuery(colDocs, new AttributeConfig.AttributeQueryParameters(), strMarkerID);
	}

	/**
	 * Creates a query for documents similar to the given ones. Each document gives one optional
	 * part: the attribute queries (AttributeConfig.getAttributeQuery) of all configured attributes
	 * that have an attValue2QueryMode, or, when there are none, the buzzwords of its body. Each
	 * part carries the meta data 'markerID' (the given marker) and its document, see
	 * extractContextDocs.
	 * 
	 * @return the context query, null if the documents give no query terms at all
	 */
	public static Query documents2TextContentContextQuery(Collection<? extends GarviVikDocument> colDocs,
			AttributeConfig.AttributeQueryParameters parameters, String strMarkerID)
	{
		if (colDocs == null || colDocs.isEmpty())
			return null;

		// Each document takes one clause, so more documents than BooleanQuery.getMaxClauseCount()
		// (1024 by default) throw TooManyClauses.
		BooleanQuery contextQuery = new BooleanQuery();
		for (GarviVikDocument doc : colDocs)
		{
			BooleanQueryWithMetaData docQuery = document2Query(doc, parameters);
			if (docQuery == null)
				continue;
			docQuery.addMetaDataValue(META_MARKER_ID, strMarkerID);
			docQuery.addMetaDataValue(META_DOCUMENT, doc);
			// SHOULD: a result needs to match the part of only one document.
			contextQuery.add(docQuery, BooleanClause.Occur.SHOULD);
		}

		// Null here makes the constructor treat the clause as no context.
		return contextQuery.clauses().isEmpty() ? null : contextQuery;
	}

	/**
	 * Finds the documents of the context query parts (see documents2TextContentContextQuery)
	 * inside a query.
	 * 
	 * @param query the query to search through, may be null
	 * @param strMarkerID only parts with this marker count; null for all
	 * @return the documents in query order
	 */
	public static List<GarviVikDocument> extractContextDocs(Query query, String strMarkerID)
	{
		LinkedList<GarviVikDocument> llDocs = new LinkedList<GarviVikDocument>();
		collectContextDocs(query, strMarkerID, llDocs);
		return llDocs;
	}

	/**
	 * Changes the boosts of user query terms: term (or space-joined phrase) -> new boost. Terms
	 * missing in the map keep their boost.
	 */
	public void changeTermBoosts(Map<String, Float> hsTerm2Boost)
	{
		// Without a user query there are no term boosts to change.
		if (hsTerm2Boost == null || m_luceneQuery4UserString == null)
			return;
		for (Query subQuery : BoostedQueriesExtractor.getBoostedSubQueries(m_luceneQuery4UserString))
		{
			// Keyed as in getTermBoosts. Every sub query with this term text gets the boost. The
			// change is made in place and so also affects getLuceneQuery4All(), but not results
			// that were already calculated.
			Float fBoost = hsTerm2Boost.get(getTermString(subQuery));
			if (fBoost != null)
				subQuery.setBoost(fBoost);
		}
	}

	/**
	 * Searches the index set with this query; the result becomes getLastCalculatedResult().
	 */
	public GarviVikResultList calculateResult()
	{
		// Each call runs a new search and replaces the last result.
		m_lastCalculatedResult = new GarviVikResultList(this, m_luceneIndexSet, m_bTermRelevanceExplanations);
		return m_lastCalculatedResult;
	}

	/**
	 * Searches the index set with this query, collecting at most the given number of top documents.
	 */
	public GarviVikResultList calculateResult(int iTopDocs2Collect)
	{
		try
		{
			m_lastCalculatedResult = new GarviVikResultList(this, m_luceneIndexSet, iTopDocs2Collect,
					m_bTermRelevanceExplanations);
			return m_lastCalculatedResult;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new GarviVikException(e);
		}
	}

	/**
	 * Sets whether result lists calculated from now on collect term relevance explanations.
	 * 
	 * @return this query
	 */
	public GarviVikQuery enableTermRelevanceExplanations(boolean bEnable)
	{
		m_bTermRelevanceExplanations = bEnable;
		return this;
	}

	public float getContextWeight()
	{
		return m_fContextWeight;
	}

	/**
	 * @return the attributes searched for query terms without an attribute, as given
	 */
	public List<String> getInitialSelectedAttributes()
	{
		// The live list: later changes affect the parsing in getSliderTerms, but not the queries
		// built already.
		return m_alInitialSelectedAtts;
	}

	/**
	 * @return the result list of the last calculateResult call, null before
	 */
	public GarviVikResultList getLastCalculatedResult()
	{
		return m_lastCalculatedResult;
	}

	/**
	 * @return the context clauses as they are part of getLuceneQuery4All(), null without context
	 */
	public List<BooleanClause> getLuceneQueries4Context()
	{
		// The live list of the clauses that were added to m_luceneQuery4All.
		return m_llContextClauses;
	}

	/**
	 * @return the query that is searched: user query and context combined, null if both are
	 *         missing
	 */
	public Query getLuceneQuery4All()
	{
		return m_luceneQuery4All;
	}

	/**
	 * @return the (weighted) context query, null without context
	 */
	public Query getLuceneQuery4Context()
	{
		return m_luceneQuery4Context;
	}

	/**
	 * @return the parsed user query, null if the user query string is empty
	 */
	public Query getLuceneQuery4UserString()
	{
		return m_luceneQuery4UserString;
	}

	public LuceneIndexSet getLuceneIndexSet()
	{
		return m_luceneIndexSet;
	}

	public ColorFactory getColorFactory()
	{
		return m_colorFactory;
	}

	/**
	 * @return each term (or space-joined phrase) of the user query -> its colour, in query order (the
	 *         terms of getTermBoosts). A term keeps its colour for the life of this query.
	 */
	public LinkedHashMap<String, Color> getTermColors()
	{
		LinkedHashMap<String, Color> hsTerm2Color = new LinkedHashMap<String, Color>();
		for (String strTerm : getTermBoosts().keySet())
			hsTerm2Color.put(strTerm, m_colorFactory.getColor4(strTerm));
		return hsTerm2Color;
	}

	/**
	 * @return each term (or space-joined phrase) of the user query -> its current boost, in query
	 *         order
	 */
	public LinkedHashMap<String, Float> getTermBoosts()
	{
		LinkedHashMap<String, Float> hsTerm2Boost = new LinkedHashMap<String, Float>();
		for (Query subQuery : BoostedQueriesExtractor.getBoostedSubQueries(m_luceneQuery4UserString))
			hsTerm2Boost.putIfAbsent(getTermString(subQuery), subQuery.getBoost());
		return hsTerm2Boost;
	}

	/**
	 * @return the terms (as getTermBoosts names them) that get a boost slider: those of the sub query
	 *         strings that are associated with a slider, all terms for a query without sub query
	 *         strings
	 */
	public HashSet<String> getSliderTerms()
	{
		// Without sub query strings, every term gets a slider.
		if (m_alUserSubQueryStrings.isEmpty())
			return new HashSet<String>(getTermBoosts().keySet());
		HashSet<String> hsSliderTerms = new HashSet<String>();
		for (IdentifiableQueryString subQueryString : m_alUserSubQueryStrings)
		{
			if (!subQueryString.isWithSlider())
				continue;
			try
			{
				// Each part is parsed alone, with the same fields and analyzer, so its terms are
				// named as in getTermBoosts.
				for (Query subQuery : BoostedQueriesExtractor.getBoostedSubQueries(parseUserQuery(subQueryString
						.getQueryString())))
					hsSliderTerms.add(getTermString(subQuery));
			}
			catch (ParseException e)
			{
				// it was parsed as part of the whole user query string before
				throw new GarviVikException(e);
			}
		}
		return hsSliderTerms;
	}

	/**
	 * @return the identified parts the user query string was joined from, empty if it was given as
	 *         a whole
	 */
	public List<IdentifiableQueryString> getUserSubQueryStrings()
	{
		return m_alUserSubQueryStrings;
	}

	public String getUserQueryString()
	{
		return m_strUserQueryString;
	}

	@Override
	public String toString()
	{
		return "GarviVikQuery[" + m_luceneQuery4All + "]";
	}

	protected void buildQuery4All()
	{
		// A single clause is used as its bare query, and its Occur is not kept in
		// m_luceneQuery4Context.
		if (m_llContextClauses == null)
			m_luceneQuery4Context = null;
		else if (m_llContextClauses.size() == 1)
			m_luceneQuery4Context = m_llContextClauses.getFirst().getQuery();
		else
		{
			BooleanQuery contextQuery = new BooleanQuery();
			for (BooleanClause contextClause : m_llContextClauses)
				contextQuery.add(contextClause);
			m_luceneQuery4Context = contextQuery;
		}

		// no wrapping query around a single part, so that the part's own id keeps identifying it
		// in the collected scores
		if (m_llContextClauses == null)
			m_luceneQuery4All = m_luceneQuery4UserString;
		else if (m_luceneQuery4UserString == null && m_llContextClauses.size() == 1)
			m_luceneQuery4All = m_luceneQuery4Context;
		else
		{
			BooleanQuery query4All = new BooleanQuery();
			if (m_luceneQuery4UserString != null)
				query4All.add(m_luceneQuery4UserString, BooleanClause.Occur.MUST);
			for (BooleanClause contextClause : m_llContextClauses)
				query4All.add(contextClause);
			m_luceneQuery4All = query4All;
		}
	}

	protected Query parseUserQuery(String strUserQueryString) throws ParseException
	{
		// Null and blank strings give no user query.
		if (strUserQueryString == null || strUserQueryString.trim().isEmpty())
			return null;

		// Unqualified terms are searched in every selected attribute, or in 'body' when none is
		// selected.
		String[] straFields = m_alInitialSelectedAtts.isEmpty() ? new String[] { DEFAULT_SEARCH_ATTRIBUTE }
				: m_alInitialSelectedAtts.toArray(new String[0]);
		Analyzer analyzer = LuceneIndexSet.getGarviVikAnalyzer();
		// Falls back to a new GarviVikAnalyzer when the index set has none.
		if (analyzer == null)
			analyzer = new GarviVikAnalyzer();

		GarviVikQueryParser queryParser = new GarviVikQueryParser(straFields, analyzer);
		// Allows terms such as "*ing", which have to scan every term of the field.
		queryParser.setAllowLeadingWildcard(true);
		Query query = queryParser.parse(strUserQueryString);

		// e.g. only stop words
		if (query == null || (query instanceof BooleanQuery && ((BooleanQuery) query).clauses().isEmpty()))
			return null;
		return query;
	}

	protected static void collectContextDocs(Query query, String strMarkerID, List<GarviVikDocument> lDocs)
	{
		// A marked part counts as a whole: once its document is taken, the part's own clauses are
		// not searched.
		if (query instanceof BooleanQueryWithMetaData)
		{
			BooleanQueryWithMetaData metaQuery = (BooleanQueryWithMetaData) query;
			Object doc = metaQuery.getFirstMetaDataValue(META_DOCUMENT);
			if (doc instanceof GarviVikDocument
					&& (strMarkerID == null || metaQuery.getMetaDataValues(META_MARKER_ID).contains(strMarkerID)))
			{
				lDocs.add((GarviVikDocument) doc);
				return;
			}
		}
		// Only boolean and filtered queries are descended into; documents inside other query types
		// are not found.
		if (query instanceof BooleanQuery)
			for (BooleanClause clause : ((BooleanQuery) query).getClauses())
				collectContextDocs(clause.getQuery(), strMarkerID, lDocs);
		else if (query instanceof FilteredQuery)
			collectContextDocs(((FilteredQuery) query).getQuery(), strMarkerID, lDocs);
	}

	/**
	 * The query part of one context document, null if it gives no query terms.
	 */
	protected static BooleanQueryWithMetaData document2Query(GarviVikDocument doc,
			AttributeConfig.AttributeQueryParameters parameters)
	{
		BooleanQueryWithMetaData docQuery = new BooleanQueryWithMetaData();

		// Without an attribute configuration, only the buzzword path below remains.
		AttributeConfig attributeConfig = LuceneIndexSet.m_attributeConfig;
		if (attributeConfig != null)
		{
			// Drops duplicate attribute names and keeps the configuration's order.
			LinkedHashSet<String> hsAttNames = new LinkedHashSet<String>();
			try
			{
				hsAttNames.addAll(attributeConfig.getIndexAttNames());
			}
			catch (Exception e)
			{
				// Logged quietly; with no attribute names, the buzzwords are used.
				Logger.getLogger(GarviVikQuery.class.getName()).log(Level.FINE, "no index attributes configured", e);
			}
			for (String strAttName : hsAttNames)
			{
				try
				{
					// Only attributes that have a query mode contribute.
					if (attributeConfig.getValue2QueryMode(strAttName) == null)
						continue;
					BooleanQuery attQuery = attributeConfig.getAttributeQuery(doc, strAttName,
							Collections.singleton(strAttName), parameters);
					// Empty attribute queries are dropped, so an empty document query still leads
					// to the buzzword fallback.
					if (!attQuery.clauses().isEmpty())
						docQuery.add(attQuery, BooleanClause.Occur.SHOULD);
				}
				catch (Exception e)
				{
					// A failing attribute does not stop the others.
					Logger.getLogger(GarviVikQuery.class.getName()).log(Level.FINE,
							"no query for attribute '" + strAttName + "'", e);
				}
			}
		}

		// without configured attribute queries: the buzzwords of the document's body
		if (docQuery.clauses().isEmpty() && doc.getDocId() != null && doc.getLuceneIndexSet() != null)
		{
			try
			{
				// At most CONTEXT_BUZZWORD_COUNT (13) buzzwords, which needs the document's id and
				// index set.
				LinkedHashMap<String, Float> hsBuzzwords = Buzzwords.getBuzzwordsWithTfIdf(doc.getDocId(),
						Collections.singleton(DEFAULT_SEARCH_ATTRIBUTE), CONTEXT_BUZZWORD_COUNT, false, doc
								.getLuceneIndexSet().getIndexPaths());
				for (String strBuzzword : hsBuzzwords.keySet())
				{
					TermQuery buzzwordQuery = new TermQuery(new Term(DEFAULT_SEARCH_ATTRIBUTE, strBuzzword));
					// All buzzwords get the same boost from the parameters; their tf-idf values
					// are not used.
					buzzwordQuery.setBoost(parameters.getBoost());
					docQuery.add(buzzwordQuery, BooleanClause.Occur.SHOULD);
				}
			}
			catch (Exception e)
			{
				// The document then gives no part and is skipped.
				Logger.getLogger(GarviVikQuery.class.getName()).log(Level.WARNING,
						"no buzzwords for context document '" + doc.getDocId() + "'", e);
			}
		}

		return docQuery.clauses().isEmpty() ? null : docQuery;
	}

	/**
	 * Joins the parts to one user query string: the part "mainUserQueryTerms" as a required group,
	 * the others as they are; blank parts are left out.
	 */
	protected static String joinSubQueryStrings(List<IdentifiableQueryString> lUserSubQueryStrings)
	{
		StringBuilder strbQuery = new StringBuilder();
		for (IdentifiableQueryString subQueryString : lUserSubQueryStrings)
		{
			String strSubQuery = subQueryString.getQueryString();
			if (strSubQuery == null || strSubQuery.trim().isEmpty())
				continue;
			// E.g. "apple pie" as "mainUserQueryTerms" plus "date:[1 TO 5]" gives "+(apple pie)
			// date:[1 TO 5]".
			if ("mainUserQueryTerms".equals(subQueryString.getStringID()))
				strSubQuery = "+(" + strSubQuery.trim() + ")";
			// Parts are trimmed and joined by single spaces, with no leading space.
			strbQuery.append(strbQuery.length() == 0 ? "" : " ").append(strSubQuery.trim());
		}
		return strbQuery.toString();
	}

	/**
	 * The distinct term texts of a query joined by single spaces, as the highlighter names phrases.
	 */
	protected static String getTermString(Query query)
	{
		LinkedHashSet<Term> hsTerms = new LinkedHashSet<Term>();
		query.extractTerms(hsTerms);
		// Term texts are distinct over fields: "body:apple title:apple" gives "apple", and the
		// phrase "big apple" gives "big apple".
		LinkedHashSet<String> hsTexts = new LinkedHashSet<String>();
		for (Term term : hsTerms)
			hsTexts.add(term.text());
		return String.join(" ", hsTexts);
	}

	/**
	 * Parses over several default attributes; attributes of a numeric or date type (attribute
	 * configuration) get numeric queries for single values and ranges.
	 */
	protected static class GarviVikQueryParser extends MultiFieldQueryParser
	{
		public GarviVikQueryParser(String[] straFields, Analyzer analyzer)
		{
			super(Version.LUCENE_4_9, straFields, analyzer);
		}

		@Override
		protected Query getFieldQuery(String strField, String strQueryText, boolean bQuoted) throws ParseException
		{
			// A single value becomes the inclusive range [value, value], so a numeric attribute
			// matches it. A term without an attribute is parsed as text.
			Query numericQuery = strField == null ? null : getNumericRangeQuery(strField, strQueryText,
					strQueryText, true, true);
			return numericQuery != null ? numericQuery : super.getFieldQuery(strField, strQueryText, bQuoted);
		}

		@Override
		protected Query getRangeQuery(String strField, String strPart1, String strPart2, boolean bStartInclusive,
				boolean bEndInclusive) throws ParseException
		{
			Query numericQuery = strField == null ? null : getNumericRangeQuery(strField, strPart1, strPart2,
					bStartInclusive, bEndInclusive);
			return numericQuery != null ? numericQuery : super.getRangeQuery(strField, strPart1, strPart2,
					bStartInclusive, bEndInclusive);
		}

		/**
		 * @return the numeric range query, null if the attribute is not numeric or a bound is no
		 *         number ('*' or null is an open bound)
		 */
		protected Query getNumericRangeQuery(String strField, String strPart1, String strPart2,
				boolean bStartInclusive, boolean bEndInclusive)
		{
			String strType;
			try
			{
				// Missing configuration or an unknown attribute throws, and the attribute is then
				// treated as text.
				strType = LuceneIndexSet.m_attributeConfig.getAttributeType(strField);
			}
			catch (Exception e)
			{
				return null;
			}
			if (strType == null)
				return null;
			// "*" or null is an open bound: "[5 TO *]" gives min 5 and no max.
			String strMin = strPart1 == null || strPart1.equals("*") ? null : strPart1.trim();
			String strMax = strPart2 == null || strPart2.equals("*") ? null : strPart2.trim();
			try
			{
				switch (strType)
				{
					// Time values are parsed as int and Date values as long, so a query must give
					// them in their stored numeric form.
					case AttributeConfig.AttributeTypes.Integer:
					case AttributeConfig.AttributeTypes.Time:
						return NumericRangeQuery.newIntRange(strField, strMin == null ? null : Integer.valueOf(strMin),
								strMax == null ? null : Integer.valueOf(strMax), bStartInclusive, bEndInclusive);
					case AttributeConfig.AttributeTypes.Long:
					case AttributeConfig.AttributeTypes.Date:
						return NumericRangeQuery.newLongRange(strField, strMin == null ? null : Long.valueOf(strMin),
								strMax == null ? null : Long.valueOf(strMax), bStartInclusive, bEndInclusive);
					case AttributeConfig.AttributeTypes.Float:
						return NumericRangeQuery.newFloatRange(strField, strMin == null ? null : Float.valueOf(strMin),
								strMax == null ? null : Float.valueOf(strMax), bStartInclusive, bEndInclusive);
					case AttributeConfig.AttributeTypes.Double:
						return NumericRangeQuery.newDoubleRange(strField, strMin == null ? null : Double.valueOf(strMin),
								strMax == null ? null : Double.valueOf(strMax), bStartInclusive, bEndInclusive);
					// Attributes of other types are parsed as text.
					default:
						return null;
				}
			}
			catch (NumberFormatException e)
			{
				// A bound that is not a number makes the parser fall back to a text query on the
				// attribute.
				return null;
			}
		}
	}
}
