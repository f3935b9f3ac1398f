/*
 * Represents one attribute as a checkbox in a section panel; when it is checked, all of the
 * attribute's configured indexAttName values count as selected attributes for the user query.
 * append2SectionPanel must run first, because it creates the checkbox that every other method
 * reads. Checkboxes of consecutive attributes share one ChangeComponentRowPanel row. reset
 * restores the configured initial state, and setStateOutOfQuery checks the box only when a query
 * selects all of its index attributes.
 */
package org.garvivik.search.pull.attrepresentation;

import de.dfki.inquisitor.collections.ConfigurationException;
import de.dfki.inquisitor.collections.MultiValueConfiguration;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBox;

import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.IdentifiableQueryString;
import org.garvivik.search.pull.sections.AttSectionPanel;
import org.garvivik.util.swing.ChangeComponentRowPanel;

/**
 * A check box that selects the attribute's index fields 
 * for the user query.
 *
 */
public class AttSelection4UserQuery extends AttributeRepresentation {
	
	
	JCheckBox m_attributeCheckBox;

	/**
	 * Used only to choose the index of the column inserted into an empty layout.
	 */
	private final AttSectionPanel m_attSectionPanel;
	
	public AttSelection4UserQuery(		AttSectionPanel attSectionPanel, 
										MultiValueConfiguration attributeDescription
										) {
		super(attributeDescription);
		
		m_attSectionPanel = attSectionPanel;

	}

	@Override
	public void append2SectionPanel(AttSectionPanel panel2append, TableLayout layoutOfPanel2Append) 
												throws ConfigurationException {
		
		/*
         *  A) WHERE TO PLACE ATTRIBUTE RELATED ROW-PANEL 
         */

        //------------------------------------------------------------------------------
        // Column used by Attribute-specific row-Panel is in Attribute-Section specific
        // table-layout.
        //------------------------------------------------------------------------------

		if(layoutOfPanel2Append.getNumColumn() == 0){
		
	        // An empty layout gets one FILL (-1.0) column, so the row panel below has a column to
	        // span.
	        layoutOfPanel2Append.insertColumn( 
				m_attSectionPanel.getTableLayout().getNumColumn(), 
	            -1.0 
	        );
			
		}
        
		// Finds the component that reaches furthest down; with '<=', a later component on the same
		// row wins, and -1 stays when the panel is empty.
		int iBottomCompoRow = -1;
		Component bottomCompo = null;
		
		for(Component compo : panel2append.getComponents()){
			
			 TableLayoutConstraints constraint = layoutOfPanel2Append.getConstraints(compo);
			
			if(iBottomCompoRow <=  constraint.row2){
				iBottomCompoRow = constraint.row2;
				bottomCompo = compo;
			}
				
		}
		
		
		
        /*
         * B) Place attribute's row
         */

		ChangeComponentRowPanel changeComponentRowPanel2Add = null;
		
		 // The bottom component is reused only when it sits in the layout's last row and is a
		 // ChangeComponentRowPanel, so this checkbox joins the preceding attribute's row;
		 // otherwise a new row is started.
		 if(layoutOfPanel2Append.getNumRow()!=0 && iBottomCompoRow==layoutOfPanel2Append.getNumRow()-1
		 				&& bottomCompo instanceof ChangeComponentRowPanel){  
			// check whether an attribute for this row is already present
        	
        	
            // attributes related to a label (like datefield or namefield)
        	// are grouped in a ChangeComponentRowPanel instance because 
        	// there could be multiple data-fields (e.g. for firstname, 
        	// familyname and occupation)
         
        	
            if (bottomCompo instanceof ChangeComponentRowPanel){
            	
                changeComponentRowPanel2Add = (ChangeComponentRowPanel) bottomCompo;
            }else{
            	
                  System.err.println("HIIIIIILLLLFFFFEEEEE - hier hab ich mich beim if-statement vertan....");
                  
            }
            
        }
        
        
        
        
        else{ 
        	
        	// no row for this attribute has yet been added, 
        	// therefore add a ChangeComponentRowPanel
        	// (for the first attribute of a row)

        	
            changeComponentRowPanel2Add = 
            		new ChangeComponentRowPanel();
            
            // Adds a PREFERRED row at the bottom; on an empty layout it becomes row 0, and the row
            // panel spans columns 0 to getNumColumn()-1, the full width.
            layoutOfPanel2Append.insertRow( 
               layoutOfPanel2Append.getNumRow(), 
               TableLayout.PREFERRED
            );
        	
        	
            int[] x1y1 = new int[]{0,layoutOfPanel2Append.getNumRow()-1};
            int[] x2y2 = new int[]{layoutOfPanel2Append.getNumColumn()-1,layoutOfPanel2Append.getNumRow()-1};
            int[] axay = new int[]{TableLayoutConstants.FULL,TableLayoutConstants.FULL};


                                               
            panel2append.add( 
                changeComponentRowPanel2Add,
                new TableLayoutConstraints(x1y1[0], x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1])
            );
            
            
        }
        



		String strAttLabel = this.m_guiAttributeDescription.getUniqueAsString("label");
    
		
	    // Each call creates a new checkbox and replaces the reference to any earlier one.
	    this.m_attributeCheckBox = new JCheckBox(strAttLabel);
	        
	    
	    this.m_attributeCheckBox.setSelected(false); 
	        
	            

	    // Only text that Boolean parses as true, such as 'true' or 'TRUE', checks the box; a
	    // missing key or any other text leaves it unchecked.
	    String strIsChecked = this.m_guiAttributeDescription.getUnique("guiRepresentation").getDescription().getFirstAsString("isInitialChecked");

	    if (strIsChecked != null){
			
			if(new Boolean(strIsChecked).booleanValue() == true){
				this.m_attributeCheckBox.setSelected(true);
			}
		}
		    

	    changeComponentRowPanel2Add.addComponent(this.m_attributeCheckBox);
		
		  
	}

	
	@Override
	public IdentifiableQueryString getQueryExpansionString() {
		
		// The checkbox adds no query text; each call returns a new default
		// IdentifiableQueryString.
		return new IdentifiableQueryString();
	}

	
	
	@Override
	public List<String> getSelectedAttributeNames() throws ConfigurationException{
		
		// Unchecked yields an empty list; checked yields every configured indexAttName value.
		if(this.m_attributeCheckBox.isSelected() == false){
			
			return new LinkedList<String>();
			
		}
		
		Collection<String> colIndexAttNames = this.m_guiAttributeDescription.getAllAsString("indexAttName");
		
		
		return (List<String>) colIndexAttNames;
		
	}

	@Override
	public IdentifiableQueryString getSubQueryString() {
		
		
		return new IdentifiableQueryString();
		
	}

	
	@Override
	public void reset() {
		
		try {
				
			// Parses the value the same way as append2SectionPanel, but every branch sets the box,
			// so it always returns to its configured start state; ConfigurationException is
			// wrapped because reset() declares no checked exception.
			String strIsChecked = this.m_guiAttributeDescription.getUnique("guiRepresentation").getDescription().getFirstAsString("isInitialChecked");
			
			
			if(strIsChecked != null){
			
				if(new Boolean(strIsChecked).booleanValue() == true){
					
					this.m_attributeCheckBox.setSelected(true);
					
				}else{
					
					this.m_attributeCheckBox.setSelected(false);
					
				}
				
			}else{
				
				this.m_attributeCheckBox.setSelected(false);
				
			}
			
			
		}catch (ConfigurationException e) {
			throw new RuntimeException(e); 
		}
		
	}
	
	@Override
	public void setStateOutOfQuery(GarviVikQuery query) throws ConfigurationException {

		// check whether all attributes are present that are defined in the
		// att-search-view-set
		
		
		Collection<String> colIndexAttNames = this.m_guiAttributeDescription.getAllAsString("indexAttName");
		
		
		// The set starts with all index attribute names and loses each one the query selected; any
		// name left over means the query lacks it.
		HashSet<String> hsIndexAttNames = new HashSet<String>(colIndexAttNames.size());
		
		
		for(String strIndexAttName : colIndexAttNames){
			
			hsIndexAttNames.add(strIndexAttName);  // add all attribute names and remove those that are available in the query

		}

		
		for(String strSelectedAttName : query.getInitialSelectedAttributes()){
			
			hsIndexAttNames.remove(strSelectedAttName);  // remove all those attribute names that are available in the query
			
		}
		
		
		// Names {title, body} with a query selection of {title} leave {body}, so the box is
		// unchecked. Selecting both, or more, empties the set and checks it, as does a
		// configuration with no indexAttName.
		if(hsIndexAttNames.size() == 0){
			
			this.m_attributeCheckBox.setSelected(true);
			
		}else{
			
			this.m_attributeCheckBox.setSelected(false);
			
		}
		
	}	
    
	
}
