/*
 * Holds one search hit as a mutable Map.Entry whose key is the document id and whose value is its
 * score, -1 until set.
 */
package org.garvivik.webservice;

import java.util.Map;

public class ScoredDocument implements Map.Entry<String, Float>
{
    public String docUId = null;
    public Float docScore =  -1f;

    public ScoredDocument() {}

    public ScoredDocument(String _docUId, float _docScore)
    {
        docUId = _docUId;
        docScore = _docScore;
    }

    @Override
    public String getKey() {
        return docUId;
    }

    @Override
    public Float getValue() {
        return docScore;
    }

    @Override
    public Float setValue(Float value) {
        // Returns the previous score, as the Map.Entry contract asks.
        Float oldVal = docScore;
        docScore = value;
        return oldVal;
    }
}
