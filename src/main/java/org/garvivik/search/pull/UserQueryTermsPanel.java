/*
 * Builds the one-row search bar of the searching view: a Reset label, a +/- toggle button, the
 * query text field and a GO button, placed by a TableLayout. Each handler works through the
 * ConfigurableSearchingView passed in. The label resets the view and searches. GO searches, then
 * rebuilds the view's state from the last query. Each keystroke in the field first hands term
 * completion the attributes selected across all section panels. The view can refill the field from
 * a GarviVikQuery through setStateOutOfQuery, or clear it through reset.
 */
package org.garvivik.search.pull;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.IdentifiableQueryString;
import org.garvivik.search.pull.attrepresentation.AutoCompleteKeyListener;
import org.garvivik.search.pull.sections.AttSectionPanel;

public class UserQueryTermsPanel extends JPanel implements ActionListener{

	
	private static final long serialVersionUID = 5037455665853945774L;
	/**
	 * The view whose reset, search and section panels every handler here works on; it is set once
	 * in the constructor.
	 */
	private final ConfigurableSearchingView m_configurableSearchingView;
	
	protected JButton m_goButton = new JButton( "GO" );
	protected JButton m_plusButton = new JButton( "+" );
	

	protected TableLayout m_tableLayout = new TableLayout();
	
    protected JLabel m_userQueryLabel = new JLabel("<html><b> Reset </b><html>", SwingConstants.CENTER);
	 
    /**
     * Public, so callers can read or fill the query text directly; its preferred height also sizes
     * the + button.
     */
    public JTextField m_userQueryTextField = new JTextField(20);
	                		
	
	public UserQueryTermsPanel(final ConfigurableSearchingView configurableSearchingView) {
		super();
		m_configurableSearchingView = configurableSearchingView;

		this.m_goButton.setActionCommand("go");
		this.m_goButton.addActionListener(this);
		
		// Hovering raises a bevel border as a button cue and leaving removes it; a click clears
		// the whole view and searches straight away with the cleared state.
		this.m_userQueryLabel.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseEntered(MouseEvent e){
				
        		// The width is read before the border is added and then pinned, so the border's
        		// insets do not widen the label's PREFERRED column and push the field and buttons
        		// aside.
        		int iWidth = m_userQueryLabel.getPreferredSize().width;
        		
        		m_userQueryLabel.setText("<html><b> Reset </b><html>");
        		m_userQueryLabel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        		
        		m_userQueryLabel.setPreferredSize(new Dimension(iWidth, m_userQueryLabel.getPreferredSize().height));
				
			}

			@Override
			public void mouseExited(MouseEvent e) {
				
        		m_userQueryLabel.setBorder(BorderFactory.createEmptyBorder());
        		
				m_userQueryLabel.setText("<html><b> Reset </b><html>");
				
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				// Reset must run first so the search sees the cleared state; search() throws
				// checked exceptions that a mouse handler cannot declare, so they are wrapped.
				m_configurableSearchingView.reset();
				try {
					
					
					m_configurableSearchingView.search();
										
				}catch (Exception e1) {
					throw new RuntimeException(e1); 
				}
			}
		});
		
		
		
		
		this.m_userQueryTextField.addKeyListener(new AutoCompleteKeyListener(m_configurableSearchingView.getluceneIndexSet(), 
				null, this.m_userQueryTextField, false){
			@Override
			public void keyTyped(KeyEvent e){
				
	    		// A HashSet merges names selected in several section panels so each name is passed
	    		// once; the resulting list order is unspecified.
	    		HashSet<String> hsInitialSelectedAtts = new HashSet<String>();
	    		
				for(AttSectionPanel attSectionPanel : m_configurableSearchingView.m_sectionsContainerPanel.getAttributeSectionPanels()){
					
					hsInitialSelectedAtts.addAll(attSectionPanel.getSelectedAttributeNames());
					
				}

				ArrayList<String> alInitialSelectedAtts = new ArrayList<String>();
				
				alInitialSelectedAtts.addAll(hsInitialSelectedAtts);
					
				this.setAttributes4TermCompletion(alInitialSelectedAtts);
				
				// Delegating last lets completion run against the attributes set just above.
				super.keyTyped(e);
			}
		});
		
		
		this.m_plusButton.setActionCommand("plusButton");
		this.m_plusButton.addActionListener(this);
		
		this.m_plusButton.setMargin(new Insets( 0,0,0,0 ));
        this.m_plusButton.setHorizontalTextPosition(SwingConstants.CENTER);
        this.m_plusButton.setHorizontalAlignment(SwingConstants.CENTER);
        // One pixel less than the text field's preferred height, so the button never makes the row
        // taller than the field.
        this.m_plusButton.setPreferredSize(new Dimension(this.m_plusButton.getPreferredSize().width, this.m_userQueryTextField.getPreferredSize().height - 1));
		
		
        
        
		this.m_tableLayout.setVGap(5);
		setLayout( this.m_tableLayout );
	
		int[] x1y1 = new int[]{0,0};
        int[] x2y2 = new int[]{0,0};
        int[] axay = new int[]{2,2};
        

        	

        // Twelve columns, left to right: 0 margin 3, 1 gap 5, 2 Reset label, 3 gap 8, 4 + button,
        // 5 gap 1, 6 fixed 214 and 7 FILL (together the text field), 8 gap 5, 9 GO, 10 gap 5, 11
        // margin 3; the add calls below depend on these indices.
        this.m_tableLayout.insertColumn(
            this.m_tableLayout.getNumColumn(), 
            3.0
        );
        
		
        this.m_tableLayout.insertColumn(
            this.m_tableLayout.getNumColumn(), 
            5.0
        );
        

        
        this.m_tableLayout.insertColumn( 
            this.m_tableLayout.getNumColumn(),
            TableLayout.PREFERRED
        );
        
        this.m_tableLayout.insertColumn(
            this.m_tableLayout.getNumColumn(), 
            8.0
        );
        

        this.m_tableLayout.insertColumn( 
            this.m_tableLayout.getNumColumn(),
            TableLayout.PREFERRED
        );
        

        
		
        this.m_tableLayout.insertColumn(
            this.m_tableLayout.getNumColumn(), 
            1.0
        );
        
        this.m_tableLayout.insertColumn( 
            this.m_tableLayout.getNumColumn(),
            214.0
        );
        
        

        this.m_tableLayout.insertColumn(
            this.m_tableLayout.getNumColumn(), 
            TableLayout.FILL
        );
        
	
        this.m_tableLayout.insertColumn(
            this.m_tableLayout.getNumColumn(), 
            5.0
        );
        
        
		this.m_tableLayout.insertColumn( 
            this.m_tableLayout.getNumColumn(), 
            TableLayout.PREFERRED
        );
    
        this.m_tableLayout.insertColumn(
            this.m_tableLayout.getNumColumn(), 
            5.0
        );
        
        
        this.m_tableLayout.insertColumn( 
            this.m_tableLayout.getNumColumn(), 
            3.0
        );
		
		///////////////
		// User query
        this.m_tableLayout.insertRow(
			this.m_tableLayout.getNumRow(), 
			5.0
		);
        
		
		// Row 0 above is a 5-pixel top gap; this PREFERRED row becomes row 1, which getNumRow()-1
		// selects for every component.
		this.m_tableLayout.insertRow( 
			this.m_tableLayout.getNumRow(), 
			TableLayout.PREFERRED
		);
		
		
		

		
		
		
		x1y1 = new int[]{2,m_tableLayout.getNumRow()-1};
        x2y2 = new int[]{2,m_tableLayout.getNumRow()-1};
        axay = new int[]{TableLayoutConstants.CENTER,TableLayoutConstants.CENTER};
        add(this.m_userQueryLabel, new TableLayoutConstraints(x1y1[0], x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));
        

        x1y1 = new int[]{4,m_tableLayout.getNumRow()-1};
        x2y2 = new int[]{4,m_tableLayout.getNumRow()-1};
        axay = new int[]{TableLayoutConstants.CENTER,TableLayoutConstants.CENTER};
        
        add(this.m_plusButton, new TableLayoutConstraints(x1y1[0], x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));
        
        // Spanning columns 6 to 7 makes the field at least 214 pixels wide, and it takes all extra
        // width the panel gets.
        x1y1 = new int[]{6,m_tableLayout.getNumRow()-1};
        x2y2 = new int[]{7,m_tableLayout.getNumRow()-1};
        axay = new int[]{TableLayoutConstants.FULL,TableLayoutConstants.CENTER};
        add(this.m_userQueryTextField, new TableLayoutConstraints(x1y1[0], x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));
        
    
        
        
        x1y1 = new int[]{9,m_tableLayout.getNumRow()-1};
        x2y2 = new int[]{9,m_tableLayout.getNumRow()-1};
        axay = new int[]{TableLayoutConstants.CENTER,TableLayoutConstants.CENTER};
        
        add(this.m_goButton, new TableLayoutConstraints(x1y1[0], x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));
        
	}
	
	/**
	 * runs the search on GO and toggles the +'s inside the text-field on the plus button
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		try{
			String strCommand = e.getActionCommand();
		
			if(strCommand.equals("go")){
				 
				 // After the search the view is set from the query it actually ran, and
				 // updateComponentTreeUI refreshes the UI delegates of the whole section panel
				 // tree.
				 this.m_configurableSearchingView.search();
				 Logger.getLogger(this.getClass().getName()).fine("   refresh SearchingView");
				 this.m_configurableSearchingView.setStateOutOfQuery(this.m_configurableSearchingView.getLastSearchQuery());
				 SwingUtilities.updateComponentTreeUI(this.m_configurableSearchingView.m_sectionsContainerPanel);
				 
			}
			
			// Any command other than plusButton ends here, including go once it has run.
			if(!strCommand.equals("plusButton")){
				
				return;
				
			}

			this.m_userQueryTextField.requestFocus();
			
			String strQueryText = this.m_userQueryTextField.getText();
			
			// Blank text leaves both the field and the button label untouched, so the toggle flips
			// only when there is something to mark.
			if(strQueryText.trim().equals("")){
				
				return;
				
			}
			
			// Every '+' is stripped first, including any the user typed, so prefixes never stack:
			// '+a b' becomes 'a b' before it is marked again.
			strQueryText = strQueryText.replaceAll("\\+", "");
			
			
			if(this.m_plusButton.getText().equals("+")){

				// Each run of word characters gets a leading '+', so 'red car' becomes '+red +car'
				// and 'x-ray' becomes '+x-+ray'.
				strQueryText = strQueryText.replaceAll("(\\b\\w+)", "+$1");
				
				this.m_plusButton.setText("-");
				
			}else{
				
				// With '-' showing, the stripped text is kept as it is, which removes the markers.
				this.m_plusButton.setText("+");
				
			}
		
			this.m_userQueryTextField.setText(strQueryText);
			
		}catch (Exception ex) {
			throw new RuntimeException(ex); 
		}
		
		
	}

	public String getUserQueryTerms() {
		
		return this.m_userQueryTextField.getText();
		
	}

	/**
	 * Clears only the text; the +/- button label keeps its current state.
	 */
	public void reset() {
		this.m_userQueryTextField.setText("");
	}

	public void setStateOutOfQuery(GarviVikQuery garvivikQuery2Represent) {
		
		if(garvivikQuery2Represent == null){
			
			return;
			
		}
		 
		
		
		// Cleared first, so a query with no usable text leaves the field empty.
		this.m_userQueryTextField.setText("");
		
		//
		// Sub-Queries could contain "userQueryTermsPanel"
		//
		
		List<IdentifiableQueryString> llSubQueries = garvivikQuery2Represent.getUserSubQueryStrings();
		
		// Only the first sub-query with ID mainUserQueryTerms fills the field, from its
		// userQueryTermsPanel attribute. The method returns even when none matches, so the plain
		// user query string is not used whenever sub-queries exist.
		if(llSubQueries != null && llSubQueries.size() > 0){
			
			for(IdentifiableQueryString subQuery : garvivikQuery2Represent.getUserSubQueryStrings()){
	
				
				if(subQuery.getStringID().equals("mainUserQueryTerms")){
	
					
					this.m_userQueryTextField.setText(subQuery.getAttributeValue("userQueryTermsPanel"));
					break;
					
				}
					
			}
			
			return;
		
		}

		
		// Only a query without sub-queries falls back to the whole user query string.
		if(garvivikQuery2Represent.getUserQueryString() != null){
			
			this.m_userQueryTextField.setText(garvivikQuery2Represent.getUserQueryString());
			
		}
	
	}


}
