/*
 * Carries a search answer as a hit count plus a list of ScoredDocument entries, with a no-argument
 * constructor and getters and setters so it can be filled field by field; toString prints both
 * values.
 */
package org.garvivik.webservice;

import java.util.LinkedList;
import java.util.List;

public class SearchResult
{
    public Integer numberOfHits = 0;
    public List<ScoredDocument> topHits = new LinkedList<ScoredDocument>();

    public SearchResult(){}

    public SearchResult(Integer numberOfHits, List<ScoredDocument> topHits)
    {
        this.numberOfHits = numberOfHits;
        // The given list is stored by reference, so later changes the caller makes to it show up
        // here.
        this.topHits = topHits;
    }

    public Integer getNumberOfHits() { return numberOfHits; }
    public List<ScoredDocument> getTopHits() { return topHits; }

    public void setNumberOfHits(Integer numberOfHits) { this.numberOfHits = numberOfHits; }
    public void setTopHits(List<ScoredDocument> topHits) { this.topHits = topHits; }

    @Override
    public String toString()
    {
        StringBuilder strbBla = new StringBuilder();
        strbBla.append("number of hits: ").append(numberOfHits).append(" tophits: ").append(topHits);
        return strbBla.toString();
    }
}
