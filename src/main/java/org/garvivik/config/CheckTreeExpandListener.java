package org.garvivik.config;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;

/**
 * Reads the children of a {@link JCheckTree} node when it is first expanded: the sub folders of a folder, or of an
 * IMAP folder. A child of a checked node is checked, of an unchecked node unchecked; the children of a partly checked
 * node take their state from the checked names the tree was given.
 */
public class CheckTreeExpandListener implements TreeWillExpandListener
{
	private ArrayList<String> m_alCheckedNodes;

	private boolean m_bShowHiddenFolders = false;

	public CheckTreeExpandListener(ArrayList<String> checkedNodeList)
	{
		m_alCheckedNodes = checkedNodeList != null ? checkedNodeList : new ArrayList<String>();
	}

	/** true: hidden folders (names starting with '.') are shown; false: they are kept out of the tree */
	public void setHiddenFolderBehaviour(boolean bShowHiddenFolders)
	{
		m_bShowHiddenFolders = bShowHiddenFolders;
	}

	public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
		// Only a Checkable node whose single child is still the String placeholder is read. After
		// that, later expansions leave it alone, and a folder found to have no sub folders is not
		// read again.
		if (!(node.getUserObject() instanceof Checkable) || node.getChildCount() != 1
				|| !(((DefaultMutableTreeNode) node.getFirstChild()).getUserObject() instanceof String))
			return;
		Checkable parent = (Checkable) node.getUserObject();
		ArrayList<CheckTreeMutableTreeNode> alChildren = new ArrayList<CheckTreeMutableTreeNode>();
		try
		{
			if (parent instanceof Folder)
			{
				// listed through the store's own folder object: ImapFolderChecker takes '/' as separator, the server
				// may have another
				Folder folder = ((Folder) parent).getStore().getFolder(((Folder) parent).getFullName());
				for (Folder child : folder.list())
				{
					int iState = getState(parent, child.getFullName(), child.getSeparator());
					alChildren.add(new CheckTreeMutableTreeNode(new ImapFolderChecker(child.getFullName(), child.getStore(), iState == 2, iState)));
				}
			}
			else
			{
				File[] dirs = ((File) parent).listFiles(new FileFilter()
				{
					public boolean accept(File file)
					{
						return file.isDirectory();
					}
				});
				// listFiles gives null when the folder cannot be read; the node then shows no
				// children instead of failing.
				if (dirs == null) dirs = new File[0];
				// listFiles promises no order, so the children are sorted by path.
				Arrays.sort(dirs);
				for (File dir : dirs)
				{
					int iState = getState(parent, dir.getPath(), File.separatorChar);
					alChildren.add(new CheckTreeMutableTreeNode(new DirectoryChecker(dir.getPath(), iState == 2, iState)));
				}
			}
		}
		catch (MessagingException e)
		{
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not list the folders of " + parent, e);
			// The veto keeps the node collapsed with its placeholder, so a later expansion tries
			// again.
			throw new ExpandVetoException(event, e.getMessage());
		}

		// The placeholder goes only now, after all children were listed, so a failed listing
		// leaves the node as it was.
		node.removeAllChildren();
		for (CheckTreeMutableTreeNode child : alChildren)
		{
			// Each child gets its own placeholder, so it shows an expand handle and is read on its
			// first expansion.
			CheckTreeTools.createDummy(child);
			node.add(child);
		}
		// Hidden children are moved aside after all children are in, so they can be put back later
		// without reading the folder again.
		if (!m_bShowHiddenFolders) ((CheckTreeMutableTreeNode) node).removeHiddenChildrenFromRealChildren();
		((DefaultTreeModel) ((JTree) event.getSource()).getModel()).nodeStructureChanged(node);
	}

	public void treeWillCollapse(TreeExpansionEvent event)
	{
	}

	/**
	 * State of the child named strName. A checked or unchecked parent passes its own state on.
	 * Under a partly checked parent, a name in the checked list gives 2; a name that begins a
	 * checked name, followed by the separator, gives 1. For example, "a/b" with "a/b/c" checked
	 * gives 1, but "a/bc" does not count for "a/b".
	 */
	private int getState(Checkable parent, String strName, char cSeparator)
	{
		if (parent.getSelectionState() != 1) return parent.getSelectionState();
		if (m_alCheckedNodes.contains(strName)) return 2;
		for (String strChecked : m_alCheckedNodes)
			if (strChecked.startsWith(strName + cSeparator)) return 1;
		return 0;
	}
}
