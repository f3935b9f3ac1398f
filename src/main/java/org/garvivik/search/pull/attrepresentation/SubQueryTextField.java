/*
 * Turns the text typed for one configured attribute into a required sub query over that
 * attribute's index fields, and restores the text from a query. The sub query is identified by the
 * position of the attribute description in the attribute configuration. setStateOutOfQuery finds
 * the sub query with that ID and reads back the typed text. Pressing Enter runs the owning
 * searching view's search and then reloads every section from the query just run.
 */
package org.garvivik.search.pull.attrepresentation;

import de.dfki.inquisitor.collections.ConfigurationException;
import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.IdentifiableQueryString;
import org.garvivik.search.pull.ConfigurableSearchingView;
import org.garvivik.search.pull.sections.AttSectionPanel;

/**
 * A text field for the attribute (documents can be dropped on it, its index terms are completed while
 * typing): the documents are restricted to those whose index fields of the attribute match the typed
 * query text. Enter in the field runs the search.
 */
public class SubQueryTextField extends AttributeRepresentation
{
	/**
	 * The owning section panel, through which the code reaches the sections container, the
	 * searching view and the attribute configuration.
	 */
	private final AttSectionPanel m_attSectionPanel;

	protected DnDAttributeTextField m_textField;

	public SubQueryTextField(AttSectionPanel attSectionPanel, MultiValueConfiguration attributeDescription)
	{
		super(attributeDescription);
		m_attSectionPanel = attSectionPanel;
		m_textField = new DnDAttributeTextField(m_attSectionPanel, this);
		m_textField.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					ConfigurableSearchingView configurableSearchingView = m_attSectionPanel.getSectionsContainerPanel()
							.getConfigurableSearchingView();
					// The search runs first, then the view is refilled from the stored last query,
					// so all sections show exactly what was searched; setStateOutOfQuery turns on
					// refresh mode, which stops other sections' listeners from searching again
					// meanwhile.
					configurableSearchingView.search();
					configurableSearchingView.setStateOutOfQuery(configurableSearchingView.getLastSearchQuery());
				}
				catch (Exception ex)
				{
					// A failing search or restore is only logged; the field keeps its text.
					Logger.getLogger(SubQueryTextField.class.getName()).log(Level.SEVERE, "Error", ex);
				}
			}
		});
	}

	@Override
	public void append2SectionPanel(AttSectionPanel panel2append, TableLayout layoutOfPanel2Append)
			throws ConfigurationException
	{
		// A column is added only to a layout without columns; the row then spans every column from
		// the first to the last.
		if (layoutOfPanel2Append.getNumColumn() == 0)
			layoutOfPanel2Append.insertColumn(m_attSectionPanel.getTableLayout().getNumColumn(), TableLayout.FILL);
		layoutOfPanel2Append.insertRow(layoutOfPanel2Append.getNumRow(), TableLayout.PREFERRED);

		// The label sits at the west with its natural width, and the text field takes the
		// remaining width.
		JPanel rowPanel = new JPanel(new BorderLayout(5, 0));
		rowPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		rowPanel.add(new JLabel(m_guiAttributeDescription.getUniqueAsString("label")), BorderLayout.WEST);
		rowPanel.add(m_textField, BorderLayout.CENTER);
		int iRow = layoutOfPanel2Append.getNumRow() - 1;
		panel2append.add(rowPanel, new TableLayoutConstraints(0, iRow, layoutOfPanel2Append.getNumColumn() - 1, iRow,
				TableLayoutConstants.FULL, TableLayoutConstants.CENTER));
	}

	@Override
	public IdentifiableQueryString getQueryExpansionString()
	{
		return new IdentifiableQueryString();
	}

	@Override
	public List<String> getSelectedAttributeNames() throws ConfigurationException
	{
		return new LinkedList<String>();
	}

	/**
	 * One required group that matches the typed text (turned into index values) in any of the
	 * attribute's index fields, e.g. +(creator:(smith jones)); empty for an empty field. The ID is the
	 * position of the attribute description in the configuration, the typed text is kept in the
	 * attribute "textFieldContent".
	 */
	@Override
	public IdentifiableQueryString getSubQueryString()
	{
		IdentifiableQueryString identifiableQueryString = new IdentifiableQueryString();
		ConfigurationValue guiRepresentation = m_guiAttributeDescription.getFirst("guiRepresentation");
		MultiValueConfiguration guiRepresentationDesc = guiRepresentation == null ? null : guiRepresentation.getDescription();
		if (guiRepresentationDesc != null)
		{
			Boolean bAssociateWithColor = guiRepresentationDesc.getFirstAsBoolean("associateWithColor");
			if (bAssociateWithColor != null)
				identifiableQueryString.setWithColor(bAssociateWithColor);
			Boolean bAssociateWithSlider = guiRepresentationDesc.getFirstAsBoolean("associateWithSlider");
			if (bAssociateWithSlider != null)
				identifiableQueryString.setWithSlider(bAssociateWithSlider);
		}
		// setStateOutOfQuery uses the same ID to find this field's sub query again.
		identifiableQueryString.setStringID(String.valueOf(m_attSectionPanel.getSectionsContainerPanel()
				.getGuiAttributeConfig().getAttributeConfiguration().indexOf("attributeDescription", m_guiAttributeDescription)));

		String strUserValue = m_textField.getText().trim();
		// The trimmed text is stored even when it is empty, so an empty field restores as empty.
		identifiableQueryString.addAttribute("textFieldContent", strUserValue);
		if (strUserValue.isEmpty())
			return identifiableQueryString;

		StringBuilder strbQueryTerms = new StringBuilder();
		try
		{
			for (String strAttName : m_guiAttributeDescription.getAllAsString("indexAttName"))
			{
				// Each index field converts the typed text on its own, and a field whose
				// conversion yields null or empty is left out; e.g. fields creator and author both
				// giving "smith" produce +(creator:(smith) author:(smith)). The converted value is
				// appended unescaped, so any query syntax in it is parsed.
				String strValue2Search4 = m_attSectionPanel.getSectionsContainerPanel().getGuiAttributeConfig()
						.labelValue2LuceneValue(strAttName, strUserValue);
				if (strValue2Search4 == null || strValue2Search4.isEmpty())
					continue;
				strbQueryTerms.append(' ').append(QueryParser.escape(strAttName)).append(":(").append(strValue2Search4)
						.append(')');
			}
		}
		catch (Exception e)
		{
			// Checked exceptions are wrapped because this method declares none.
			throw new RuntimeException(e);
		}
		// If no field produced a value, no query string is set, though the text attribute is still
		// carried.
		if (strbQueryTerms.length() > 0)
			identifiableQueryString.setQueryString("+(" + strbQueryTerms.toString().trim() + ")");
		return identifiableQueryString;
	}

	@Override
	public void reset()
	{
		m_textField.setText("");
	}

	@Override
	public void setStateOutOfQuery(GarviVikQuery query) throws ConfigurationException
	{
		String strIndexOfDesc = String.valueOf(m_attSectionPanel.getSectionsContainerPanel().getGuiAttributeConfig()
				.getAttributeConfiguration().indexOf("attributeDescription", m_guiAttributeDescription));
		// The default "" clears the field when no sub query with this ID carries the text; the
		// first matching sub query wins.
		String strText = "";
		for (IdentifiableQueryString subQuery : query.getUserSubQueryStrings())
			if (strIndexOfDesc.equals(subQuery.getStringID()) && subQuery.getAttributeValue("textFieldContent") != null)
			{
				strText = subQuery.getAttributeValue("textFieldContent");
				break;
			}
		m_textField.setText(strText);
	}
}
