/*
 * Instruments Lucene classes with javassist so that, during a search, each query in a query tree
 * records the score its scorer produced for each document, and then turns those scores into
 * per-term relevance values attached to each hit. weaveClasses must run on a class pool before
 * Lucene loads these classes. It adds id, score-map, enable-flag and norm members to Query, query
 * and doc-base fields to Scorer, searcher and weight fields to Collector, and result members to
 * ScoreDoc, then injects calls into searcher, collector, weight and scorer methods. When a search
 * ends, afterSearch re-scores each top hit, which runs afterScore from inside woven score()
 * methods and fills the per-query maps. getQueries2CalculatedScores then drains those maps into
 * the hit, and getSubTerms2SubScoreRelevance later folds the per-query scores into term strings.
 */
package org.garvivik.core.weaving;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.Weight;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Weaves the Lucene query, scorer, weight, collector and searcher classes with javassist, so that the scores of all
 * sub queries are collected during a search. These scores are used to explain the relevance of each query term for a
 * result document.
 */
public class TermRelevancesCollector
{

   /**
    * Static bodies that the setCalculatedScore and getAndRemoveCalculatedScore methods woven into
    * Query delegate to. The map argument is that Query instance's own m_hsDocNo2Score field, keyed
    * by global document number.
    */
   public static class QueryAdds
	{
	  /**
	   * Removing the entry means each stored score is handed out at most once; a document with no
	   * entry yields null.
	   */
	  public static Float getAndRemoveCalculatedScore(Integer docNo, HashMap<Integer, Float> m_hsDocNo2Score)
	   {
	     return m_hsDocNo2Score.remove(docNo);
	   }
	
	  /**
	   * A later score for the same document replaces the earlier one, so the last score() call
	   * made for a document is the value that remains.
	   */
	  public static void setCalculatedScore(Integer docNo, Float fScore, HashMap<Integer, Float> m_hsDocNo2Score)
	   {
	     m_hsDocNo2Score.put(docNo, fScore);
	   }
	}

	/**
	 * This callback is implicitly called after a TermRelevancesScorer.score() call.
	 * The current score and the query to which the scorer belongs will be saved,
	 * because we need the score calculated by the scorer to calculate the explanation.
	 */
	public static void afterScore(Scorer thisScorer, float fScore, Query	queryOfScorer, int iDocNo)
	{
		// m_docBase is set by the woven Weight.scorer to the segment's docBase, and docID() is
		// relative to the segment. For example, docBase 1000 and docID 5 give global number 1005,
		// the same numbering used by ScoreDoc.doc in afterSearch.
		int iDocNoGlobal = ((TermRelevancesScorer)thisScorer).getDocBase() + iDocNo;
		
		// Scores of zero or below are not stored. m_motherQuery stays null for scorers that were
		// not created through a woven Weight.scorer, and instanceof is false for null, so such
		// scorers record nothing.
		if (fScore > 0 && queryOfScorer instanceof TermRelevancesQuery)
		 {
			TermRelevancesQuery termRelQuery = (TermRelevancesQuery)queryOfScorer;
			
			if (!termRelQuery.isTermRelevancesEnabled())
				return;

			termRelQuery.setCalculatedScore(iDocNoGlobal, fScore);

			// a TermScorer additionally stores the score at the query of its weight
			if (thisScorer.getClass().getName().endsWith(".TermScorer"))
			 {
				// The scorer's m_motherQuery has already received the score above; here the query
				// of the scorer's weight receives the same value. The cast requires that query to
				// be woven as well.
				termRelQuery = (TermRelevancesQuery)thisScorer.getWeight().getQuery();
				termRelQuery.setCalculatedScore(iDocNoGlobal, fScore);
			 }
		 }
	
	}

	/**
	 * Injected after TopDocsCollector.topDocs(int,int) and after one IndexSearcher.search
	 * overload, receiving the searcher, the weight and the returned TopDocs. It re-runs scoring
	 * for each hit so that every woven scorer records its partial score, then stores those scores
	 * on the hit.
	 */
	public static void afterSearch(
		IndexSearcher searcher, 
		Weight weight, 
		TopDocs topDocs) throws IOException
	 {
		// The collector fields are null unless the woven IndexSearcher.search(List, Weight,
		// Collector) assigned them, so a collector used outside that path is ignored here.
		if( weight == null )
			return;

		Query query4Weight = weight.getQuery();
		if( !(query4Weight instanceof TermRelevancesQuery) )
		 throw new IllegalStateException(
				 "Query don't implements the TermRelevancesQuery interface, which is necessary for term relevance explanation.\n"+
				 "Propably the Lucene classes are not weaved. Invoke 'GarviVik.weaveClasses();' before the "+
				 "Lucene classes first used\n(i.e. loaded by the class loader). "+
				 "For details, look at org.garvivik.core.weaving."+TermRelevancesCollector.class.getSimpleName()+"\n"+query4Weight);
		// A root query with relevances disabled turns the whole step off, even when some sub
		// queries are enabled.
		if( !((TermRelevancesQuery)query4Weight).isTermRelevancesEnabled() )
			return;
		
		// Enabling from the root down means a caller only has to enable the top query, as main
		// does, before sub query scores get recorded.
		setTermRelevanceExplanations(query4Weight, true);
		
    IndexReader indexReader = searcher.getIndexReader();

    // order documents ascending by document number
    SortedSet<ScoreDoc> ascendingTopDocs = new TreeSet<ScoreDoc>(new Comparator<ScoreDoc>() 
    {
			public int compare(ScoreDoc o1, ScoreDoc o2) 
			{
        // Only the document number is compared, so two ScoreDocs with the same doc collapse into a
        // single entry of the TreeSet.
        return new Integer(o1.doc).compareTo(o2.doc);
			}
    });
 		// Copying into the sorted set makes the loop below visit the hits in ascending document
 		// order instead of score order.
 		for( ScoreDoc topDoc : topDocs.scoreDocs )
      ascendingTopDocs.add(topDoc);
  	for( ScoreDoc scoreDoc : ascendingTopDocs )
  	 {
	    // Maps the global document number to its segment. With leaves at docBase 0 and 500,
	    // document 730 falls in leaf 1 and becomes 230 inside that segment.
	    List<AtomicReaderContext> leafContexts = indexReader.leaves();
	    //get the index of the leaf/segment containing the doc
	    int leafIndex = ReaderUtil.subIndex(scoreDoc.doc, leafContexts);
	    //get corresponding leaf/segment context
	    AtomicReaderContext ctx = leafContexts.get(leafIndex);
	    //doc number relative to the segment
	    int deBasedDoc = scoreDoc.doc - ctx.docBase;
	
		    AtomicReader rdr = ctx.reader();
	    	// A fresh scorer is built for each hit, restricted to the segment's live documents.
	    	// The woven Weight.scorer gives it m_motherQuery and m_docBase, so afterScore can turn
	    	// 230 back into 730.
	    	Scorer scorer = weight.scorer(ctx, rdr.getLiveDocs()); // (context, acceptDocs)
	    	// score() is only called if advance did not run off the end. The woven score() methods
	    	// that run during this call store their results in the per-query maps through
	    	// afterScore.
	    	if( scorer != null && scorer.advance(deBasedDoc) != Scorer.NO_MORE_DOCS ) 
	    		scorer.score();
	    
    	// The cast works only because weaveScoreDocClass made ScoreDoc implement
    	// TermRelevancesScoreDoc. The root query's entry for this document is then overwritten
    	// with the final search score from the result.
    	TermRelevancesScoreDoc relevancesScoreDoc = (TermRelevancesScoreDoc)scoreDoc;
    	((TermRelevancesQuery)query4Weight).setCalculatedScore(scoreDoc.doc, scoreDoc.score);
  
      // The per-query entries for this document are removed from their maps while being copied
      // into the hit, keyed by query id.
      HashMap<String, Float> queries2LastCalculatedScores = getQueries2CalculatedScores(query4Weight, scoreDoc.doc);
      relevancesScoreDoc.setQueryScores(queries2LastCalculatedScores);
      relevancesScoreDoc.setRootQuery(query4Weight);
  	 }
  	
  	// Empties the maps of every reachable query, which drops entries that the scorers recorded for
  	// documents that were not read back above.
  	clearCollectedData(query4Weight);
 }

	/**
	 * Sets the enable flag on the query and, recursively, on its sub queries. A null query is a
	 * no-op, and an unwoven query throws IllegalStateException.
	 */
	public static void setTermRelevanceExplanations(Query query, boolean bEnableTermRelevances)
	{
		if( query == null )
		return;  

		if( !(query instanceof TermRelevancesQuery) )
		 throw new IllegalStateException(
				 "Query don't implements the TermRelevancesQuery interface, which is necessary for term relevance explanation:\n"+query+"\n"+
				 "Propably the Lucene classes are not weaved. Invoke 'GarviVik.weaveClasses();' before the "+
				 "Lucene classes are first used\n(i.e. loaded by the class loader). "+
				 "For details, look at org.garvivik.core.weaving."+TermRelevancesCollector.class.getSimpleName()+"\n"+query);

		// Only the clauses of a BooleanQuery and the inner query of a FilteredQuery are descended
		// into; children of other composite query types are not reached. Children are set before
		// the parent.
		if(query instanceof BooleanQuery)
	   {
			BooleanQuery bquery = (BooleanQuery)query;
			for( BooleanClause booleanClause : bquery.getClauses() )
				setTermRelevanceExplanations(booleanClause.getQuery(), bEnableTermRelevances);
	   }

		if(query instanceof FilteredQuery)
		{
			setTermRelevanceExplanations(((FilteredQuery)query).getQuery(), bEnableTermRelevances);
		}

		((TermRelevancesQuery)query).enableTermRelevances(bEnableTermRelevances);
	}
			
	/**
	 * Walks the same BooleanQuery and FilteredQuery structure as setTermRelevanceExplanations and
	 * clears each query's document-to-score map.
	 */
	public static void clearCollectedData(Query query)
	{
		if( query == null )
			return;
 
		if( !(query instanceof TermRelevancesQuery) )
		 throw new IllegalStateException(
				 "Query don't implements the TermRelevancesQuery interface, which is necessary for term relevance explanation:\n"+query+"\n"+
				 "Propably the Lucene classes are not weaved. Invoke 'GarviVik.weaveClasses();' before the "+
				 "Lucene classes are first used\n(i.e. loaded by the class loader). "+
				 "For details, look at org.garvivik.core.weaving."+TermRelevancesCollector.class.getSimpleName()+"\n"+query);
		
		if(query instanceof BooleanQuery)
	   {
			BooleanQuery bquery = (BooleanQuery)query;
			for( BooleanClause booleanClause : bquery.getClauses() )
				clearCollectedData(booleanClause.getQuery());
	   }
		
		if(query instanceof FilteredQuery)
		{
			clearCollectedData(((FilteredQuery)query).getQuery());
		}
		
		((TermRelevancesQuery)query).clearCollectedData();
	}
	
	/**
	 * Linear search over the constructors declared in the class itself, matching a JVM descriptor
	 * such as "(I)V". Returns null when nothing matches.
	 */
	static CtConstructor getDeclaredConstructor(CtClass constructorClass, String strConstructorSignature)
	{
		for (CtConstructor declaredConstructor: constructorClass.getDeclaredConstructors())
		{
			if (declaredConstructor.getSignature().equals(strConstructorSignature))
			{
				return declaredConstructor;
			}
		}
		return null;
	}
	
	/**
	 * Matches both the name and the JVM descriptor, because overloads share a name. Inherited
	 * methods are not searched, and null is returned when there is no match.
	 */
	static CtMethod getDeclaredMethod(CtClass methodClass, String strMethodName, String strMethodSignature)
	{
		for (CtMethod declaredMethod: methodClass.getDeclaredMethods())
		{
			if (declaredMethod.getName().equals(strMethodName) && declaredMethod.getSignature().equals(strMethodSignature))
			{
				return declaredMethod;
			}
		}
		return null;
	}
	
	/**
	 * Builds a map from query id to that query's score for one document, covering the query and,
	 * recursively, its BooleanQuery clauses or FilteredQuery inner query. Each read removes the
	 * document's entry from the query's map.
	 */
	static HashMap<String, Float> getQueries2CalculatedScores( 
			Query query, 
			int iLastDocNo4Verification)
	{
		if( !(query instanceof TermRelevancesQuery) )
			throw new IllegalStateException(
					"Query don't implements the TermRelevancesQuery interface, which is necessary for term relevance explanation.\n"+
					"Propably the Lucene classes are not weaved. Invoke 'GarviVik.weaveClasses();' before the "+
					"Lucene classes are first used\n(i.e. loaded by the class loader). "+
					"For details, look at org.garvivik.core.weaving."+TermRelevancesCollector.class.getSimpleName()+"\n"+query);

		TermRelevancesQuery termRelevancesQuery = (TermRelevancesQuery)query;
		HashMap<String, Float> hsQuery2Score = new HashMap<String, Float>();
		// A document number of -1 returns an empty map without reading or recursing.
		if(iLastDocNo4Verification == -1)
			return hsQuery2Score;

		Float fScore4doc = termRelevancesQuery.getAndRemoveCalculatedScore(iLastDocNo4Verification);
		// A query that recorded nothing for the document, because it did not match or scored zero,
		// is reported as 0.
		if( fScore4doc == null )
			fScore4doc = 0f;
		if(fScore4doc < 0)
		 throw new IllegalStateException("score must be >= 0. Query: "+query);
		
		//remove the query normalization and the boost from the score
		float fScoreWithoutNormsAndBoost = 0;
		// Undoes the stored norm and the boost. For example, a score of 0.6 with norm 0.5 and
		// boost 2 gives 0.6 / 0.5 / 2 = 0.6. A missing norm divides by 1, and a zero score is left
		// at 0 without dividing.
		if(fScore4doc != 0)
			fScoreWithoutNormsAndBoost = fScore4doc / (termRelevancesQuery.getNormalizationValue() != null ? termRelevancesQuery.getNormalizationValue() : 1f) / query.getBoost();

    // Ids are per-instance UUIDs, but the woven rewrite copies the id, so a rewritten query
    // reports under its original's id.
    hsQuery2Score.put(termRelevancesQuery.getId(), fScoreWithoutNormsAndBoost);
    
		if(query instanceof BooleanQuery)
	   {
			BooleanQuery bquery = (BooleanQuery)query;
			for( BooleanClause booleanClause : bquery.getClauses() )
			 {
				HashMap<String, Float> subScores = getQueries2CalculatedScores(booleanClause.getQuery(), iLastDocNo4Verification);
        // putAll lets a later clause's entry replace an earlier one with the same id.
        hsQuery2Score.putAll(subScores);
			 }
		 }
		else if(query instanceof FilteredQuery)
      {
			HashMap<String, Float> subScores = getQueries2CalculatedScores(((FilteredQuery)query).getQuery(), iLastDocNo4Verification);
      hsQuery2Score.putAll(subScores);
      }
		
		return hsQuery2Score;
	}
	    
  /**
   * Turns the per-query scores stored on a hit into a map from term text to summed score, keeping
   * first-seen order. Leaf queries contribute their joined term texts, BooleanQuery sums its
   * clauses' results, and FilteredQuery passes through to its inner query.
   */
  static LinkedHashMap<String, Float> getSubTerms2SubScoreRelevance(Query query4ResultExplanation, TermRelevancesScoreDoc termRelevancesScoreDoc)
  {
    LinkedHashMap<String, Float> hsTermValues2ScoreRelevance  = new LinkedHashMap<String, Float>();
    if(query4ResultExplanation == null)
     return hsTermValues2ScoreRelevance;
    
    // This cast happens before any type test, so every query reached here must be woven.
    TermRelevancesQuery query4ResultExplanationCasted = (TermRelevancesQuery)query4ResultExplanation;

    LinkedList<LinkedHashMap<String, Float>> llSubTerm2ScoreHashes = new LinkedList<LinkedHashMap<String, Float>>();

		if(query4ResultExplanation instanceof FilteredQuery)
	   {
			Query queryWithoutFilter = ((FilteredQuery)query4ResultExplanation).getQuery();
      return getSubTerms2SubScoreRelevance(queryWithoutFilter, termRelevancesScoreDoc);
	   }

		// Clauses whose id has no entry in the hit's score map are skipped, together with their
		// subtree.
		if(query4ResultExplanation instanceof BooleanQuery)
	   {
			Double dSubScorerSum = 0d;
			for( BooleanClause subClause : ((BooleanQuery)query4ResultExplanation).getClauses() )
			 {
				Query subQuery = subClause.getQuery();
        TermRelevancesQuery subQueryCasted = (TermRelevancesQuery)subQuery;
			  Float fSubScore = termRelevancesScoreDoc.getQueryScores().get(subQueryCasted.getId());
			  if(fSubScore != null)
			   {
			    dSubScorerSum += fSubScore;
	        LinkedHashMap<String, Float> hsSubTerm2Score = getSubTerms2SubScoreRelevance(subQuery, termRelevancesScoreDoc);
	        llSubTerm2ScoreHashes.add(hsSubTerm2Score);
			   }
			 }
			
			//sum up the relevances of equal sub terms
			for( LinkedHashMap<String, Float> hsSubTerm2Score : llSubTerm2ScoreHashes )
				for( Map.Entry<String, Float> subTerm2Score : hsSubTerm2Score.entrySet() )
				 {
					// Equal term strings from different clauses are added up. If one clause gives
					// "foo" 0.4 and another gives "foo" 0.3, the result holds "foo" 0.7 at the
					// position where "foo" first appeared.
					String strSubTerm = subTerm2Score.getKey();
					float fSubTermRelevance = subTerm2Score.getValue();
					Float fSubQueryScoreRelevance_old = hsTermValues2ScoreRelevance.get(strSubTerm);
					if( fSubQueryScoreRelevance_old != null )
						fSubTermRelevance += fSubQueryScoreRelevance_old;
					hsTermValues2ScoreRelevance.put( strSubTerm, fSubTermRelevance ); 
				}
			
			return hsTermValues2ScoreRelevance;
		 }
		
    //build the term string of the leaf query out of its extracted terms
    LinkedHashSet<Term> hsSubQueryTerms = new LinkedHashSet<Term>();
    // Anything other than FilteredQuery or BooleanQuery is treated as a leaf, and its terms are
    // gathered in extraction order.
    query4ResultExplanation.extractTerms(hsSubQueryTerms);
    //reduce duplicate terms
    StringBuilder strbConcatenatedTerms = new StringBuilder();
    HashSet<String> hsSubQueryTermTexts = new HashSet<String>();
    // Deduplication uses only the text, so title:foo and body:foo both become "foo", and the field
    // is lost.
    for( Term queryTerm : hsSubQueryTerms )
      if( hsSubQueryTermTexts.add(queryTerm.text()) )
      	strbConcatenatedTerms.append(' ').append(queryTerm.text());
    // Each text was appended with a leading space; removing the first character yields "a b c". A
    // query with no terms yields the empty string.
    if(strbConcatenatedTerms.length() >= 1) 
    	strbConcatenatedTerms.deleteCharAt(0);
    String strConcatenatedTerms = strbConcatenatedTerms.toString();

		// The leaf's score is looked up by its id in the map that afterSearch stored on the hit.
		float fQueryScore = termRelevancesScoreDoc.getQueryScores().get(query4ResultExplanationCasted.getId());
		LinkedHashMap<String, Float> hsQueryTerm2Score = new LinkedHashMap<String, Float>();
		hsQueryTerm2Score.put(strConcatenatedTerms, fQueryScore);
		return hsQueryTerm2Score;
  }

  /**
   * Entry point used by the getSubTerms2SubScoreRelevance method woven into ScoreDoc, starting at
   * the root query recorded by afterSearch.
   */
  public static LinkedHashMap<String, Float> getSubTerms2SubScoreRelevance(TermRelevancesScoreDoc termRelevancesScoreDoc)
  {
    return getSubTerms2SubScoreRelevance(termRelevancesScoreDoc.getRootQuery(), termRelevancesScoreDoc);
  }



	/**
	 * Small manual run: it opens the index directory named by the first argument or by a fixed
	 * default, and parses a query with an empty default field. It only works if the Lucene classes
	 * were woven before they were loaded.
	 */
	public static void main(String[] args) throws Exception 
	{
    IndexReader reader = DirectoryReader.open(FSDirectory.open(
    		new File(args.length > 0 ? args[0] : "/home/exampleuser/projects/garvivik/resource/luceneIndex"),
    		null));
    IndexSearcher searcher = new IndexSearcher(reader);
    QueryParser queryParser = new QueryParser(
    		Version.LUCENE_4_9,
    		"",
    		new StandardAnalyzer(Version.LUCENE_4_9));
    // Only the root is enabled here; afterSearch enables the rest of the tree when the search
    // finishes.
    Query query = queryParser.parse("garvivikCategory:files -isPostProcessed:true");
    ((TermRelevancesQuery)query).enableTermRelevances(true);
    
    // The search runs the woven hooks, so the relevance data is collected as a side effect. Only
    // the hit count is printed.
    TopDocs topDocs = searcher.search(query, 3);
    System.out.println(topDocs.totalHits);
	}

	/**
	 * Prints the JVM descriptors of every declared method with the given name, which is the format
	 * getDeclaredMethod expects.
	 */
	protected static void printDeclaredMethodSignatures(CtClass methodClass, String strMethodName)
	{
		System.out.println("############# declared method signatures for '"+strMethodName+"' inside "+methodClass.getName());
		for( CtMethod declaredMethod : methodClass.getDeclaredMethods() )
		{
			if (declaredMethod.getName().equals(strMethodName))
			{
				System.out.println("current signature: "+declaredMethod.getSignature());
			}
		}

		System.out.println("##################################################################");
	}
	

	/**
	 * Modifies the Lucene classes in the pool and returns the modified CtClass objects. Steps that
	 * fail inside the weave helpers are logged, and those helpers add null to the list instead.
	 * The order matters: javassist compiles each injected source string against the current state
	 * of the classes, so fields and methods must exist before the code that uses them is inserted.
	 */
	public static List<CtClass> weaveClasses(ClassPool classPool) throws NotFoundException, CannotCompileException
	{
		if (classPool == null)
			classPool = ClassPool.getDefault();

		LinkedList<CtClass> llWeavedClasses = new LinkedList<CtClass>();
		
		CtClass queryClass = classPool.get("org.apache.lucene.search.Query");
		// A frozen CtClass has already been turned into bytecode and can no longer be changed, so
		// a repeated call returns an empty list.
		if (queryClass.isFrozen())
		 {
			Logger.getLogger(TermRelevancesCollector.class.getName()).fine(
					"Lucene classes already weaved by javassist. Will skip second weaving.");
			return llWeavedClasses;
		 }
		
		///////////////////////// base query weaving /////////////////
		CtClass termRelevancesInterface = classPool.get("org.garvivik.core.weaving.TermRelevancesQuery");
		queryClass.addInterface(termRelevancesInterface);
		
		// The initializer expression runs for every new Query, so each instance gets its own map
		// of document number to score.
		queryClass.addField(new CtField(classPool.get("java.util.HashMap"), "m_hsDocNo2Score", queryClass), "new java.util.HashMap()");

		// The injected bodies pass the instance's own map to the static QueryAdds helpers.
		queryClass.addMethod(CtNewMethod.make("public void setCalculatedScore(Integer docNo, Float fScore){org.garvivik.core.weaving."+
				TermRelevancesCollector.class.getSimpleName()+".QueryAdds.setCalculatedScore(docNo, fScore, m_hsDocNo2Score );}", queryClass));

    queryClass.addMethod(CtNewMethod.make("public Float getAndRemoveCalculatedScore(Integer docNo) {return org.garvivik.core.weaving."+
				TermRelevancesCollector.class.getSimpleName()+".QueryAdds.getAndRemoveCalculatedScore(docNo, m_hsDocNo2Score );}", queryClass));

    // Each Query instance gets a random id. Score maps on hits are keyed by this id.
    queryClass.addField(new CtField(classPool.get("java.lang.String"), "m_strId", queryClass), "java.util.UUID.randomUUID().toString()");
		queryClass.addMethod(CtNewMethod.make("public String getId(){return m_strId;}", queryClass));
		queryClass.addMethod(CtNewMethod.make("public void setId(String id){this.m_strId = id;}", queryClass));

		//activate/deactivate the collecting of term relevance explanations
		queryClass.addField(new CtField(classPool.get("boolean"), "m_bEnableTermRelevances", queryClass), "false");
		queryClass.addMethod(CtNewMethod.make("public void enableTermRelevances(boolean bEnable){m_bEnableTermRelevances = bEnable;}", queryClass));
		queryClass.addMethod(CtNewMethod.make("public boolean isTermRelevancesEnabled(){return m_bEnableTermRelevances;}", queryClass));

		// Clears only the document-to-score map; the id, the enable flag and the norm are kept.
		queryClass.addMethod(CtNewMethod.make("public void clearCollectedData(){m_hsDocNo2Score.clear();}", queryClass));

    /* the normalization value saved in Weight processing. It is needed to calculate the corrected query score
     * for the term relevance explanations. */
    queryClass.addField(new CtField(classPool.get("java.lang.Float"), "m_fQueryNorm", queryClass), "null");
    // Filled by the woven Weight.normalize and read as a divisor in getQueries2CalculatedScores.
    queryClass.addMethod(CtNewMethod.make("public void setNormalizationValue(java.lang.Float fQueryNorm){m_fQueryNorm = fQueryNorm;}", queryClass));
    queryClass.addMethod(CtNewMethod.make("public java.lang.Float getNormalizationValue(){return m_fQueryNorm;}", queryClass));

    // Runs only after m_strId exists, because the rewrite hook copies that field.
    weaveQueryClass(queryClass);
    llWeavedClasses.add(queryClass);
    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.search.BooleanQuery")));

		llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.queries.BoostingQuery")));

    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.queries.CommonTermsQuery")));

    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.search.ConstantScoreQuery")));

    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.search.DisjunctionMaxQuery")));

		llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.queries.CustomScoreQuery")));

    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.search.FilteredQuery")));

    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.queries.function.FunctionQuery")));

    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.sandbox.queries.FuzzyLikeThisQuery")));

    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.queries.mlt.MoreLikeThisQuery")));

    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.search.MultiTermQuery")));

    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.search.PhraseQuery")));

    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.search.NGramPhraseQuery")));

    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.search.spans.FieldMaskingSpanQuery")));

		llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.search.spans.SpanMultiTermQueryWrapper")));

    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.search.spans.SpanNearQuery")));

    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.search.spans.SpanNotQuery")));

    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.search.spans.SpanOrQuery")));

    llWeavedClasses.add(weaveQueryClass(classPool.get("org.apache.lucene.search.spans.SpanPositionCheckQuery")));

		////////////////////////////////// base scorer weaving //////////////////////////////////////////////////////

		CtClass motherOfScorers = classPool.get("org.apache.lucene.search.Scorer");
		//this is the interface which contains the score related data and methods
		CtClass termRelevancesScorer = classPool.get("org.garvivik.core.weaving.TermRelevancesScorer");
		// Subclasses inherit these members, so the score() hooks in weaveScorerClass can refer to
		// m_motherQuery directly.
		motherOfScorers.addInterface(termRelevancesScorer);
		//needed to get the corresponding query
		motherOfScorers.addField(new CtField(queryClass, "m_motherQuery", motherOfScorers));
		motherOfScorers.addMethod(CtNewMethod.make("public org.apache.lucene.search.Query getQuery(){return m_motherQuery;}", motherOfScorers));

		//used to calculate the global document numbers
		motherOfScorers.addField(new CtField(classPool.get("int"), "m_docBase", motherOfScorers), "0");
		// m_docBase starts at 0 and is set per segment by the woven Weight.scorer.
		motherOfScorers.addMethod(CtNewMethod.make("public int getDocBase(){return m_docBase;}", motherOfScorers));

		///////////////////////// score doc weaving ////////////////////////////
		CtClass scoreDocClass = weaveScoreDocClass(classPool, "org.apache.lucene.search.ScoreDoc");
		llWeavedClasses.add(scoreDocClass);


		////////////////////////////////// collector basic weaving //////////////////////////////////////////////////////

		CtClass motherOfCollectors = classPool.get("org.apache.lucene.search.Collector");
		CtClass searcherClass = classPool.get("org.apache.lucene.search.IndexSearcher");
		// Both collector fields stay null until the woven IndexSearcher.search assigns them;
		// afterSearch returns early on a null weight.
		motherOfCollectors.addField(new CtField(searcherClass, "m_motherSearcher", motherOfCollectors), "null");

		CtClass weightClass = classPool.get("org.apache.lucene.search.Weight");
		motherOfCollectors.addField(new CtField(weightClass, "m_motherWeight", motherOfCollectors), "null");

		llWeavedClasses.add(motherOfCollectors);

		///////////////////////////////// searcher weaving //////////////////////////////////////////////////
		CtClass observedCollector = classPool.get("org.apache.lucene.search.TopDocsCollector");
		// $_ is the TopDocs being returned, and the collector's own fields supply the searcher and
		// the weight.
		CtMethod declaredMethod = getDeclaredMethod(observedCollector, "topDocs", "(II)Lorg/apache/lucene/search/TopDocs;");
		declaredMethod.insertAfter("{org.garvivik.core.weaving."+TermRelevancesCollector.class.getSimpleName()+
				".afterSearch(m_motherSearcher, m_motherWeight, $_);}");
		llWeavedClasses.add(observedCollector);

		// Hooks a second path where afterSearch is reached directly from the searcher.
		CtClass weavedSearcherClass = weaveIndexSearcherClass(classPool, "org.apache.lucene.search.IndexSearcher");

		//hand the searcher and the weight over to the collector
		declaredMethod = getDeclaredMethod(weavedSearcherClass, "search", "(Ljava/util/List;Lorg/apache/lucene/search/Weight;Lorg/apache/lucene/search/Collector;)V"); 
		// Runs before the search loop: $3 is the collector, $0 the searcher and $2 the weight, so
		// topDocs later knows both.
		declaredMethod.insertBefore("{$3.m_motherSearcher=$0; $3.m_motherWeight=$2;}");

		llWeavedClasses.add(weavedSearcherClass);

		////////////////////////////// scorers weaving /////////////////////////////////////

		llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.Scorer"));

		// Each query type needs its weight woven so that its scorers get m_motherQuery and
		// m_docBase and its norm is saved.
		llWeavedClasses.add(weaveWeightClass(classPool, "org.apache.lucene.search.BooleanQuery$BooleanWeight"));
		llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.BooleanScorer"));

		llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.DisjunctionScorer"));

		llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.ConjunctionScorer"));

		llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.ConstantScoreQuery$ConstantScorer"));

		llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.queries.function.FunctionQuery$AllScorer"));

		llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.ScoreCachingWrappingScorer"));

    llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.MatchAllDocsQuery$MatchAllScorer"));

    llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.MinShouldMatchSumScorer"));

    llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.ReqExclScorer"));

    llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.ReqOptSumScorer"));

    llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.spans.SpanScorer"));

    llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.payloads.PayloadNearQuery$PayloadNearSpanScorer"));

    llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.payloads.PayloadTermQuery$PayloadTermWeight$PayloadTermSpanScorer"));

    llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.queries.function.ValueSourceScorer"));

    ////////////////////////// BooleanTopLevelScorers
    llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.BooleanTopLevelScorers$BoostedScorer"));
    
    llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.BooleanTopLevelScorers$CoordinatingConjunctionScorer"));
   
    llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.BooleanTopLevelScorers$ReqMultiOptScorer"));
    
    llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.BooleanTopLevelScorers$ReqSingleOptScorer"));
    
    ////////////////////////// PhraseQuery
    llWeavedClasses.add(weaveWeightClass(classPool, "org.apache.lucene.search.PhraseQuery$PhraseWeight"));

    llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.ExactPhraseScorer"));
    
    llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.SloppyPhraseScorer"));
    
    ////////////////////////// TermQuery
    llWeavedClasses.add(weaveWeightClass(classPool, "org.apache.lucene.search.TermQuery$TermWeight"));
    
    // TermScorer also has the extra branch in afterScore that stores the score under the weight's
    // query.
    llWeavedClasses.add(weaveScorerClass(classPool, "org.apache.lucene.search.TermScorer"));

		// Entries can be null where a weave helper caught and logged an exception.
		return llWeavedClasses;
	}

	/**
	 * Adds an afterSearch call after the sorted search overload, passing the searcher, the weight
	 * argument and the returned TopFieldDocs. Any exception is logged, and null is returned.
	 */
	static CtClass weaveIndexSearcherClass(ClassPool classPool, String strSearcherClassname) throws NotFoundException, CannotCompileException
	{
		try
		{
			CtClass observedSearcher = classPool.get(strSearcherClassname);
			CtMethod declaredMethod = getDeclaredMethod(observedSearcher, "search", "(Lorg/apache/lucene/search/Weight;Lorg/apache/lucene/search/FieldDoc;ILorg/apache/lucene/search/Sort;ZZZ)Lorg/apache/lucene/search/TopFieldDocs;");
			declaredMethod.insertAfter(
					"{org.garvivik.core.weaving."+TermRelevancesCollector.class.getSimpleName()+".afterSearch($0, $1, $_);}");

			return observedSearcher;
		}
		catch (Exception e)
		{
			Logger.getLogger(TermRelevancesCollector.class.getName()).log(Level.SEVERE, "weaving " + strSearcherClassname, e);
		}
		return null;
	}
	
	/**
	 * If the class itself declares rewrite(IndexReader), the query returned by it is given this
	 * query's id. Classes without their own rewrite are returned unchanged.
	 */
	static CtClass weaveQueryClass(CtClass observedQuery)
	{
		try
		{
			//the rewritten query keeps the id of the original query
			CtMethod rewriteMethod = getDeclaredMethod(observedQuery, "rewrite", "(Lorg/apache/lucene/index/IndexReader;)Lorg/apache/lucene/search/Query;");
      if (rewriteMethod != null)
        rewriteMethod.insertAfter("{$_.m_strId = $0.m_strId;}");

			return observedQuery;
		}
		catch (Exception e)
		{
			Logger.getLogger(TermRelevancesCollector.class.getName()).log(Level.SEVERE, "weaving " + observedQuery.getName(), e);
		}
		return null;
	}

	/**
	 * Adds the per-query score map, the root query and their accessors to ScoreDoc, and makes it
	 * implement TermRelevancesScoreDoc. Unlike the other weave helpers, failures propagate to the
	 * caller.
	 */
	static CtClass weaveScoreDocClass(ClassPool classPool, String strScoreDocClassname) throws NotFoundException, CannotCompileException
	{
		CtClass scoreDocClass = classPool.get(strScoreDocClassname);
		CtClass fieldTypeClass = classPool.get("java.util.HashMap");
		CtField queryScoreField = new CtField(fieldTypeClass, "m_hsQuery2Score", scoreDocClass);
		scoreDocClass.addField(queryScoreField, "new java.util.HashMap()");
    scoreDocClass.addField(new CtField(classPool.get("org.apache.lucene.search.Query"), "m_rootQuery", scoreDocClass));

    CtClass termRelevancesScoreDocInterface = classPool.get("org.garvivik.core.weaving.TermRelevancesScoreDoc");
    scoreDocClass.addInterface(termRelevancesScoreDocInterface);
    // A null argument is ignored, so the existing map, or the empty map created at construction,
    // is kept.
    scoreDocClass.addMethod(CtNewMethod.make("public void setQueryScores(java.util.HashMap hsQuery2Score){if(hsQuery2Score==null)return;"+
                                             "else m_hsQuery2Score = hsQuery2Score;}", scoreDocClass));
    scoreDocClass.addMethod(CtNewMethod.make("public java.util.HashMap getQueryScores(){return m_hsQuery2Score;}", scoreDocClass));
    scoreDocClass.addMethod(CtNewMethod.make("public void setRootQuery(org.apache.lucene.search.Query rootQuery){m_rootQuery = rootQuery;}", scoreDocClass));
    scoreDocClass.addMethod(CtNewMethod.make("public org.apache.lucene.search.Query getRootQuery(){ return m_rootQuery;}", scoreDocClass));
    // $0 is the ScoreDoc itself, handed to the static overload that starts at the stored root
    // query.
    scoreDocClass.addMethod(CtNewMethod.make("public java.util.LinkedHashMap getSubTerms2SubScoreRelevance(){return "+
                                             "org.garvivik.core.weaving."+TermRelevancesCollector.class.getSimpleName()+
                                             ".getSubTerms2SubScoreRelevance($0);}", scoreDocClass));
		scoreDocClass.addMethod(CtNewMethod.make("public int getDocNumber() { return doc; }", scoreDocClass));
    
    scoreDocClass.addMethod(CtNewMethod.make("public float getRootQueryScore() { return score; }", scoreDocClass));

		return scoreDocClass;
	}

	/**
	 * Inserts an afterScore call after the class's own score() method, passing this, the returned
	 * score, the inherited m_motherQuery and docID(). The base Scorer only gets its fields from
	 * weaveClasses and is returned without a hook. A class that does not declare score() itself is
	 * returned without a hook.
	 */
	static CtClass weaveScorerClass(ClassPool classPool, String strScorerClassname)
	{
		try
		{
			CtClass observedScorer = classPool.get(strScorerClassname);

			if (!strScorerClassname.equals("org.apache.lucene.search.Scorer"))
			 {
	   		CtMethod scoreMethod = getDeclaredMethod(observedScorer, "score", "()F");
	   		if (scoreMethod != null)
	   			scoreMethod.insertAfter(
	   					"{org.garvivik.core.weaving."+TermRelevancesCollector.class.getSimpleName()+
	   					".afterScore($0, $_, m_motherQuery, docID());}");
			 }

			return observedScorer;
		}
		catch (Exception e)
		{
			Logger.getLogger(TermRelevancesCollector.class.getName()).log(Level.SEVERE, "weaving " + strScorerClassname, e);
		}
		return null;
	}

	/**
	 * Hooks scorer(context, acceptDocs) and normalize(norm, boost) of one Weight class. If either
	 * method is not declared there, the resulting exception is caught, logged as severe, and null
	 * is returned.
	 */
	static CtClass weaveWeightClass(ClassPool classPool, String strWeightClassname) throws NotFoundException, CannotCompileException
	{
		CtClass observedWeight;
		try
		{
			observedWeight = classPool.get(strWeightClassname);
			//hand the query and the doc base of the segment over to the created scorer
			CtMethod declaredMethod = getDeclaredMethod(observedWeight, "scorer", "(Lorg/apache/lucene/index/AtomicReaderContext;Lorg/apache/lucene/util/Bits;)Lorg/apache/lucene/search/Scorer;");
			// A null scorer, meaning no matches in this segment, is left alone. Otherwise it
			// receives the weight's query and the segment's docBase.
			declaredMethod.insertAfter("{if($_ != null){ $_.m_motherQuery = $0.getQuery();$_.m_docBase = $1.docBase;}}");

			//save the normalization value at the query
			CtMethod normalizeMethod = getDeclaredMethod(observedWeight, "normalize", "(FF)V");
			// Stores the product of the two arguments before normalization runs. For example, 0.5
			// and 1 store 0.5, which later divides the recorded score.
			normalizeMethod.insertBefore("{$0.getQuery().setNormalizationValue(java.lang.Float.valueOf($1*$2));}");
		
			return observedWeight;
		}
		catch (Exception e)
		{
			Logger.getLogger(TermRelevancesCollector.class.getName()).log(Level.SEVERE, "weaving " + strWeightClassname, e);
		}
		return null;
	}
}
