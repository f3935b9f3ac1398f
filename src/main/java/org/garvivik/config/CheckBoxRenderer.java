package org.garvivik.config;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws a {@link Checkable} node of a {@link JCheckTree} as a check box with its name: ticked when checked, pressed
 * (greyed) when partly checked; other nodes (the header) as plain tree labels.
 */
public class CheckBoxRenderer extends JCheckBox implements TreeCellRenderer
{
	private static final long serialVersionUID = 1L;

	private DefaultTreeCellRenderer m_labelRenderer = new DefaultTreeCellRenderer();

	public CheckBoxRenderer()
	{
		// Not opaque, so the tree's own background shows behind the check box on every row,
		// selected or not.
		setOpaque(false);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus)
	{
		// Every node of the tree is a DefaultMutableTreeNode; a user object that is not Checkable
		// (the header or the "..." placeholder) is drawn as a plain label.
		Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
		if (!(userObject instanceof Checkable))
			return m_labelRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		int iState = ((Checkable) userObject).getSelectionState();
		setText(userObject.toString());
		setSelected(iState == 2);
		// State 1 is shown as armed and pressed at once, which Swing paints as a greyed box; only
		// state 2 is ticked.
		getModel().setArmed(iState == 1);
		getModel().setPressed(iState == 1);
		return this;
	}
}
