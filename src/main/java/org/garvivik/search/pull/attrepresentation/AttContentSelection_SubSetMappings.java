/*
 * Shows an attribute's values in a menu as configured labels, and turns the checked labels back
 * into the values that are actually searched for. getMenuEntries reads the label-to-value pairs
 * from the guiRepresentation description and caches them. getCheckedValues2Search4 looks the
 * inherited checked labels up in that cache, so getMenuEntries must have run first.
 */
package org.garvivik.search.pull.attrepresentation;

import de.dfki.inquisitor.collections.ConfigurationException;
import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.garvivik.core.GarviVikException;
import org.garvivik.search.pull.sections.AttSectionPanel;

public class AttContentSelection_SubSetMappings extends AttContentSelection_ContentAsIs{


	protected final AttSectionPanel m_attSectionPanel;
	
	
	/**
	 * Maps label to search value; a TreeMap, so the menu labels come out sorted. Both maps are
	 * replaced on every getMenuEntries call, so labels from an earlier configuration do not
	 * linger.
	 */
	TreeMap<String/*label*/, String/*value2Search4*/> m_label_2_Value2Search4 = new TreeMap<String, String>();
	
	HashMap<String/*value2Search4*/, String/*label*/> m_value2Search4_2_label = new HashMap<String, String>();
	
	
	
	
	public AttContentSelection_SubSetMappings(AttSectionPanel attSectionPanel, MultiValueConfiguration attributeDescription ) {

		super(
				attSectionPanel,
				attributeDescription
			);

		m_attSectionPanel = attSectionPanel;
	}
	


	
	
	
	@Override
	protected ArrayList<String> getCheckedValues2Search4() throws GarviVikException, ConfigurationException{
	
		ArrayList<String> alcheckedLabels = super.getCheckedValues2Search4();
		
		ArrayList<String> alRealLabels2Search4 = new ArrayList<String>(alcheckedLabels.size());
		
		for(String strConvertedAndCheckedLabel : alcheckedLabels){

			String strRealValue2Search4 = m_label_2_Value2Search4.get(strConvertedAndCheckedLabel);
			
			// A checked label missing from the map, as happens before any getMenuEntries call,
			// aborts the whole conversion instead of being searched as it is.
			if (strRealValue2Search4 == null){
				throw new GarviVikException("re-conversion of label-value failed");
			}
			
			alRealLabels2Search4.add(strRealValue2Search4);
		}
		
		return alRealLabels2Search4;
	}
	
	@Override
	protected ArrayList<String> getMenuEntries() throws Exception{
		
		m_label_2_Value2Search4 = new TreeMap<String, String>();
		
		m_value2Search4_2_label = new HashMap<String, String>();
		
		ArrayList<String> alMappingItemLables = new ArrayList<String>();
		
		
		ConfigurationValue guiRepresentation = this.m_guiAttributeDescription.getUnique("guiRepresentation");
		
		for(Map.Entry<String, ConfigurationValue> mappingItem : guiRepresentation.getDescription().entryList()){
		
			String strLabel 			= mappingItem.getKey();
			
			String strValue2Search4 	= mappingItem.getValue().getAsString();
			
			// A repeated label keeps the last value read, and a repeated value keeps the last
			// label in the reverse map.
			this.m_label_2_Value2Search4.put(strLabel, strValue2Search4);
			this.m_value2Search4_2_label.put(strValue2Search4, strLabel);
			
		}
		
		// Labels come from the TreeMap keys, so entries b->2 and a->1 appear in the menu as a, b.
		alMappingItemLables.addAll(this.m_label_2_Value2Search4.keySet());

		return alMappingItemLables;
		
	}
	
}
