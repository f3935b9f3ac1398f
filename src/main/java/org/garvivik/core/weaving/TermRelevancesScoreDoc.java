/*
 * Declares accessors for per-document score data: a string-keyed score map, the root query and its
 * score, the document number, and an ordered map of sub-term scores.
 */
package org.garvivik.core.weaving;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.lucene.search.Query;

public interface TermRelevancesScoreDoc
{
    public void setQueryScores(HashMap<String, Float> queryScores);
    
    public HashMap<String, Float> getQueryScores();
    
    public void setRootQuery(Query rootQuery);
    
    public Query getRootQuery();
    
    public LinkedHashMap<String, Float> getSubTerms2SubScoreRelevance();
  
    public int getDocNumber();
    
    public float getRootQueryScore();
}
