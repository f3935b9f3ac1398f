package org.garvivik.search.pull;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The searching modes of a searching view: whether a search shows its results in a new result view
 * (otherwise in the result view of the perspective, a new one only if there is none).
 */
public class SearchingModesPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	protected JCheckBox m_newResultViewCheckBox = new JCheckBox("results in a new result view", false);

	public SearchingModesPanel()
	{
		// Right-aligned, 5 pixels between components and no vertical gap.
		super(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		add(m_newResultViewCheckBox);
	}

	public boolean isNewResultViewMode()
	{
		return m_newResultViewCheckBox.isSelected();
	}

	/**
	 * @return the mode before
	 */
	public boolean setNewResultViewMode(boolean bNewResultViewMode)
	{
		// The returned mode lets a caller switch temporarily and restore it afterwards.
		boolean bOldMode = m_newResultViewCheckBox.isSelected();
		m_newResultViewCheckBox.setSelected(bNewResultViewMode);
		return bOldMode;
	}
}
