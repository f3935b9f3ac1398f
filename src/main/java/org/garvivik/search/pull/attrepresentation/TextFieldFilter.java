package org.garvivik.search.pull.attrepresentation;

import de.dfki.inquisitor.collections.MultiValueConfiguration;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.IdentifiableQueryString;
import org.garvivik.search.pull.sections.AttSectionPanel;
import org.garvivik.util.lucene.DynaQIDentifiableFilter;
import org.garvivik.util.lucene.GarviVikQueryFilter;

/**
 * {@link AttributeRepresentation} that filters the documents by the text of a {@link JTextField}.
 * The filters are delivered by {@link #getAttributeFilters()}.
 */
public class TextFieldFilter extends AttributeRepresentation{

	private final AttSectionPanel m_attSectionPanel;
	/**
	 * {@link JTextField} for the filtering Text to search for.
	 */
	JTextField m_textField;
	
	/**
	 * Constructor of the {@link TextFieldFilter}.<br>
	 * @param attSectionPanel - the parent {@link AttSectionPanel};
	 * @param attributeDescription - the attribute description - one of the entries of  m_attributeConfiguration.getAll("attributeDescription.item")
	 */
	public TextFieldFilter(AttSectionPanel attSectionPanel, MultiValueConfiguration attributeDescription) {
		super(attributeDescription);
		m_attSectionPanel = attSectionPanel;
		m_textField = new DnDAttributeTextField(m_attSectionPanel, this);
	}

	@SuppressWarnings("cast")
	public void append2SectionPanel(AttSectionPanel panel2append,
			TableLayout layoutOfPanel2Append) {
		// A fresh layout gets one fill column as wide as the owning section's column count index
		// and one 3-pixel row, so later row and column arithmetic never starts from zero.
		if(layoutOfPanel2Append.getNumColumn() == 0)
			layoutOfPanel2Append.insertColumn(m_attSectionPanel.getTableLayout().getNumColumn(), -1);
		if(layoutOfPanel2Append.getNumRow() == 0)
			layoutOfPanel2Append.insertRow(0, 3);

		/*
		 * if the bottom component of the section panel is already a subPanel for TextFields, we use
		 * that subPanel - otherwise we create it now.
		 */
		int iBottomCompoRow = -1;
		Component bottomCompo = null;
		for(Component compo : panel2append.getComponents()){
			TableLayoutConstraints constraint = layoutOfPanel2Append.getConstraints(compo);
			// Uses <= so that among components ending on the same row the last one iterated wins;
			// with no components the row stays -1 and bottomCompo stays null.
			if (iBottomCompoRow <= constraint.row2){
				iBottomCompoRow = constraint.row2;
				bottomCompo = compo;
			}
		}
		
		
		TextFieldzSubPanel subPanel4TextFields2Add = null;
		// The shared subpanel is reused only if it sits in the very last row; otherwise a new row
		// and subpanel are appended, so each run of text fields shares one subpanel.
		if(layoutOfPanel2Append.getNumRow() != 0 && 
				iBottomCompoRow == layoutOfPanel2Append.getNumRow() - 1 && 
				bottomCompo instanceof TextFieldzSubPanel){
			if(bottomCompo instanceof TextFieldzSubPanel){
				subPanel4TextFields2Add = (TextFieldzSubPanel)bottomCompo;
			}
			else{
				System.err.println("HIIIIIILLLLFFFFEEEEE - hier hab ich mich beim if-statement vertan....");
			}
		}
			
		else{
			subPanel4TextFields2Add = new TextFieldzSubPanel(m_attSectionPanel);
			layoutOfPanel2Append.insertRow(
					layoutOfPanel2Append.getNumRow(), 
					TableLayout.PREFERRED);
			
			// The new subpanel spans every column of the last row, from column 0 to getNumColumn()
			// - 1, and is centred with alignment 2.
			Object [] x1y1 = new Object[]{0, layoutOfPanel2Append.getNumRow() - 1};
			Object [] x2y2 = new Object[]{layoutOfPanel2Append.getNumColumn() - 1, layoutOfPanel2Append.getNumRow() - 1};
			Object[] axay = new Object[]{new Integer(2), new Integer(2)};
			panel2append.add(
					subPanel4TextFields2Add, 
					new TableLayoutConstraints(
							((Integer)x1y1[0]).intValue(), ((Integer)x1y1[1]).intValue(), 
							((Integer)x2y2[0]).intValue(), ((Integer)x2y2[1]).intValue(),
							((Integer)axay[0]).intValue(), ((Integer)axay[1]).intValue()
					)
			);
		}
		
		
		
		String strAttLabel = m_guiAttributeDescription.getUniqueAsString("label");
			
		// Each text field gets its own new last row in the subpanel: the label goes in column 1
		// and the field in column 2 of that same row.
		subPanel4TextFields2Add.tableLayout.insertRow(
				subPanel4TextFields2Add.tableLayout.getNumRow(), 
				TableLayout.PREFERRED);
		
		Object [] x1y1 = new Object[]{1, subPanel4TextFields2Add.tableLayout.getNumRow() - 1};
		Object [] x2y2 = new Object[]{1, subPanel4TextFields2Add.tableLayout.getNumRow() - 1};
		Object[] axay = new Object[]{new Integer(0), new Integer(1)};
		subPanel4TextFields2Add.add(
				new JLabel(strAttLabel), 
				new TableLayoutConstraints(
						((Integer)x1y1[0]).intValue(), ((Integer)x1y1[1]).intValue(), 
						((Integer)x2y2[0]).intValue(), ((Integer)x2y2[1]).intValue(),
						((Integer)axay[0]).intValue(), ((Integer)axay[1]).intValue()
				)
		);
		x1y1 = new Object[]{2, subPanel4TextFields2Add.tableLayout.getNumRow() - 1};
		x2y2 = new Object[]{2, subPanel4TextFields2Add.tableLayout.getNumRow() - 1};
		axay = new Object[]{new Integer(2), new Integer(2)};
		subPanel4TextFields2Add.add(
				m_textField, 
				new TableLayoutConstraints(
						((Integer)x1y1[0]).intValue(), ((Integer)x1y1[1]).intValue(), 
						((Integer)x2y2[0]).intValue(), ((Integer)x2y2[1]).intValue(),
						((Integer)axay[0]).intValue(), ((Integer)axay[1]).intValue()
				)
		);
		
		/*
		 * normalerweise sind alle Filterz eines AttributeDescriptors entweder vom gleichen
		 * Datentyp ODER sind vom Lucene-Date-Format mit dem Fast-Index-Date-Formt.
		 * Von daher reicht es also hier fuer den ersten innerhalb der attributeDescription
		 * den luceneDatatype zu erfragen. 
		 */
		
		String strIndexAttName = m_guiAttributeDescription.getFirstAsString("indexAttName");
		// Only the first index attribute decides the type, so the placeholder shown matches that
		// attribute even when several are listed.
		String strType = m_attSectionPanel.getSectionsContainerPanel().getGuiAttributeConfig().getAttributeType4(strIndexAttName);
		
		/*
		 * wenn es ein Date- oder Time-Format ist, dann steht das Format in der TextBox
		 */
		if(strType.equals("Date_LuceneFormat") ||
				strType.equals("Date_FastIndexMapping")
				){
			// The placeholder is real text, so getAttributeFilters() treats a date or time field
			// not edited by the user like an empty one.
			m_textField.setText("dd.mm.yyyy");
		}
		
		else if(strType.equals("Time_LuceneFormat") ||
				strType.equals("Time_FastIndexMapping")
				){
			m_textField.setText("hh:mm");
		}
	}

	/**
	 * Returns at most one filter; an empty or blank field gives an empty list rather than a filter
	 * matching everything.
	 */
	public List<DynaQIDentifiableFilter> getAttributeFilters() {
		LinkedList<DynaQIDentifiableFilter> llFilterz = new LinkedList<DynaQIDentifiableFilter>();
		try{
			/*
			 * erstmal wird User-Value und Lucene-Value gegenueberstellen und falls
			 * noetig uebersetzten
			 */
			String strUserValue = m_textField.getText().trim();
			if(strUserValue.equals("") || strUserValue.equals("dd.mm.yyyy") || strUserValue.equals("hh:mm")){
				return llFilterz;
			}
			String strFirstIndexAttName = m_guiAttributeDescription.getFirstAsString("indexAttName");
			// The user's label value is translated with the first index attribute only, but the
			// query below searches all of them.
			String strValue2Search4 = m_attSectionPanel.getSectionsContainerPanel().
				getGuiAttributeConfig().labelValue2LuceneValue(strFirstIndexAttName, strUserValue);
			
			/*
			 * und jetzt wird der Wert in ALLEN indexAttributen der attributeDescription gesucht
			 */
			Collection<String> colIndexAttNames = m_guiAttributeDescription.getAllAsString("indexAttName");
			
			ArrayList<String> alInitialSelectedAtts = new ArrayList<String>(colIndexAttNames.size());
			for(String strIndexAttName : colIndexAttNames){
				alInitialSelectedAtts.add(strIndexAttName);
			}
			GarviVikQuery garviVikQuery = new GarviVikQuery(
					strValue2Search4,
					(Query)null, 
					1f, 
					alInitialSelectedAtts, 
					null, 
					m_attSectionPanel.getSectionsContainerPanel().getConfigurableSearchingView().getLuceneServicePlugin()
				);
			
			// The untranslated-back Lucene value is stored on the filter so setStateOutOfQuery()
			// can turn it into a label again.
			GarviVikQueryFilter termFilter = new GarviVikQueryFilter(garviVikQuery.getLuceneQuery4UserString());
			termFilter.setOriginQueryString(strValue2Search4);
			llFilterz.add(termFilter);

			/*
			 * die Filter bekommen den Index der attributeDescription als ID, damit
			 * setStateOutOfQuery() sie wiederfindet
			 */
			MultiValueConfiguration guiAttConfig = 
				m_attSectionPanel.getSectionsContainerPanel().
				getGuiAttributeConfig().getAttributeConfiguration();
			// The ID is this description's position in the configuration; if the configuration
			// order changes, existing filters no longer match in setStateOutOfQuery().
			String strIndexOfDesc = 
				new Integer(
						guiAttConfig.indexOf(
								"attributeDescription", m_guiAttributeDescription))
				.toString();
			for(DynaQIDentifiableFilter idFilter : llFilterz){
				idFilter.setStringID(strIndexOfDesc);
			}
		}
		catch(Exception ex)
		{
			// Any checked failure is rethrown unchecked, so callers get no partial list.
			throw new RuntimeException(ex);
		}
		return llFilterz;
	}

	@Override
	public IdentifiableQueryString getQueryExpansionString() {
		return new IdentifiableQueryString();
	}

	@Override
	public List<String> getSelectedAttributeNames() {
		return new LinkedList<String>();
	}

	@Override
	public IdentifiableQueryString getSubQueryString() {
		return new IdentifiableQueryString();
	}

	/**
	 * Resets this {@link AttributeRepresentation}. 
	 */
	public void reset(){
		
		/*
		 * normalerweise sind alle Filterz eines AttributeDescriptors entweder vom gleichen
		 * Datentyp ODER sind vom Lucene-Date-Format mit dem Fast-Index-Date-Formt.
		 * Von daher reicht es also hier fuer den ersten innerhalb der attributeDescription
		 * den luceneDatatype zu erfragen. 
		 */
		String strIndexAttName = m_guiAttributeDescription.getFirstAsString("indexAttName");
		String strType = m_attSectionPanel.getSectionsContainerPanel().getGuiAttributeConfig().getAttributeType4(strIndexAttName);
		
		/*
		 * wenn es ein Date- oder Time-Format ist, dann steht das Format in der TextBox
		 */
		if(strType.equals("Date_LuceneFormat") ||
				strType.equals("Date_FastIndexMapping")
				){
			m_textField.setText("dd.mm.yyyy");
		}
		
		else if(strType.equals("Time_LuceneFormat") ||
				strType.equals("Time_FastIndexMapping")
				){
			m_textField.setText("hh:mm");
		}
		else{
			m_textField.setText("");
		}
	}
	
	public void setStateOutOfQuery(GarviVikQuery query) {
		/*
		 * das, was die Reset-Methode macht, kann ich auch hier nutzen
		 */
		reset();
		Filter filter2Set = null;
		//und auf die "richtige" suche ich jetzt mich
		MultiValueConfiguration guiAttConfig = 
			m_attSectionPanel.getSectionsContainerPanel().
			getGuiAttributeConfig().getAttributeConfiguration();
		String strIndexOfDesc = 
			new Integer(
					guiAttConfig.indexOf(
							"attributeDescription", m_guiAttributeDescription))
			.toString();
		
		// If several filters carry this ID, the last one in the list wins.
		for(Filter filter : query.getUserQueryFilters()){
			if(
					(filter instanceof DynaQIDentifiableFilter) && 
					strIndexOfDesc.equals(
							((DynaQIDentifiableFilter)filter).getStringID())
			){
				filter2Set = filter;
			}
		}
		if(filter2Set == null){
			return;
		}
		
		// Assumes a matching ID always belongs to a GarviVikQueryFilter; any other
		// DynaQIDentifiableFilter with this ID would throw ClassCastException here.
		String strOriginQueryString = ((GarviVikQueryFilter)filter2Set).getOriginQueryString();
		String strIndexAttName = m_guiAttributeDescription.getFirstAsString("indexAttName");
		String strLabelValue = 
			m_attSectionPanel.getSectionsContainerPanel().getGuiAttributeConfig()
			.luceneValue2LabelValue(strIndexAttName, strOriginQueryString);

		m_textField.setText(strLabelValue);
		
		/*
		 * neues Caret-Objekt mit der alten Blinkrate setzen und den Caret
		 * hinter das Ende des gesetzten Textes stellen
		 */
		Caret oldCaret = m_textField.getCaret();
		// Replacing the caret keeps the old blink rate and puts the cursor after the restored
		// text.
		DefaultCaret newCaret = new DefaultCaret();
		
        newCaret.setBlinkRate(oldCaret.getBlinkRate());
        m_textField.setCaret(newCaret);
        m_textField.setCaretPosition(m_textField.getText().length());
	}
}
