/*
 * Abstract base for the GUI pieces that each stand for one configured attribute. Each subclass
 * adds its components to a section panel and reports the attribute names and query strings that
 * its state contributes. Each can also be reset or set from a GarviVikQuery.
 */
package org.garvivik.search.pull.attrepresentation;

import de.dfki.inquisitor.collections.ConfigurationException;
import de.dfki.inquisitor.collections.MultiValueConfiguration;

import info.clearthought.layout.TableLayout;

import java.util.List;

import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.IdentifiableQueryString;
import org.garvivik.search.pull.sections.AttSectionPanel;

public abstract class AttributeRepresentation {
	
	
	
	//-------------------------------------------------------------------------------------------
	// Attribute description
	//-------------------------------------------------------------------------------------------
	public MultiValueConfiguration m_guiAttributeDescription;
	
	
	
	
	
	/**
	 * The description is stored through setAttDescription, so a subclass override of that method
	 * also runs during construction.
	 */
	public AttributeRepresentation( MultiValueConfiguration attributeDescription ) { 
		
		this.setAttDescription(attributeDescription);
		
	}

	
	/**
	 * Receives both the panel and its TableLayout, so an implementation can add rows, columns and
	 * components to them.
	 */
	public abstract void append2SectionPanel(AttSectionPanel attSectionPanel, TableLayout attSectionPanelLayout) throws ConfigurationException;
	
	
	public MultiValueConfiguration getAttDescription() {
		
		return this.m_guiAttributeDescription;
	}
	
	public abstract IdentifiableQueryString getQueryExpansionString();
	
	public abstract List<String> getSelectedAttributeNames() throws ConfigurationException;
	
	public abstract IdentifiableQueryString getSubQueryString();
	
	public abstract void reset();
	
	public void setAttDescription(MultiValueConfiguration attributeDescription){
		
		this.m_guiAttributeDescription = attributeDescription;
		
	}
	
	public abstract void setStateOutOfQuery(GarviVikQuery query) throws ConfigurationException ;
	
	
}
