/*
 * An attribute representation that puts no components on its section panel and adds nothing of its
 * own to a query. Each query getter builds a new default object, and reset and restoring from a
 * query leave the object as it was.
 */
package org.garvivik.search.pull.attrepresentation;

import de.dfki.inquisitor.collections.ConfigurationException;
import de.dfki.inquisitor.collections.MultiValueConfiguration;

import info.clearthought.layout.TableLayout;

import java.util.LinkedList;
import java.util.List;

import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.IdentifiableQueryString;
import org.garvivik.search.pull.sections.AttSectionPanel;

public class OntologyAttRepresentation extends AttributeRepresentation
{
    private final AttSectionPanel m_attSectionPanel;




    /**
     * Passes the attribute description to the superclass and keeps the owning section panel.
     */
    public OntologyAttRepresentation(AttSectionPanel attSectionPanel, MultiValueConfiguration attributeDescription)
    {
        super(attributeDescription);
        m_attSectionPanel = attSectionPanel;
    }// constructor



    /**
     * Leaves the given panel and layout untouched, so no row appears for this attribute.
     */
    @Override
    public void append2SectionPanel(AttSectionPanel panel2append,
                                    TableLayout layoutOfPanel2Append) throws ConfigurationException
    {
    }// append2SectionPanel(...)



    @Override
    public IdentifiableQueryString getQueryExpansionString()
    {
        // Each call returns a new instance, so no object is shared between calls.
        return new IdentifiableQueryString();
    }// getQueryExpansionString()



    @Override
    public List<String> getSelectedAttributeNames() throws ConfigurationException
    {
        // A new empty list, so callers select no attribute names.
        return new LinkedList<String>();
    }// getSelectedAttributeNames()



    @Override
    public IdentifiableQueryString getSubQueryString()
    {
        IdentifiableQueryString identifiableQueryString = new IdentifiableQueryString();
        
        return identifiableQueryString;
    }// getSubQueryString()



    @Override
    public void reset()
    {
    }// reset()



    /**
     * Ignores the query, so no state is restored from it.
     */
    @Override
    public void setStateOutOfQuery(final GarviVikQuery query) throws ConfigurationException
    {
    }//setStateOutOfQuery(GarviVikQuery)
    
}// class OntologyAttRepresentation
