package org.garvivik.search.pull.sections;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

import org.garvivik.util.swing.SwingUtilz;

/**
 * Shows and hides one section of a SectionsContainerPanel: the section sits in the layout row
 * m_layoutRow4Section, the row above it holds the section's own button. A section has two buttons, one
 * in the row of section buttons and one above the section, each the other's sister; both show the same
 * state.
 */
public class SectionButton extends JToggleButton implements ActionListener
{
	private static final long serialVersionUID = 1L;

	/** The layout row of the section; the row above holds the button above the section. */
	public int m_layoutRow4Section;

	public Component m_relatedSectionPanel;

	public SectionButton m_sectionButtonSister;

	protected final SectionsContainerPanel m_sectionsContainerPanel;

	public SectionButton(SectionsContainerPanel sectionsContainerPanel, String strSectionName)
	{
		super(strSectionName);
		m_sectionsContainerPanel = sectionsContainerPanel;
		addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Swing toggles the selection before the action fires, so isSelected already holds the new
		// state.
		showSection(isSelected());
	}

	/**
	 * Hides the section.
	 */
	public void reset()
	{
		showSection(false);
	}

	protected void showSection(boolean bShow)
	{
		// setSelected fires no action event, so updating the sister does not call back into
		// showSection.
		setSelected(bShow);
		if (m_sectionButtonSister != null)
			m_sectionButtonSister.setSelected(bShow);
		TableLayout layout = (TableLayout) m_sectionsContainerPanel.getLayout();
		double dSize = bShow ? TableLayout.PREFERRED : 0;
		// The button row and the section row get the same height, PREFERRED or 0, so both vanish
		// together. m_layoutRow4Section must be at least 1, and the container must use
		// TableLayout.
		layout.setRow(m_layoutRow4Section - 1, dSize);
		layout.setRow(m_layoutRow4Section, dSize);
		m_sectionsContainerPanel.revalidate();
		m_sectionsContainerPanel.repaint();
		SwingUtilz.packWindowAncestorOf(m_sectionsContainerPanel);
	}
}
