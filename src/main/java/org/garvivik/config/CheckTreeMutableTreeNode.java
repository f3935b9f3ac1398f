package org.garvivik.config;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a {@link JCheckTree}. While hidden folders (names starting with '.') are hidden, its hidden children are
 * kept aside, out of the tree.
 */
public class CheckTreeMutableTreeNode extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = 1L;

	private ArrayList<DefaultMutableTreeNode> m_alHiddenChildren = new ArrayList<DefaultMutableTreeNode>();

	public CheckTreeMutableTreeNode(Object userObject)
	{
		super(userObject);
	}

	/**
	 * Takes the hidden children out of the tree and keeps them aside.
	 * 
	 * @return true if a child was taken out
	 */
	public boolean removeHiddenChildrenFromRealChildren()
	{
		boolean bRemoved = false;
		// Runs backwards, so removing child i does not shift the indexes still to be visited.
		for (int i = getChildCount() - 1; i >= 0; i--)
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) getChildAt(i);
			// Only Checkable children are judged, by the name toString gives; the String
			// placeholder always stays.
			if (child.getUserObject() instanceof Checkable && child.getUserObject().toString().startsWith("."))
			{
				remove(i);
				m_alHiddenChildren.add(child);
				bRemoved = true;
			}
		}
		return bRemoved;
	}

	/**
	 * Puts the hidden children kept aside back into the tree.
	 * 
	 * @return true if a child was put back
	 */
	public boolean addHiddenChildrenToRealChildren()
	{
		boolean bAdded = !m_alHiddenChildren.isEmpty();
		for (DefaultMutableTreeNode child : m_alHiddenChildren)
			add(child);
		// Cleared, so a second call adds nothing twice.
		m_alHiddenChildren.clear();
		return bAdded;
	}
}
