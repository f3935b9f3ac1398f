/*
 * Shows the saved push-search entries from PushSearchConfiguration in a list and lets the user
 * create, edit, delete and reorder them. Every button writes its change to
 * PushSearchConfiguration, and the list model is rebuilt when that configuration reports a change
 * through ConfigurationListener. New and Edit open a modal dialog holding a NewEditPanel, which
 * pairs a label field with two AttributeChooser panels, one for source attributes and one for
 * target attributes. Each AttributeChooser moves attribute values between a combo box of unused
 * names and a list of chosen ones. For source attributes it also shows spinners that edit the
 * selected value's range through PushSearchUtils, and OK then builds a new entry from the label
 * and both lists.
 */
package org.garvivik.documents.pushsearch;

import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Top-level panel whose list mirrors PushSearchConfiguration.getPushSearches() in the same order,
 * so list indices are passed straight to get, remove, swap and replace.
 */
public class PushSearchConfigurationPanel extends JPanel
{
    private static final long serialVersionUID = 6542433528555472532L;
    
    // Unique instance variables for the configuration panel

    // The list of saved search configurations 
    private JList 
    m_pushSearchConfigurationList;
    
    /**
     * Backing model of the list. It holds the MultiValueConfiguration entries themselves, which
     * the cell renderer turns into descriptions, and it is cleared and refilled as a whole on each
     * change rather than updated item by item.
     */
    private DefaultListModel 
    m_pushSearchEntryListModel;

    // The button to edit the selected configuration
    private JButton 
    m_editConfigurationButton;
    
    // The button to delete the selected configuration
    private JButton 
    m_deleteConfigurationButton;
    
    // The button to move the selected configuration up
    private JButton 
    m_upButton;
    
    // The button to move the selected configuration down
    private JButton 
    m_downButton;
    
    // The button to create a new configuration
    private JButton 
    m_newConfigurationButton;
    

    /**
     * Bottom note spanning both layout columns, telling the user that tree nodes change only when
     * they are reopened.
     */
    private JLabel 
    m_warningLabel;
    
    public PushSearchConfigurationPanel()
    {
        init();
        // Registered after init because the listener writes to the list model that init creates; a
        // change event arriving before init would find that field still null.
        PushSearchConfiguration.addListener(new ConfigurationListener());
    }
    
    private void init()
    {
        // Reload runs before the model is filled, so the list is built from the freshly reloaded
        // entries.
        PushSearchConfiguration.reload();
        m_pushSearchEntryListModel = new DefaultListModel<>();
        refreshListModel();
        m_pushSearchConfigurationList = new JList<>(m_pushSearchEntryListModel);
        m_pushSearchConfigurationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_pushSearchConfigurationList.setCellRenderer(new PushSearchEntryCellRenderer());
        // An empty list would otherwise take almost no space. The fixed 200 by 200 preferred size
        // is only set here, at construction, and stays in place if entries are added later.
        if (m_pushSearchConfigurationList.getModel().getSize() == 0){
        	m_pushSearchConfigurationList.setPreferredSize(new Dimension(200,200));
        }

        // The listener reads the edit, delete, up and down buttons, which are created further down
        // in init; this works because it only fires on selection events after init has finished.
        m_pushSearchConfigurationList.addListSelectionListener(
                new ListSelectionListener()
                {
                    @Override
                    public void valueChanged(ListSelectionEvent e)
                    {
                        int index = m_pushSearchConfigurationList.getSelectedIndex();
                        // -1 means nothing is selected, which is also the state after the model is
                        // cleared and refilled; all four buttons are then disabled.
                        if (index != -1)
                        {
                            m_editConfigurationButton.setEnabled(true);
                            m_deleteConfigurationButton.setEnabled(true);
                            // Up is only offered from index 1 and Down only up to size minus 2, so
                            // swap always gets two valid indices; with 3 entries and index 2
                            // selected, Down is disabled.
                            m_upButton.setEnabled(index > 0);
                            m_downButton.setEnabled(index < m_pushSearchEntryListModel.getSize() -1);
                        }
                        else 
                        {
                            m_editConfigurationButton.setEnabled(false);
                            m_deleteConfigurationButton.setEnabled(false);
                            m_upButton.setEnabled(false);
                            m_downButton.setEnabled(false);
                        }
                    }
                });
        
        // The titled scroll pane lets a long list scroll inside its layout cells.
        JScrollPane configurationListScrollPane = new JScrollPane(m_pushSearchConfigurationList);
        configurationListScrollPane.setBorder(BorderFactory.createTitledBorder("Configured Searches:"));

        m_newConfigurationButton = new JButton("New...");
        m_newConfigurationButton.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // The option pane's layout is replaced by BorderLayout so the NewEditPanel
                        // fills it. createDialog gives a modal dialog, so setVisible blocks until
                        // the dialog is closed, normally by the panel's OK or Cancel.
                        JOptionPane pane = new JOptionPane();
                        pane.setLayout(new BorderLayout());
                        pane.add(new NewEditPanel(),BorderLayout.CENTER);
                        JDialog dialog = pane.createDialog(getParent(),"New Configuration");
                        dialog.pack();
                        dialog.setVisible(true);
                    }
                });

        m_editConfigurationButton = new JButton("Edit...");
        m_editConfigurationButton.setEnabled(false);
        m_editConfigurationButton.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        JOptionPane pane = new JOptionPane();
                        pane.setLayout(new BorderLayout());
                        // Edit is only enabled while a row is selected, so the index passed is a
                        // real entry and not -1, which NewEditPanel would treat as a new entry.
                        pane.add(new NewEditPanel( m_pushSearchConfigurationList.getSelectedIndex() ),BorderLayout.CENTER);
                        JDialog dialog = pane.createDialog(getParent(),"Edit Configuration");
                        dialog.pack();
                        dialog.setVisible(true);
                    }
                });

        m_deleteConfigurationButton = new JButton("Delete");
        m_deleteConfigurationButton.setEnabled(false);
        m_deleteConfigurationButton.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // Only PushSearchConfiguration is changed here; the list shows the removal
                        // when ConfigurationListener rebuilds the model.
                        PushSearchConfiguration.remove( m_pushSearchConfigurationList.getSelectedIndex() );
                    }
                });

        m_upButton = new JButton("Up");
        m_upButton.setEnabled(false);
        m_upButton.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        int index = m_pushSearchConfigurationList.getSelectedIndex();
                        // Up is enabled only for an index above 0, so index-1 is valid.
                        // Reselecting afterwards keeps the moved entry selected and lets the
                        // selection listener recompute Up and Down; moving index 1 to 0, for
                        // example, disables Up.
                        PushSearchConfiguration.swap(index, index-1);
                        m_pushSearchConfigurationList.setSelectedIndex(index-1);
                    }
                });
        
        m_downButton = new JButton("Down");
        m_downButton.setEnabled(false);
        m_downButton.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        int index = m_pushSearchConfigurationList.getSelectedIndex();
                        // Down is enabled only below the last index, so index+1 is valid;
                        // reselecting keeps the moved entry selected so repeated clicks keep
                        // moving it down.
                        PushSearchConfiguration.swap(index, index+1);
                        m_pushSearchConfigurationList.setSelectedIndex(index+1);
                    }
                });
        
        m_warningLabel = new JLabel();
        m_warningLabel.setText("Note: Instead of being updated automatically, the tree nodes are updated upon being reopened.");
        m_warningLabel.setBorder(BorderFactory.createTitledBorder(""));

        int border = 10;
        
        // Column 0 fills the width for the list and column 1 is 100 pixels for the buttons. Rows 0
        // to 2 hold New, Edit and Delete, row 3 is a 20 pixel spacer, rows 4 and 5 hold Up and
        // Down, row 6 absorbs extra height and row 7 holds the note.
        double[] columns = { TableLayout.FILL, 100 };
        double[] rows = { TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, 20, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED };
        TableLayout layout = new TableLayout(columns,rows);
        layout.setHGap(border);
        layout.setVGap(border);
        setLayout(layout);
        
        // Spans column 0 from row 0 to row 6, so the list grows with the filling row while the
        // buttons keep their preferred heights.
        add(configurationListScrollPane,	"0, 0, 0, 6, f, f");
        
        add(m_newConfigurationButton,		"1, 0, f, f");
        add(m_editConfigurationButton,		"1, 1, f, f");
        add(m_deleteConfigurationButton,	"1, 2, f, f");
        
        add(m_upButton,						"1, 4, f, f");
        add(m_downButton,					"1, 5, f, f");
        
        add(m_warningLabel,					"0, 7, 1, 7, f, f");
    }
    
    /**
     * Rebuilds the model from scratch in PushSearchConfiguration's order, so list index i is entry
     * i there.
     */
    private void refreshListModel(){
    	m_pushSearchEntryListModel.clear();
    	for (MultiValueConfiguration pushSearchConfigEntry : PushSearchConfiguration.getPushSearches()){
    		m_pushSearchEntryListModel.addElement(pushSearchConfigEntry);
    	}
    }
    
    // This class is utilized by the list of attributes representing all of the
    // currently available attributes.
    // This class overrides the default renderer in order to present the
    // localized label of each attribute.
    private class PushSearchAttributeCellRenderer
    implements ListCellRenderer
    {
        private DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
        
        public PushSearchAttributeCellRenderer(){
        	
        }
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // Used by both the combo box and the chosen-attribute list. ConfigurationValue items
            // are drawn with the label from PushSearchUtils.getAttributeLabel; anything else,
            // including the null the combo box shows once it is emptied, falls through to default
            // rendering.
            if ( value instanceof ConfigurationValue){
            	ConfigurationValue attribute = (ConfigurationValue)value;
                return defaultRenderer.getListCellRendererComponent(list, PushSearchUtils.getAttributeLabel(attribute), index, isSelected, cellHasFocus);
            }
            return defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);  
        }
    }
    
    // This class is utilized by the list of configured push searches.
    // This class overrides the default renderer in order to present the
    // description of each push search entry.
    private class PushSearchEntryCellRenderer
    implements ListCellRenderer
    {
        private DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
        
        public PushSearchEntryCellRenderer(){
        	
        }
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            if ( value instanceof MultiValueConfiguration){
            	MultiValueConfiguration pushSearchEntry = (MultiValueConfiguration)value;
                // Passes the description text instead of the entry, so the default renderer still
                // supplies the selection and focus colours.
                return defaultRenderer.getListCellRendererComponent(list, PushSearchUtils.getPushSearchDescription(pushSearchEntry), index, isSelected, cellHasFocus);
            }
            return defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);  
        }
    }
    
    /**
     * Keeps the list in step with PushSearchConfiguration: each configurationChanged clears and
     * refills the model, which also drops the current list selection.
     */
    private class ConfigurationListener implements PushSearchConfigurationListener{

		@Override
		public void configurationChanged() {
			m_pushSearchEntryListModel.clear();
			        for (MultiValueConfiguration pushSearchConfigEntry : PushSearchConfiguration.getPushSearches()){
			            m_pushSearchEntryListModel.addElement(pushSearchConfigEntry);
			        }
		}

		/**
		 * This panel takes no action on this notification.
		 */
		@Override
		public void searchInResultsChanged() {
		}
    	
    }
    
    private class NewEditPanel extends JPanel
    {
        private static final long serialVersionUID = -3608857972646882542L;

        /**
         * -1 marks a new entry, set by the no-argument constructor; any other value is the index
         * in PushSearchConfiguration that OK replaces.
         */
        private int
        m_configurationIndex;
        
        private JTextField
        m_labelTextField;
        
        /**
         * Edits the entry's sourceAttribute values, while m_targetPanel edits its targetAttribute
         * values.
         */
        private AttributeChooser
        m_sourcePanel;
        
        private AttributeChooser
        m_targetPanel;
        
        private JButton
        m_cancelButton;
        
        private JButton
        m_okButton;

        /**
         * Starts from an empty MultiValueConfiguration, so both choosers begin with no chosen
         * attributes.
         */
        public NewEditPanel(){
        	m_configurationIndex = -1;
            init( new MultiValueConfiguration() );
        }
        
        public NewEditPanel(int index){
        	m_configurationIndex = index;
            // The entry is read once here; OK later replaces the entry at this same index.
            init( PushSearchConfiguration.get(index) );
        }
        
        
        public void init( MultiValueConfiguration pushSearchEntryConfig )
        {
            
            JPanel labelPanel = new JPanel();
            JLabel labelLabel = new JLabel("Label:");
            
            try{
            	// If reading the label throws for any reason, the catch below starts the field
            	// empty instead of failing the dialog.
            	m_labelTextField = new JTextField( pushSearchEntryConfig.getUniqueAsString("label") );
            }catch(Exception e){
            	m_labelTextField = new JTextField();
            }
            
            
            
            // Both choosers get the same entry, and each reads only its own key from it.
            m_sourcePanel = new AttributeChooser( AttributeChooserType.SOURCE, pushSearchEntryConfig );
            
            m_targetPanel = new AttributeChooser( AttributeChooserType.TARGET, pushSearchEntryConfig );
            
            JPanel buttonPanel = new JPanel();
            
            m_cancelButton = new JButton("Cancel");
            m_cancelButton.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            ((Window) getTopLevelAncestor()).dispose();
                        }
                    });
            
            m_okButton = new JButton("OK");
            m_okButton.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            // A new object holding only label, sourceAttribute and targetAttribute
                            // is built, so keys outside these three in an edited entry are not
                            // carried over.
                            MultiValueConfiguration pushSearchConfigEntry = new MultiValueConfiguration();
                            
                            pushSearchConfigEntry.add("label",m_labelTextField.getText());
                            
                            // The values keep their on-screen order and are the same
                            // ConfigurationValue objects that the range spinners passed to
                            // PushSearchUtils.setRange.
                            pushSearchConfigEntry.addAll("sourceAttribute", m_sourcePanel.getAttributes() );
                            pushSearchConfigEntry.addAll("targetAttribute", m_targetPanel.getAttributes() );
                
                            // -1 means the dialog was opened by New; otherwise the entry at the
                            // stored index is replaced.
                            if (m_configurationIndex == -1){
                            	PushSearchConfiguration.add(pushSearchConfigEntry);
                            }else{
                            	PushSearchConfiguration.replace(m_configurationIndex,pushSearchConfigEntry);
                            }
                            
                            ((Window) getTopLevelAncestor()).dispose();
                        }
                    });
     
            int gap = 5;
            
            // The label keeps its preferred width and the text field takes the rest of the row.
            double[] labelColumns = { TableLayout.PREFERRED, TableLayout.FILL };
            double[] labelRows = { TableLayout.FILL };
            TableLayout labelLayout = new TableLayout(labelColumns,labelRows);
            labelLayout.setHGap(gap);
            labelLayout.setVGap(gap);
            labelPanel.setLayout(labelLayout);
            
            labelPanel.add(labelLabel,"0, 0, f, f");
            labelPanel.add(m_labelTextField, "1, 0, f, f");

            // The filling first column pushes OK and Cancel, 75 pixels each, to the right edge.
            double[] buttonColumns = { TableLayout.FILL, 75, 75 };
            double[] buttonRows = { TableLayout.FILL };
            TableLayout buttonLayout = new TableLayout(buttonColumns,buttonRows);
            buttonLayout.setHGap(gap);
            buttonLayout.setVGap(gap);
            buttonPanel.setLayout(buttonLayout);
            
            buttonPanel.add(m_okButton,"1, 0, f, f");
            buttonPanel.add(m_cancelButton,"2, 0, f, f");

            // Two 300 pixel columns put the source chooser on the left and the target chooser on
            // the right in a 350 pixel high row; the label row and the button row span both
            // columns.
            double[] panelColumns = { 300, 300 };
            double[] panelRows = { TableLayout.PREFERRED, 350, TableLayout.PREFERRED};
            TableLayout panelLayout = new TableLayout(panelColumns,panelRows);
            panelLayout.setHGap(gap);
            panelLayout.setVGap(gap);
            setLayout(panelLayout);
            
            add(labelPanel,	  	 	"0, 0, 1, 0, f, f");
            add(m_sourcePanel, 	 	"0, 1, f, f");
            add(m_targetPanel, 		"1, 1, f, f");
            add(buttonPanel,	  	"0, 2, 1, 2, f, f");
        }
    }

    /**
     * Selects which key an AttributeChooser reads, its border title, and whether range spinners
     * are shown, which only happens for SOURCE.
     */
    private enum AttributeChooserType {SOURCE, TARGET};
    
    /**
     * m_boxModel offers attributes not yet chosen and m_listModel holds the chosen ones; Add and
     * Delete move a value from one model to the other. For a SOURCE chooser, selecting a chosen
     * value puts one of three spinner panels into cell 1, 2 according to the attribute's type, and
     * spinner edits write the range back to the selected value.
     */
    private class AttributeChooser
    extends JPanel
    {
        private static final long serialVersionUID = 4014359548338885699L;
        
        private AttributeChooserType
        m_type;

        private DefaultComboBoxModel
        m_boxModel;
        
        private DefaultListModel
        m_listModel;
        
        /**
         * Hours 0-23 and minutes 0-59 for TIME attributes, whose range is counted in minutes.
         */
        private SpinnerNumberModel[]
        m_timeSpinnerModels;
        
        /**
         * Years 0-100, days 0-365, hours 0-23 and minutes 0-59 for DATE attributes, whose range is
         * counted in milliseconds.
         */
        private SpinnerNumberModel[]
        m_dateSpinnerModels;
        
        /**
         * 0 to 1000 in steps of 1 for numeric attributes; the range is the spinner value itself.
         */
        private SpinnerNumberModel
        m_numberSpinnerModel;
        
        private JComboBox
        m_attributeComboBox;
        
        private JList
        m_selectedAttributesList;
            
        private JButton
        m_addButton;
        
        private JButton
        m_deleteButton;
        
        private JSpinner[]
        m_timeSpinners;

        private JSpinner[]
        m_dateSpinners;
        
        private JSpinner
        m_numberSpinner;
          
        private JPanel
        m_timeSpinnerPanel;
        
        private JPanel
        m_dateSpinnerPanel;
        
        private JPanel
        m_numberSpinnerPanel;
        
        /**
         * m_type must be set before init, which picks the border title from it, and init must run
         * before setAttributes, which fills the models and sets the buttons that init creates.
         */
        public AttributeChooser(AttributeChooserType type, MultiValueConfiguration pushSearchConfigEntry){
        	m_type = type;
        	init();
        	setAttributes( pushSearchConfigEntry );
        }
        
        /**
         * Copies the chosen values in list order; the combo box contents are not part of the
         * result.
         */
        public List<ConfigurationValue> getAttributes(){
        	List<ConfigurationValue> result = new ArrayList<>( m_listModel.getSize() );
        	
        	for (int i = 0; i < m_listModel.getSize(); i++){
        		result.add( (ConfigurationValue)m_listModel.get(i) );
        	}
        	
        	return result;
        }
        
        public void init()
        {
            m_boxModel = new DefaultComboBoxModel();
            m_listModel = new DefaultListModel();
            
            // All spinner models use Long values with lower bound 0 and step 1, so
            // getNumber().longValue() reads them directly and setValue receives the long results
            // of the range arithmetic boxed as Long.
            Long lowerLimit	= new Long(0);
            Long stepSize	= new Long(1);

            m_timeSpinnerModels		= new SpinnerNumberModel[2]; 
            m_timeSpinnerModels[0] = new SpinnerNumberModel(new Long(0), lowerLimit, new Long(23), stepSize);
            m_timeSpinnerModels[1] = new SpinnerNumberModel(new Long(0), lowerLimit, new Long(59), stepSize);
            
            m_dateSpinnerModels		= new SpinnerNumberModel[4]; 
            m_dateSpinnerModels[0] = new SpinnerNumberModel(new Long(0), lowerLimit, new Long(100), stepSize);
            m_dateSpinnerModels[1] = new SpinnerNumberModel(new Long(0), lowerLimit, new Long(365), stepSize);
            m_dateSpinnerModels[2] = new SpinnerNumberModel(new Long(0), lowerLimit, new Long(23), stepSize);
            m_dateSpinnerModels[3] = new SpinnerNumberModel(new Long(0), lowerLimit, new Long(59), stepSize);
            
            m_numberSpinnerModel = new SpinnerNumberModel(new Long(0), lowerLimit, new Long(1000), stepSize);
            
            // Both the combo box and the chosen list use the label renderer, so the user sees
            // labels while the models hold ConfigurationValue objects.
            m_attributeComboBox = new JComboBox( m_boxModel );
            m_attributeComboBox.setRenderer(new PushSearchAttributeCellRenderer());
            
            m_selectedAttributesList = new JList( m_listModel );
            m_selectedAttributesList.setBorder(BorderFactory.createTitledBorder(""));
            m_selectedAttributesList.setCellRenderer(new PushSearchAttributeCellRenderer());
            m_selectedAttributesList.addListSelectionListener(
                    new ListSelectionListener()
                    {
                        @Override
                        public void valueChanged(ListSelectionEvent e)
                        {
                            // Only a SOURCE chooser reconfigures the range panels; a TARGET
                            // chooser just toggles Delete.
                            if (m_selectedAttributesList.getSelectedIndex() != -1){
                                m_deleteButton.setEnabled(true);
                                
                                //Configure the range components
                                if ( m_type == AttributeChooserType.SOURCE){
                                    ConfigurationValue attribute = (ConfigurationValue)m_selectedAttributesList.getSelectedValue();
                                    // The type is looked up by the value's name in the GUI
                                    // attribute configuration; a type that none of the branches
                                    // below names leaves the range panels as they were.
                                    String attributeType = PushSearchConfiguration.getGuiAttributeConfig().getAttributeType(attribute.getAsString());
                                    
                                    if ( attributeType.equals("DATE") ){
                                    	// Splits the millisecond range into 365-day years, days,
                                    	// hours and minutes: 90,000,000 gives 0 years, 1 day
                                    	// (86,400,000), 1 hour (3,600,000) and 0 minutes. Each
                                    	// setValue fires that spinner's listener, which rebuilds
                                    	// the range from the new part and the others and, for this
                                    	// example, writes back the same value.
                                    	m_dateSpinners[0].setValue( PushSearchUtils.getRange(attribute)/(365*24*3600000L) );
                                    	m_dateSpinners[1].setValue( PushSearchUtils.getRange(attribute) % (365*24*3600000L) / (24*3600000L) );
                                    	m_dateSpinners[2].setValue( PushSearchUtils.getRange(attribute) % (24*3600000L) / (3600000L) );
                                    	m_dateSpinners[3].setValue( PushSearchUtils.getRange(attribute) % (3600000L) / (60000L) );

                                    	// The other two panels are removed before this one is
                                    	// added, so only one range panel occupies cell 1, 2 at a
                                    	// time.
                                    	remove(m_timeSpinnerPanel);
                                    	remove(m_numberSpinnerPanel);
                                    	add(m_dateSpinnerPanel,	"1, 2, f, f");
                                    }else if ( attributeType.equals("DOUBLE") || attributeType.equals("FLOAT") || attributeType.equals("LONG") || attributeType.equals("INTEGER") ){
	                                    	// DOUBLE, FLOAT, LONG and INTEGER all share the one
	                                    	// whole-number spinner.
	                                    	m_numberSpinner.setValue( PushSearchUtils.getRange(attribute) );

	                                    	remove(m_timeSpinnerPanel);
	                                    	remove(m_dateSpinnerPanel);
	                                    	add(m_numberSpinnerPanel,	"1, 2, f, f");
                                    }else if ( attributeType.equals("TIME")){
                                    	// TIME ranges are minutes, so a range of 135 shows as 2
                                    	// hours and 15 minutes.
                                    	m_timeSpinners[0].setValue( PushSearchUtils.getRange(attribute)/60 );
                                    	m_timeSpinners[1].setValue( PushSearchUtils.getRange(attribute) % 60 );
                                    	
                                    	remove(m_dateSpinnerPanel);
                                    	remove(m_numberSpinnerPanel);
                                    	add(m_timeSpinnerPanel,	"1, 2, f, f");
                                    }else if ( attributeType.equals("STRING") ){
                                    	// String attributes have no range to configure.
                                    	remove(m_timeSpinnerPanel);
                                    	remove(m_dateSpinnerPanel);
                                    	remove(m_numberSpinnerPanel);
                                    }
                                
                                    // Needed because adding and removing panels on a visible
                                    // container does not by itself lay it out again or redraw it.
                                    repaint();
                                    validate();
                                }                                
                            } else{
                                m_deleteButton.setEnabled(false);
                            }
                        }
                    });

            JScrollPane attributeListScrollPane = new JScrollPane(m_selectedAttributesList);
            
            m_addButton = new JButton("Add");
            m_addButton.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            // Add is disabled while the box is empty, so an item is selected here;
                            // removing the selected item lets the combo model select another
                            // remaining one.
                            ConfigurationValue attribute = (ConfigurationValue)m_attributeComboBox.getSelectedItem();
                            m_boxModel.removeElement(attribute);
                            m_listModel.addElement(attribute);
                            
                            // Once the last item is taken, the selection is cleared and Add is
                            // disabled, so a later click cannot read a null item.
                            if ( m_boxModel.getSize() == 0){
                            	m_boxModel.setSelectedItem(null);
                            	m_addButton.setEnabled(false);
                            }
                            
                            // The list now has at least one item, so Delete is enabled even though
                            // nothing may be selected; a click with no selection stops at the null
                            // check below.
                            m_deleteButton.setEnabled(true);
                        }
                    });
            
            m_deleteButton = new JButton("Delete");
            m_deleteButton.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            ConfigurationValue selectedAttribute = (ConfigurationValue)m_selectedAttributesList.getSelectedValue();
                            // Covers the case above where Delete is enabled without a selection.
                            if ( selectedAttribute == null){
                                return;
                            }
                            
                            m_listModel.removeElement( selectedAttribute );
                            // The value goes back to the end of the combo box, not to its old
                            // position.
                            m_boxModel.addElement( selectedAttribute );
                            
                            if ( m_listModel.size() == 0){
                                m_deleteButton.setEnabled(false);
                            }
                            
                            // The box now holds at least one item, so Add can be used again.
                            m_addButton.setEnabled(true);
                        }
                    });
            
            // The spinners are built over the models created at the start of init, so reading
            // either the model or the spinner gives the same value.
            m_timeSpinners = new JSpinner[2];
            m_timeSpinners[0] = new JSpinner(m_timeSpinnerModels[0]);
            m_timeSpinners[0].addChangeListener(
                    new ChangeListener()
                    {
						@Override
						public void stateChanged(ChangeEvent e) {
							ConfigurationValue attribute = (ConfigurationValue)m_selectedAttributesList.getSelectedValue();
							
							if (attribute != null){
								// Keeps the minutes part of the current range and replaces the
								// hours: range 135 with hours set to 3 becomes 3*60+15 = 195.
								// Spinner changes while no chosen value is selected are ignored.
								long minutes = PushSearchUtils.getRange(attribute) % 60;
								PushSearchUtils.setRange( attribute,  m_timeSpinnerModels[0].getNumber().longValue()*60 + minutes );
							}
						}
                    });
            
            m_timeSpinners[1] = new JSpinner(m_timeSpinnerModels[1]);
            m_timeSpinners[1].addChangeListener(
                    new ChangeListener()
                    {
						@Override
						public void stateChanged(ChangeEvent e) {
							ConfigurationValue attribute = (ConfigurationValue)m_selectedAttributesList.getSelectedValue();
							
							if (attribute != null){
								// Keeps the hours part and replaces the minutes: range 135 with
								// minutes set to 40 becomes 2*60+40 = 160.
								long hours = PushSearchUtils.getRange(attribute) / 60;
								PushSearchUtils.setRange( attribute,  hours*60 + m_timeSpinnerModels[1].getNumber().longValue() );
							}
						}
                    });
            
            // The range panels are built here but not added to the chooser; the selection listener
            // adds one when a SOURCE value is selected.
            m_timeSpinnerPanel = new JPanel();

            m_dateSpinners = new JSpinner[4];
            m_dateSpinners[0] = new JSpinner(m_dateSpinnerModels[0]);
            m_dateSpinners[0].addChangeListener(
                    new ChangeListener()
                    {
						@Override
						public void stateChanged(ChangeEvent e) {
							ConfigurationValue attribute = (ConfigurationValue)m_selectedAttributesList.getSelectedValue();
							
							if (attribute != null){
								// Keeps days, hours and minutes and replaces the years; the other
								// date listeners follow the same pattern for their own part, each
								// part weighted by its length in milliseconds.
								long days = PushSearchUtils.getRange(attribute) % (365*24*3600000L) / (24*3600000L);
								long hours = PushSearchUtils.getRange(attribute) % (24*3600000L) / (3600000L);
								long minutes = PushSearchUtils.getRange(attribute) % (3600000L) / (60000L);
								PushSearchUtils.setRange( attribute,  m_dateSpinnerModels[0].getNumber().longValue()*(365*24*3600000L) + days*(24*3600000L) + hours*(3600000L) + minutes*(60000L));
							}
						}
                    });
            
            m_dateSpinners[1] = new JSpinner(m_dateSpinnerModels[1]);
            m_dateSpinners[1].addChangeListener(
                    new ChangeListener()
                    {
						@Override
						public void stateChanged(ChangeEvent e) {
							ConfigurationValue attribute = (ConfigurationValue)m_selectedAttributesList.getSelectedValue();
							
							if (attribute != null){
								long years = PushSearchUtils.getRange(attribute) / (365*24*3600000L);
								long hours = PushSearchUtils.getRange(attribute) % (24*3600000L) / (3600000L);
								long minutes = PushSearchUtils.getRange(attribute) % (3600000L) / (60000L);
								// With range 90,000,000 (1 day, 1 hour) and days set to 3: 0 +
								// 3*86,400,000 + 3,600,000 + 0 = 262,800,000.
								PushSearchUtils.setRange( attribute, years*(365*24*3600000L) + m_dateSpinnerModels[1].getNumber().longValue()*(24*3600000L) + hours*(3600000L) + minutes*(60000L));
							}
						}
                    });
            
            m_dateSpinners[2] = new JSpinner(m_dateSpinnerModels[2]);
            m_dateSpinners[2].addChangeListener(
                    new ChangeListener()
                    {
						@Override
						public void stateChanged(ChangeEvent e) {
							ConfigurationValue attribute = (ConfigurationValue)m_selectedAttributesList.getSelectedValue();
							
							if (attribute != null){
								long years = PushSearchUtils.getRange(attribute) / (365*24*3600000L);
								long days = PushSearchUtils.getRange(attribute) % (365*24*3600000L) / (24*3600000L);
								long minutes = PushSearchUtils.getRange(attribute) % (3600000L) / (60000L);
								PushSearchUtils.setRange( attribute, years*(365*24*3600000L) + days*(24*3600000L) + m_dateSpinnerModels[2].getNumber().longValue()*(3600000L) + minutes*(60000L));
							}
						}
                    });
            
            m_dateSpinners[3] = new JSpinner(m_dateSpinnerModels[3]);
            m_dateSpinners[3].addChangeListener(
                    new ChangeListener()
                    {
						@Override
						public void stateChanged(ChangeEvent e) {
							ConfigurationValue attribute = (ConfigurationValue)m_selectedAttributesList.getSelectedValue();
							
							if (attribute != null){
								long years = PushSearchUtils.getRange(attribute) / (365*24*3600000L);
								long days = PushSearchUtils.getRange(attribute) % (365*24*3600000L) / (24*3600000L);
								long hours = PushSearchUtils.getRange(attribute) % (24*3600000L) / (3600000L);
								PushSearchUtils.setRange( attribute, years*(365*24*3600000L) + days*(24*3600000L) + hours*(3600000L) + m_dateSpinnerModels[3].getNumber().longValue()*(60000L));
							}
						}
                    });
            
            m_dateSpinnerPanel = new JPanel();

            
            m_numberSpinner = new JSpinner(m_numberSpinnerModel);
            m_numberSpinner.addChangeListener(
                    new ChangeListener()
                    {
						@Override
						public void stateChanged(ChangeEvent e) {
							ConfigurationValue attribute = (ConfigurationValue)m_selectedAttributesList.getSelectedValue();
							
							if (attribute != null){
								// Writes the spinner value unchanged as the range.
								PushSearchUtils.setRange( attribute, m_numberSpinnerModel.getNumber().longValue());
							}
						}
                    });
            
            m_numberSpinnerPanel = new JPanel();
            
            
            int gap = 10;
            
            double[] timeColumns = { TableLayout.PREFERRED };
            double[] timeRows 	  = { TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED };
            // The filling first row with a bottom-aligned label pushes the label and spinners
            // toward the bottom of the panel.
            TableLayout timeLayout = new TableLayout(timeColumns, timeRows);
            timeLayout.setHGap(gap);
            timeLayout.setVGap(gap);
            m_timeSpinnerPanel.setLayout(timeLayout);
            
            m_timeSpinnerPanel.add(new JLabel("Set range:"), 	"0, 0, f, b");
            m_timeSpinnerPanel.add(new JLabel("Hour(s):"),		"0, 1, f, f");
            m_timeSpinnerPanel.add(m_timeSpinners[0],			"0, 2, f, f");
            m_timeSpinnerPanel.add(new JLabel("Minute(s):"), 	"0, 3, l, f");
            m_timeSpinnerPanel.add(m_timeSpinners[1],			"0, 4, f, f");
            
            
            double[] dateColumns = { TableLayout.PREFERRED };
            double[] dateRows 	  = { TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED };
            // Same pattern as the time panel, with four labelled spinners for years, days, hours
            // and minutes.
            TableLayout dateLayout = new TableLayout(dateColumns, dateRows);
            dateLayout.setHGap(gap);
            dateLayout.setVGap(gap);
            m_dateSpinnerPanel.setLayout(dateLayout);
            
            m_dateSpinnerPanel.add(new JLabel("Set range:"), 	"0, 0, f, b");
            m_dateSpinnerPanel.add(new JLabel("Years:"),		"0, 1, f, f");
            m_dateSpinnerPanel.add(m_dateSpinners[0],			"0, 2, f, f");
            m_dateSpinnerPanel.add(new JLabel("Days:") ,		"0, 3, f, f");
            m_dateSpinnerPanel.add(m_dateSpinners[1],			"0, 4, f, f");
            m_dateSpinnerPanel.add(new JLabel("Hours:"), 		"0, 5, f, f");
            m_dateSpinnerPanel.add(m_dateSpinners[2],			"0, 6, f, f");
            m_dateSpinnerPanel.add(new JLabel("Minutes:"), 		"0, 7, l, f");
            m_dateSpinnerPanel.add(m_dateSpinners[3],			"0, 8, f, f");
            
            
            double[] numberColumns = { TableLayout.PREFERRED };
            double[] numberRows 	  = { TableLayout.FILL, TableLayout.PREFERRED };
            TableLayout numberLayout = new TableLayout(numberColumns, numberRows);
            numberLayout.setHGap(gap);
            numberLayout.setVGap(gap);
            m_numberSpinnerPanel.setLayout(numberLayout);
            
            m_numberSpinnerPanel.add(new JLabel("Set range:"), 	"0, 0, f, b");
            m_numberSpinnerPanel.add(m_numberSpinner,			"0, 1, f, f");
        
            
            
            double[] columns = { TableLayout.FILL, TableLayout.PREFERRED };
            double[] rows 	 = { TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL };
            // Column 0 fills for the combo box and list, and column 1 takes the buttons' preferred
            // width. Row 2 fills and is the cell where the selection listener places a range
            // panel, beside the lower part of the list.
            TableLayout mainLayout = new TableLayout(columns,rows);
            mainLayout.setHGap(gap);
            mainLayout.setVGap(gap);
            setLayout(mainLayout);
            
            add(m_attributeComboBox,	"0, 0, f, f");
            // The t alignment keeps the buttons at the top of their cells.
            add(m_addButton,   		    "1, 0, f, t");
            add(m_deleteButton,  	    "1, 1, f, t");
            
            add(attributeListScrollPane, "0, 1, 0, 2, f, f");
            
            // Only two types exist, so the TARGET case needs no break.
            switch ( m_type ){
            	case SOURCE:
            		setBorder(BorderFactory.createTitledBorder("Search for:"));
            			
            		break;
            	case TARGET:
            		setBorder(BorderFactory.createTitledBorder("Search in:"));
            }
            
        }
        
        /**
         * Chosen values come straight from the entry and keep whatever range they carry; only
         * names the entry lacks are offered in the combo box.
         */
        private void setAttributes(MultiValueConfiguration configuration){
        	Collection<ConfigurationValue> selectedAttributes;
        	
        	if ( m_type == AttributeChooserType.SOURCE ){
        		selectedAttributes = configuration.get("sourceAttribute");
        	}else{
        		selectedAttributes = configuration.get("targetAttribute");
        	}
        	
        	List<String> selectedAttributeNames = new ArrayList<String>();

            
			// The names are gathered for the check below, so a name already chosen is not offered
			// a second time.
			for (ConfigurationValue attribute : selectedAttributes){
        		selectedAttributeNames.add( attribute.getAsString() );
        		m_listModel.addElement( attribute );
        	}
        				
        	//add all other available attributes to the combobox
            for ( String attributeName : PushSearchConfiguration.getAttributeNames() ){

	            	if ( ! selectedAttributeNames.contains(attributeName) ){
	            		// A new ConfigurationValue is built from the bare name for each attribute
	            		// that can still be added.
	            		m_boxModel.addElement( new ConfigurationValue( attributeName ) );
	            	}
            }
            
            // Add starts enabled only if something is left to add, and Delete starts disabled
            // because nothing is selected yet.
            m_addButton.setEnabled( m_boxModel.getSize() != 0 );
            m_deleteButton.setEnabled(false);
        }
    }


    
    
}
