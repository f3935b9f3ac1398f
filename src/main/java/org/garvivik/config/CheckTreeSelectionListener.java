package org.garvivik.config;

import java.util.Enumeration;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A click on a node of a {@link JCheckTree} checks it with its subtree, or unchecks it if it was checked; the nodes
 * above it become partly checked while one of their descendants is checked. The tree's selection is cleared again,
 * so the next click on the same node counts as well.
 */
public class CheckTreeSelectionListener implements TreeSelectionListener
{
	private JCheckTree m_tree;

	public CheckTreeSelectionListener(JCheckTree tree)
	{
		m_tree = tree;
	}

	public void valueChanged(TreeSelectionEvent e)
	{
		TreePath path = m_tree.getSelectionPath();
		if (path == null) return;
		// Clearing fires this listener again with no selection path, which the null check ends.
		// Without the clear, a second click on the same row would raise no event.
		m_tree.clearSelection();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		if (!(node.getUserObject() instanceof Checkable)) return;

		// A partly checked node is not selected, so a click on it checks it, as on an unchecked
		// node.
		boolean bCheck = !((Checkable) node.getUserObject()).isSelected();
		// The node is the first element of its own preorder, so it is set along with its subtree.
		// Only children already read are reached; children read later take their state from this
		// node.
		Enumeration<TreeNode> subTree = node.preorderEnumeration();
		while (subTree.hasMoreElements())
		{
			Object userObject = ((DefaultMutableTreeNode) subTree.nextElement()).getUserObject();
			if (!(userObject instanceof Checkable)) continue;
			((Checkable) userObject).setSelected(bCheck);
			((Checkable) userObject).setSelctionState(bCheck ? 2 : 0);
		}

		// Walks up to the first node that is not Checkable (the header). Ancestors become partly
		// checked at most here, even when all their children are checked.
		for (TreeNode parent = node.getParent(); parent != null; parent = parent.getParent())
		{
			Object userObject = ((DefaultMutableTreeNode) parent).getUserObject();
			if (!(userObject instanceof Checkable)) break;
			((Checkable) userObject).setSelected(false);
			((Checkable) userObject).setSelctionState(hasCheckedDescendant((DefaultMutableTreeNode) parent) ? 1 : 0);
		}
		m_tree.repaint();
	}

	private boolean hasCheckedDescendant(DefaultMutableTreeNode node)
	{
		Enumeration<TreeNode> subTree = node.preorderEnumeration();
		// Skips the node itself, the first element of its own preorder.
		subTree.nextElement();
		while (subTree.hasMoreElements())
		{
			Object userObject = ((DefaultMutableTreeNode) subTree.nextElement()).getUserObject();
			if (userObject instanceof Checkable && ((Checkable) userObject).getSelectionState() != 0) return true;
		}
		return false;
	}
}
