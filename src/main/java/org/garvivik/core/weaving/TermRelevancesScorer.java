/*
 * Exposes the document base of a scorer as an int.
 */
package org.garvivik.core.weaving;

public interface TermRelevancesScorer
{
    public int getDocBase();
}
