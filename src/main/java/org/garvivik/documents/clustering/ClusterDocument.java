/*
 * Adapts a document for Carrot2 clustering: visitFields hands each enabled field to the clustering
 * consumer after stripping blacklisted terms, while getId and getTitle return the raw document
 * values.
 */
package org.garvivik.documents.clustering;

import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import org.carrot2.clustering.Document;
import org.garvivik.core.GarviVikDocument;

/**
 * Carrot2 view of a GarviVik document. By default only the title is clustered, and no terms are
 * removed.
 */
class ClusterDocument implements Document
{
    protected GarviVikDocument m_garviVikDocument;
    protected boolean m_bUseTitle = true;
    protected boolean m_bUseBody = false;
    protected List<String> m_lBlackListTerms = Collections.EMPTY_LIST;

    public ClusterDocument(GarviVikDocument scoredGarviVikDocument)
    {
        m_garviVikDocument = scoredGarviVikDocument;
    }

    /**
     * Takes effect on the next visitFields call, which reads both flags each time.
     */
    public void contentFields4Clustering(boolean bTitle, boolean bBody)
    {
        m_bUseTitle = bTitle;
        m_bUseBody = bBody;
    }

    public GarviVikDocument getGarviVikDocument()
    {
        return m_garviVikDocument;
    }

    public String getId()
    {
        return m_garviVikDocument.getDocId();
    }

    public String getTitle()
    {
        return m_garviVikDocument.getAttributeValue("title");
    }
    
    public ClusterDocument setTermBlackList(List<String> lTermBlackList)
    {
        m_lBlackListTerms = lTermBlackList;
        return this;
    }

    /**
     * Each trimmed term is matched literally as a whole word, and it and its surrounding non-word
     * characters are replaced by one space; (?U) makes \W Unicode-aware. The term as given and its
     * lowercase form are removed, other casings stay: for term "Foo", "a Foo, b" becomes "a b" but
     * "FOO" is kept.
     */
    public String removeBlackListTerms(String strText)
    {
        if(strText == null)
            strText = "";

        for (String strBlackListTerm : m_lBlackListTerms)
        {
            strText = strText.replaceAll("(?U)(^|\\W+)" + Pattern.quote(strBlackListTerm.trim()) + "(\\W+|$)", " ");
            strText = strText.replaceAll("(?U)(^|\\W+)" + Pattern.quote(strBlackListTerm.trim().toLowerCase()) + "(\\W+|$)", " ");
        }
        return strText;
    }

    @Override
    public void visitFields(BiConsumer<String, String> fieldConsumer)
    {
        // The clustering sees the field names "title" and "body"; null attribute values arrive as
        // empty strings.
        if(m_bUseTitle) fieldConsumer.accept("title", removeBlackListTerms(m_garviVikDocument.getAttributeValue("title")));
        if(m_bUseBody)  fieldConsumer.accept("body", removeBlackListTerms(m_garviVikDocument.getAttributeValue("body")));
    }
}
