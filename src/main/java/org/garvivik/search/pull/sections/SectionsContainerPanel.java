/*
 * Builds the sectioned search form from the attribute configuration. Attribute descriptions are
 * grouped by their searchRepresentationSection name in alphabetical order, and each group gets one
 * AttSectionPanel; fixed Contextualization and Dynamic Sliders sections follow. Each section gets
 * two linked SectionButtons: one in the shared button bar at the top, and one in a zero-height
 * layout row directly above the section panel. reset and setStateOutOfQuery pass on to every
 * section panel, and a popup on the button bar resets all SectionButtons in it.
 */
package org.garvivik.search.pull.sections;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.collections.MultiValueTreeMap;
import de.dfki.inquisitor.ui.tablelayout.TableLayoutUtil;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.garvivik.config.AttributeConfig;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.search.pull.ConfigurableSearchingView;
import org.garvivik.util.swing.ChangeComponentRowPanel;

public class SectionsContainerPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 4684712380847507120L;

	/**
	 * Holds only the configuration-driven section panels, in alphabetical section order. The
	 * Contextualization and Dynamic Sliders panels live in their own fields and are reached
	 * separately by reset and setStateOutOfQuery.
	 */
	protected LinkedList<AttSectionPanel> m_attributeSectionPanels;
	protected final ConfigurableSearchingView m_configurableSearchingView;
	protected ContextualizationPanel m_contextDocsPanel;
	protected AttributeConfig m_guiAttributeConfig;
	protected JPopupMenu m_resetContextMenu;
	protected ChangeComponentRowPanel m_sectionButtonsPanel;
	protected TermSliderzPanel m_termSliderzPanel;

	/**
	 * Layout of this panel as returned by TableLayoutUtil; its row count is read to tell each
	 * SectionButton which row its section occupies.
	 */
	protected TableLayout m_tableLayout;

	public SectionsContainerPanel(final ConfigurableSearchingView configurableSearchingView2) throws Exception {
		m_attributeSectionPanels = new LinkedList<AttSectionPanel>();

		m_contextDocsPanel = new ContextualizationPanel(this);
		m_sectionButtonsPanel = new ChangeComponentRowPanel();
		m_termSliderzPanel = new TermSliderzPanel(this);

		m_configurableSearchingView = configurableSearchingView2;

		m_tableLayout = TableLayoutUtil.addTableLayout(this, "", 3, 3);
		TableLayoutUtil.appendSeparatorRow(this);
		m_resetContextMenu = new JPopupMenu();
		JMenuItem resetItem = new JMenuItem("reset all sections");
		resetItem.setActionCommand("resetAllSections");
		resetItem.addActionListener(this);
		m_resetContextMenu.add(resetItem);
		// The popup is checked on click, press and release because Swing platforms differ in which
		// of these events reports isPopupTrigger.
		m_sectionButtonsPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					m_resetContextMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}

			@Override
			public void mousePressed(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					m_resetContextMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					m_resetContextMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
		// Row for the shared button bar, added before any section rows so that it stays at the
		// top.
		TableLayoutUtil.appendRows(this, "p");
		TableLayoutUtil.addCompo(this, m_sectionButtonsPanel, "f,f", "f");
		// read the currently loaded configuration
		m_guiAttributeConfig = new AttributeConfig();
		// read all configured section names and sort them by
		// alphabet ...
		MultiValueTreeMap<String, MultiValueConfiguration> sortedSections = new MultiValueTreeMap<String, MultiValueConfiguration>(LinkedList.class);
		// Descriptions without a searchRepresentationSection value are skipped and appear in no
		// section. The tree map keeps section names sorted and collects descriptions with the same
		// name in a list.
		final Collection<MultiValueConfiguration> hsAttDescs = m_guiAttributeConfig.getAttDescriptionInstances();
		for (MultiValueConfiguration attDesc : hsAttDescs) {
			String strSectionName = attDesc.getFirstAsString("searchRepresentationSection");
			if (strSectionName != null) {
				sortedSections.add(strSectionName, attDesc);
			}
		}
		LinkedHashSet<MultiValueConfiguration> attDescs4SectionPanel = new LinkedHashSet<MultiValueConfiguration>();
		// Flattens the map into one entry per description, so entries of the same section sit next
		// to each other; the loop below closes a group when the next entry's name differs.
		// Example: sections A, A, B give section A with two descriptions, closed at index 1, and B
		// with one, closed at index 2.
		final List<Map.Entry<String, MultiValueConfiguration>> sortedSectionEntries = sortedSections
				.entryList();
		for (int i = 0; i < sortedSectionEntries.size(); i++) {
			Map.Entry<String, MultiValueConfiguration> sortedSectionEntry = sortedSectionEntries.get(i);
			String strSectionName = sortedSectionEntry.getKey();
			MultiValueConfiguration attDesc = sortedSectionEntry.getValue();
			attDescs4SectionPanel.add(attDesc);
			String strNextSectionName;
			// For the last entry a fixed literal serves as the next name, so the comparison below
			// also closes the final group.
			if ( i == sortedSectionEntries.size() - 1 ) {
				strNextSectionName = "HitzliPutzliSäctionGibtsNed";
			} else {
				strNextSectionName = sortedSectionEntries.get(i + 1).getKey();
			}
			if (!strSectionName.equals(strNextSectionName)) {
				// for each sorted section
				// enter a new button into the
				// page-layout ...
				AttSectionPanel attSectionPanel = new AttSectionPanel(this);
				attSectionPanel.setAttDescriptions(attDescs4SectionPanel);
				SectionButton button4SectionButtonsPanel = new SectionButton(this, strSectionName);
				button4SectionButtonsPanel.m_relatedSectionPanel = attSectionPanel;
				// Read before the two rows below are appended, so with zero-based rows numRow + 1
				// is the index of the row that will hold the section panel rather than its button.
				button4SectionButtonsPanel.m_layoutRow4Section = m_tableLayout.getNumRow() + 1;
				m_sectionButtonsPanel.addComponent(button4SectionButtonsPanel);
				SectionButton button4SectionPanel = new SectionButton(this, strSectionName);
				button4SectionPanel.m_relatedSectionPanel = attSectionPanel;
				button4SectionPanel.m_layoutRow4Section = m_tableLayout.getNumRow() + 1;
				// The two buttons point at each other, tying the one in the top bar and the one
				// above the panel to the same section.
				button4SectionPanel.m_sectionButtonSister = button4SectionButtonsPanel;
				button4SectionButtonsPanel.m_sectionButtonSister = button4SectionPanel;
				// Both rows start at height 0, so the button and the panel take no space until
				// their row size is changed.
				TableLayoutUtil.appendRows(this, "0");
				TableLayoutUtil.addCompo(this, button4SectionPanel, "f,f", "f");
				TableLayoutUtil.appendRows(this, "0");
				TableLayoutUtil.addCompo(this, attSectionPanel, "f,f", "f");
				m_attributeSectionPanels.add(attSectionPanel);
				// Starts a fresh set so the next group does not share descriptions with the one
				// just handed to the panel.
				attDescs4SectionPanel = new LinkedHashSet<MultiValueConfiguration>();
			}
		}
		{
			// for the contextualization sub panel ...
			SectionButton button4SectionButtonsPanel = new SectionButton(this, "Contextualization");
			// Same two-button, two-row pattern as above, but for the fixed contextualization
			// panel, which is not added to m_attributeSectionPanels.
			button4SectionButtonsPanel.m_relatedSectionPanel = m_contextDocsPanel;
			button4SectionButtonsPanel.m_layoutRow4Section = m_tableLayout.getNumRow() + 1;
			m_sectionButtonsPanel.addComponent(button4SectionButtonsPanel);
			SectionButton button4SectionPanel = new SectionButton(this, "Contextualization");
			button4SectionPanel.m_relatedSectionPanel = m_contextDocsPanel;
			button4SectionPanel.m_layoutRow4Section = m_tableLayout.getNumRow() + 1;
			button4SectionPanel.m_sectionButtonSister = button4SectionButtonsPanel;
			button4SectionButtonsPanel.m_sectionButtonSister = button4SectionPanel;
			TableLayoutUtil.appendRows(this, "0");
			TableLayoutUtil.addCompo(this, button4SectionPanel, "f,f", "f");
			TableLayoutUtil.appendRows(this, "0");
			TableLayoutUtil.addCompo(this, m_contextDocsPanel, "f,f", "f");
		}
		{
			// for the TermSliderzPanel sub panel ...
			SectionButton button4SectionButtonsPanel = new SectionButton(this, "Dynamic Sliders");
			// Same pattern again for the term slider panel, placed last both in the layout and in
			// the button bar.
			button4SectionButtonsPanel.m_relatedSectionPanel = m_termSliderzPanel;
			button4SectionButtonsPanel.m_layoutRow4Section = m_tableLayout.getNumRow() + 1;
			m_sectionButtonsPanel.addComponent(button4SectionButtonsPanel);
			SectionButton button4SectionPanel = new SectionButton(this, "Dynamic Sliders");
			button4SectionPanel.m_relatedSectionPanel = m_termSliderzPanel;
			button4SectionPanel.m_layoutRow4Section = m_tableLayout.getNumRow() + 1;
			button4SectionPanel.m_sectionButtonSister = button4SectionButtonsPanel;
			button4SectionButtonsPanel.m_sectionButtonSister = button4SectionPanel;
			TableLayoutUtil.appendRows(this, "0");
			TableLayoutUtil.addCompo(this, button4SectionPanel, "f,f", "f");
			TableLayoutUtil.appendRows(this, "0");
			TableLayoutUtil.addCompo(this, m_termSliderzPanel, "f,f", "f");
		}
		// Applies the current look and feel to the whole freshly built component tree.
		SwingUtilities.updateComponentTreeUI(this);
	}

	/**
	 * Handles the popup's reset item by calling reset on each SectionButton in the top bar; the
	 * type check skips any other components that panel holds.
	 */
	public void actionPerformed(final ActionEvent e) {
		if (e.getActionCommand().equals("resetAllSections")) {
			for (Component sectionButton : m_sectionButtonsPanel
					.getComponents()) {
				if ( sectionButton instanceof SectionButton ) {
					((SectionButton) sectionButton).reset();
				}
			}
		}
	}

	public LinkedList<AttSectionPanel> getAttributeSectionPanels() {
		return m_attributeSectionPanels;
	}

	public ConfigurableSearchingView getConfigurableSearchingView() {
		return m_configurableSearchingView;
	}

	public ContextualizationPanel getContextDocsPanel() {
		return m_contextDocsPanel;
	}

	public AttributeConfig getGuiAttributeConfig() {
		return m_guiAttributeConfig;
	}

	public ChangeComponentRowPanel getSectionButtonsPanel() {
		return m_sectionButtonsPanel;
	}

	public TermSliderzPanel getTermSliderzPanel() {
		return m_termSliderzPanel;
	}

	/**
	 * Returns every section to its initial state: configured sections first, then term sliders,
	 * then contextualization.
	 */
	public void reset() {
		for (AttSectionPanel attSectionPanel : getAttributeSectionPanels()) {
			attSectionPanel.reset();
		}
		m_termSliderzPanel.reset();
		m_contextDocsPanel.reset();
	}

	/**
	 * Copies the query's state into every section; a null query leaves all sections as they are.
	 */
	public void setStateOutOfQuery(final GarviVikQuery garvivikQuery2Represent) throws Exception {
		if (garvivikQuery2Represent == null) {
			return;
		}
		for (AttSectionPanel attSectionPanel : m_attributeSectionPanels) {
			attSectionPanel.setStateOutOfQuery(garvivikQuery2Represent);
		}
		m_contextDocsPanel.setStateOutOfQuery(garvivikQuery2Represent);
		m_termSliderzPanel.setStateOutOfQuery(garvivikQuery2Represent);
	}

}
