package org.garvivik.search.pull.attrepresentation;

import de.dfki.inquisitor.collections.ConfigurationException;
import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.garvivik.core.GarviVikException;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.IdentifiableQueryString;
import org.garvivik.search.pull.ConfigurableSearchingView;
import org.garvivik.search.pull.sections.AttSectionPanel;

/**
 * A facet of the attribute's values as they are in the index: a button opens a menu with the values of
 * the attribute's index fields, and the documents are restricted to those with one of the checked values
 * (no value checked: no restriction). Subclasses change the menu entries and how they map to the values
 * searched for.
 */
public class AttContentSelection_ContentAsIs extends AttributeRepresentation
{
	/**
	 * Separates the checked entries in the sub query's attribute "checkedEntries".
	 */
	protected static final String ENTRY_SEPARATOR = "\n";

	private final AttSectionPanel m_attSectionPanel;

	/**
	 * The checked menu entries, in the order they were checked.
	 */
	protected LinkedHashSet<String> m_hsCheckedEntries = new LinkedHashSet<String>();

	protected JButton m_menuButton = new JButton();

	public AttContentSelection_ContentAsIs(AttSectionPanel attSectionPanel, MultiValueConfiguration attributeDescription)
	{
		super(attributeDescription);
		m_attSectionPanel = attSectionPanel;
		m_menuButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				showMenu();
			}
		});
		refreshButtonText();
	}

	@Override
	public void append2SectionPanel(AttSectionPanel panel2append, TableLayout layoutOfPanel2Append)
			throws ConfigurationException
	{
		if (layoutOfPanel2Append.getNumColumn() == 0)
			layoutOfPanel2Append.insertColumn(m_attSectionPanel.getTableLayout().getNumColumn(), TableLayout.FILL);
		layoutOfPanel2Append.insertRow(layoutOfPanel2Append.getNumRow(), TableLayout.PREFERRED);

		JPanel rowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		rowPanel.add(new JLabel(m_guiAttributeDescription.getUniqueAsString("label")));
		rowPanel.add(m_menuButton);
		int iRow = layoutOfPanel2Append.getNumRow() - 1;
		panel2append.add(rowPanel, new TableLayoutConstraints(0, iRow, layoutOfPanel2Append.getNumColumn() - 1, iRow,
				TableLayoutConstants.FULL, TableLayoutConstants.CENTER));
	}

	/**
	 * Checks or unchecks the given menu entries.
	 */
	public void checkValues(Set<String> hsMenuValues, boolean bSelect)
	{
		// The set keeps the check order; checking an entry again leaves its position unchanged.
		if (bSelect)
			m_hsCheckedEntries.addAll(hsMenuValues);
		else
			m_hsCheckedEntries.removeAll(hsMenuValues);
		refreshButtonText();
	}

	@Override
	public IdentifiableQueryString getQueryExpansionString()
	{
		// This facet adds no query expansion terms.
		return new IdentifiableQueryString();
	}

	@Override
	public List<String> getSelectedAttributeNames() throws ConfigurationException
	{
		// It selects no attributes for the user's query terms to be searched in.
		return new LinkedList<String>();
	}

	/**
	 * One required group that matches the checked values in any of the attribute's index fields, e.g.
	 * +(Content\-Type:"text/plain" Content\-Type:"text/html"); empty without checked values. The ID is
	 * the position of the attribute description in the configuration.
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
		identifiableQueryString.setStringID(String.valueOf(getDescriptionIndex()));

		StringBuilder strbQueryTerms = new StringBuilder();
		// One clause per checked value and index field. Example: 2 values and 2 fields give 4
		// clauses in the group.
		for (String strValue : getCheckedValues2Search4())
			for (String strAttName : m_guiAttributeDescription.getAllAsString("indexAttName"))
				strbQueryTerms.append(' ').append(QueryParser.escape(strAttName)).append(":\"")
						.append(strValue.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		if (strbQueryTerms.length() > 0)
			identifiableQueryString.setQueryString("+(" + strbQueryTerms.toString().trim() + ")");
		// Stored even when empty, so setStateOutOfQuery can restore the checks; an entry
		// containing a line break comes back as several entries.
		identifiableQueryString.addAttribute("checkedEntries", String.join(ENTRY_SEPARATOR, m_hsCheckedEntries));
		return identifiableQueryString;
	}

	@Override
	public void reset()
	{
		m_hsCheckedEntries.clear();
		refreshButtonText();
	}

	@Override
	public void setStateOutOfQuery(GarviVikQuery query) throws ConfigurationException
	{
		m_hsCheckedEntries.clear();
		String strIndexOfDesc = String.valueOf(getDescriptionIndex());
		for (IdentifiableQueryString subQuery : query.getUserSubQueryStrings())
		{
			// Sub queries are matched by the description index, the ID set in getSubQueryString.
			if (!strIndexOfDesc.equals(subQuery.getStringID()))
				continue;
			String strCheckedEntries = subQuery.getAttributeValue("checkedEntries");
			// Splitting an empty string would give one empty entry, hence the check.
			if (strCheckedEntries != null && !strCheckedEntries.isEmpty())
				m_hsCheckedEntries.addAll(Arrays.asList(strCheckedEntries.split(ENTRY_SEPARATOR)));
			// Only the first sub query with this ID is used.
			break;
		}
		refreshButtonText();
	}

	/**
	 * @return the values searched for: here the checked menu entries themselves
	 */
	protected ArrayList<String> getCheckedValues2Search4() throws GarviVikException, ConfigurationException
	{
		return new ArrayList<String>(m_hsCheckedEntries);
	}

	/**
	 * @return the values of the attribute's index fields in the index, sorted
	 */
	protected ArrayList<String> getMenuEntries() throws Exception
	{
		TreeSet<String> tsValues = new TreeSet<String>();
		Collection<String> colIndexAttNames = m_guiAttributeDescription.getAllAsString("indexAttName");
		for (String strIndexAttName : colIndexAttNames)
			tsValues.addAll(m_attSectionPanel.getSectionsContainerPanel().getConfigurableSearchingView()
					.getluceneIndexSet().getAllFieldTerms(strIndexAttName));
		return new ArrayList<String>(tsValues);
	}

	protected int getDescriptionIndex()
	{
		// The ID is this position, so a saved query restores into whatever description now stands
		// there.
		return m_attSectionPanel.getSectionsContainerPanel().getGuiAttributeConfig().getAttributeConfiguration()
				.indexOf("attributeDescription", m_guiAttributeDescription);
	}

	protected void refreshButtonText()
	{
		m_menuButton.setText(m_hsCheckedEntries.isEmpty() ? "all" : String.join(", ", m_hsCheckedEntries));
	}

	/**
	 * Shows the menu entries as check boxes under the button; a change of a check box runs the search
	 * again into the current result view.
	 */
	protected void showMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		try
		{
			for (final String strEntry : getMenuEntries())
			{
				final JCheckBoxMenuItem item = new JCheckBoxMenuItem(strEntry, m_hsCheckedEntries.contains(strEntry));
				item.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						checkValues(java.util.Collections.singleton(strEntry), item.isSelected());
						searchAgain();
					}
				});
				menu.add(item);
			}
		}
		catch (Exception e)
		{
			Logger.getLogger(AttContentSelection_ContentAsIs.class.getName()).log(Level.SEVERE, "Error", e);
		}
		// Also shown when reading the values failed and the error was logged.
		if (menu.getComponentCount() == 0)
			menu.add(new JLabel(" no values in the index "));
		menu.show(m_menuButton, 0, m_menuButton.getHeight());
	}

	protected void searchAgain()
	{
		try
		{
			ConfigurableSearchingView configurableSearchingView = m_attSectionPanel.getSectionsContainerPanel()
					.getConfigurableSearchingView();
			// No search without a result view to refresh, or while the view is being reset or set
			// from a query.
			if (configurableSearchingView.getAssociatedResultView() == null || configurableSearchingView.isInViewRefreshMode())
				return;
			// Forces the current result view; the previous mode is set back after the search.
			boolean bOldMode = configurableSearchingView.getSearchingModesPanel().setNewResultViewMode(false);
			configurableSearchingView.search();
			configurableSearchingView.getSearchingModesPanel().setNewResultViewMode(bOldMode);
		}
		catch (Exception ex)
		{
			Logger.getLogger(AttContentSelection_ContentAsIs.class.getName()).log(Level.SEVERE, "Error", ex);
		}
	}
}
