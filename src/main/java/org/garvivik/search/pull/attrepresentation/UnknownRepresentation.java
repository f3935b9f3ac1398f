/*
 * Fills one row of an attribute section with a grey notice that names the attribute's label and
 * its guiRepresentation value, and adds nothing else to the search. append2SectionPanel appends
 * that row to the layout it is handed. Every query method returns a new empty object, and reset
 * and setStateOutOfQuery keep no state.
 */
package org.garvivik.search.pull.attrepresentation;

import de.dfki.inquisitor.collections.ConfigurationException;
import de.dfki.inquisitor.collections.MultiValueConfiguration;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;
import info.clearthought.layout.TableLayoutConstraints;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;

import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.IdentifiableQueryString;
import org.garvivik.search.pull.sections.AttSectionPanel;

/**
 * Stands for an attribute description whose guiRepresentation is none of the known ones: it takes a row
 * of the section panel that names the attribute and the unknown representation, and adds nothing to a
 * query.
 */
public class UnknownRepresentation extends AttributeRepresentation
{
	private final AttSectionPanel m_attSectionPanel;

	public UnknownRepresentation(AttSectionPanel attSectionPanel, MultiValueConfiguration attributeDescription)
	{
		super(attributeDescription);
		m_attSectionPanel = attSectionPanel;
	}

	@Override
	public void append2SectionPanel(AttSectionPanel attSectionPanel, TableLayout attSectionPanelLayout)
			throws ConfigurationException
	{
		// With no column in the layout, the span built below would run from column 0 to -1, so one
		// FILL column is inserted first; its index comes from the layout of the panel held in
		// m_attSectionPanel, not the one passed in.
		if (attSectionPanelLayout.getNumColumn() == 0)
			attSectionPanelLayout.insertColumn(m_attSectionPanel.getTableLayout().getNumColumn(), TableLayout.FILL);
		// Inserting at the current row count appends at the end, so iRow is the new row's index.
		attSectionPanelLayout.insertRow(attSectionPanelLayout.getNumRow(), TableLayout.PREFERRED);
		int iRow = attSectionPanelLayout.getNumRow() - 1;
		JLabel label = new JLabel("<html>" + m_guiAttributeDescription.getFirstAsString("label")
				+ ": <font color=\"#999999\">unknown representation '"
				+ m_guiAttributeDescription.getFirstAsString("guiRepresentation") + "'</font></html>");
		// One label spans from column 0 to the last column of the new row, left-aligned and
		// vertically centred.
		attSectionPanel.add(label, new TableLayoutConstraints(0, iRow, attSectionPanelLayout.getNumColumn() - 1, iRow,
				TableLayoutConstants.LEFT, TableLayoutConstants.CENTER));
	}

	@Override
	public IdentifiableQueryString getQueryExpansionString()
	{
		// A new empty string each call, so this attribute adds no terms to the expansion.
		return new IdentifiableQueryString();
	}

	@Override
	public List<String> getSelectedAttributeNames() throws ConfigurationException
	{
		// Empty, because this representation has no input a user could select.
		return new LinkedList<String>();
	}

	@Override
	public IdentifiableQueryString getSubQueryString()
	{
		return new IdentifiableQueryString();
	}

	@Override
	public void reset()
	{
	}

	@Override
	public void setStateOutOfQuery(GarviVikQuery query) throws ConfigurationException
	{
	}
}
