package org.garvivik.core.weaving;

/**
 * Accessors for per-document score collection on a query, keyed by document id, plus an on/off
 * switch.
 */
public interface TermRelevancesQuery
{
    public void setId(String strId); 
	
    public String getId(); 
 
    public void enableTermRelevances(boolean isEnabled); 

    public boolean isTermRelevancesEnabled(); 
    
    public void setCalculatedScore(Integer docId, Float fScore); 
    
    /**
     * By its name, a stored score is handed out once per document id.
     */
    public Float getAndRemoveCalculatedScore(Integer docId); 
    
    public void clearCollectedData(); 
    
    /**
     * This value is usually set by the query normalization process, as used by searchers.
     * @param normalizationValue
     */
    public void setNormalizationValue(Float normalizationValue); 
    
    public Float getNormalizationValue(); 
}
