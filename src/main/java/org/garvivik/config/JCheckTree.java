package org.garvivik.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**JCheckTree is a JTree which allows the selection of subtrees of a tree
  *
  * The selected nodes correspond to the links that should be
  *scanned in the respective JGarviVikTree
  */
public class JCheckTree extends JTree {


	private static final long serialVersionUID = -8231116526514865021L;
	// Defining data structure that will enable to fast check-indicate the state of each node
	// It totally replaces the "selection" mechanism of the JTree
	private DefaultMutableTreeNode top;
	/** Stores (persistent) folder names which could not be found on the IMAP server */
	private HashSet<String> notExistingFolders;

	/** Constructor: subclass of file system folder tree
	 *
	 * @param header String the header of the root node
	 * @param roots File[] top files
 	 * @param checkedNodeList list of node objects which have been marked as selected
	 */
	public JCheckTree(String header, File[] roots, ArrayList<String> checkedNodeList){
		// Defining tree model
		super();
    	// The root's user object is the header String, not a Checkable, so the preorder walks in
    	// hideHiddenFolders and showHiddenFolders skip the root.
    	top = new CheckTreeMutableTreeNode(header);

    	// We have to remember the parents of the checked nodes to
    	// display the PARTIAL ticking box
    	HashSet<File> checkedFilesParents = CheckTreeTools.createParentFiles(checkedNodeList);
    	// Adding nodes:roots
    	for (int i = 0; i < roots.length; i++) {
    		// Roots that do not exist are skipped, so the children of top need not line up index
    		// for index with roots.
    		if(roots[i].exists()) { // only existing roots are added
    			boolean status = false;
    			// Selection states are 0 for unselected, 1 for partially selected and 2 for
    			// selected. Status is true only for state 2. A null checkedNodeList leaves every
    			// root at state 0.
    			int state = 0; // Unselected
    			if (checkedNodeList != null) {
    				if (checkedNodeList.contains(roots[i].getPath())) {
    					state = 2; // Selected
    					status = true;
    				} else if (checkedFilesParents.contains(roots[i])) {
    					// A root holding a checked descendant gets state 1 with status false.
    					// getCheckedNodesHelper then descends into it instead of reporting the
    					// whole root.
    					state = 1; // Partially Selected
    					status = false; // this value is important because of the default tree selection mode
    					// if the parent is already selected, then the children's status is SELECTED
    				}
    			}

    			DirectoryChecker path = new DirectoryChecker(roots[i].getAbsolutePath(), status, state);

    			CheckTreeMutableTreeNode node = new CheckTreeMutableTreeNode(path);
    			// The placeholder child gives the node an expand handle before its real children
    			// exist. getCheckedNodesHelper recognizes it by its String user object.
    			CheckTreeTools.createDummy(node);
    			top.add(node);
    		}
    	}

        ((DefaultTreeModel)getModel()).setRoot(top);
        // Preparing Folder Checker
        this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setCellRenderer(new CheckBoxRenderer());
        // hideHiddenFolders and showHiddenFolders cast getTreeWillExpandListeners()[0] to
        // CheckTreeExpandListener, so this must stay the first will-expand listener added.
        addTreeWillExpandListener(new CheckTreeExpandListener(checkedNodeList));
        addTreeSelectionListener(new CheckTreeSelectionListener(this));
		// With a toggle count of 1000, clicks practically never expand or collapse a node. A click
		// then only changes the selection that CheckTreeSelectionListener reacts to.
		setToggleClickCount(1000); // turn of auto-click expand/collaps
	}

	/** Constructor JCheckTree with an invisible root node
	 *
	 * @param roots File[] top files
	 * @param checkedNodeList list of node objects which have been marked as selected
	 */
	public JCheckTree(File[] roots, ArrayList<String> checkedNodeList) {
		this("", roots, checkedNodeList);
		// The root handles keep the top-level nodes expandable while the empty-header root is
		// hidden.
		this.setRootVisible(false);
		this.setShowsRootHandles(true);
	}

	/** Constructor: subclass of IMAP folder tree
	 *
	 * @param header String the header of the root node
	 * @param roots Folder[] top IMAP folders
 	 * @param checkedNodeList list of node objects which have been marked as selected
	 */
	public JCheckTree(String header, Folder[] roots, ArrayList<String> checkedNodeList) {
		// Defining tree model
		try {
	    	top = new CheckTreeMutableTreeNode(header);

	    	// We have to remember the parents of the checked nodes to
	    	// display the PARTIAL ticking box
	    	Store store = roots[0].getStore();

	    	// These are checked names that the server does not have. If an exception is thrown
	    	// before this line, the field stays null.
	    	this.notExistingFolders = CheckTreeTools.findNotExistingIMAPFolders(checkedNodeList, store);
	    	HashSet<String> checkedIMAPFolderParents = CheckTreeTools.createParentIMAPFolders(checkedNodeList, store);
	    	// Adding nodes:roots
	    	for (int i = 0; i < roots.length; i++) {
	    		// the order is defined by our mail server
    			boolean status = false;
    			int state = 0; // Unselected
    			if (checkedNodeList != null) {
    				// IMAP nodes are matched by the folder's full name, whereas file roots are
    				// matched by path.
    				if (checkedNodeList.contains(roots[i].getFullName())) {
    					state = 2; // Selected
    					status = true;
    				} else if (checkedIMAPFolderParents.contains(roots[i].getFullName())) {
    					state = 1; // Partially Selected
    					status = false; // this value is important because of the default tree selection mode
    					// if the parent is already selected, then the children's status is SELECTED
    				}
    			}

    			ImapFolderChecker path = new ImapFolderChecker(roots[i].getFullName(), roots[i].getStore(), status, state);

    			CheckTreeMutableTreeNode node = new CheckTreeMutableTreeNode(path);
    			CheckTreeTools.createDummy(node);
    			top.add(node);
	    	}

		} catch (MessagingException e) {
			// On a MessagingException the tree is still set up, showing the header and the roots
			// added before the failure.
			System.out.println(e.getMessage());
		}

        ((DefaultTreeModel)getModel()).setRoot(top);
        // Preparing Folder Checker
        this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setCellRenderer(new CheckBoxRenderer());
        addTreeWillExpandListener(new CheckTreeExpandListener(checkedNodeList));
        addTreeSelectionListener(new CheckTreeSelectionListener(this));
		setToggleClickCount(1000); // turn of auto-click expand/collaps

	}

	/**
	 * Collects the checked nodes of the subtree rooted at <code>treeNode</code>.
	 *
	 * @param listCheckedNodes list the checked nodes are appended to
	 * @param treeNode root of the subtree to inspect
	 * @return the list with the checked nodes appended
	 */
	private LinkedList<Checkable> getCheckedNodesHelper(
			LinkedList<Checkable> listCheckedNodes, DefaultMutableTreeNode treeNode) {
	    // Adds all first level nodes which are checked to the
	    // list. Partial checked nodes are expanded
	    // and the method is called recursively.
		if (((Checkable)treeNode.getUserObject()).isSelected()) {
			// If a node is itself checked, its whole subtree is checked,
			// so we don't have to descend into its children
			listCheckedNodes.addLast(((Checkable)treeNode.getUserObject()));
		} else if (((Checkable)treeNode.getUserObject()).getSelectionState() == 1 ) { // Not check all of the children
			// Add only the first level checked nodes
			Enumeration<TreeNode> children = treeNode.children();
			// If the user has never opened this node, we must open and close it
			// in order to instantiate its children
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
			// A String user object marks the unexpanded placeholder. Firing will-expand lets the
			// expand listener create the real children, and firing will-collapse afterwards
			// restores the tree's visual state.
			if (child.getUserObject() instanceof String) { // it should be only one child
				try {
					TreePath path = new TreePath(treeNode.getPath());
					fireTreeWillExpand(path);
					fireTreeWillCollapse(path);
				} catch (ExpandVetoException e) {}
			}
			// The first child is read again because the expansion above may have replaced the
			// placeholder that was fetched earlier.
			listCheckedNodes = getCheckedNodesHelper(listCheckedNodes, (DefaultMutableTreeNode)treeNode.getFirstChild());
			while (children.hasMoreElements()) {
				listCheckedNodes = getCheckedNodesHelper(listCheckedNodes, (DefaultMutableTreeNode)(children.nextElement()));
			}
		}
		// Only the topmost selected nodes are collected. Nodes in state 0 add nothing, and their
		// subtrees are not visited.
		return listCheckedNodes;
	}

	/**
	 * Returns the topmost checked Checkable objects in tree order. The root is never included.
	 */
	public Object[] getCheckedNodes() {
		// Adds all first level nodes which are checked to the
	    // list. Partial checked nodes are expanded
	    // and the method is called recursively.
		LinkedList<Checkable> listCheckedNodes = new LinkedList<Checkable>();
		TreeModel model = getModel();
    	DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
    	Enumeration<TreeNode> children = root.children();
		while (children.hasMoreElements()) {
			listCheckedNodes = getCheckedNodesHelper(listCheckedNodes, (DefaultMutableTreeNode)(children.nextElement()));
		}
		return listCheckedNodes.toArray();
	}

	public File[] getCheckedNodesAsFile() {
		Object[] checkedNodes = getCheckedNodes();
		File[] checkedFiles = new File[checkedNodes.length];
		for (int i=0; i < checkedNodes.length; i++) {
			// Only valid for trees built from File roots. Every checked object must be a File, or
			// the cast throws a ClassCastException.
			checkedFiles[i] = (File)checkedNodes[i];
		}
		return checkedFiles;
	}

	public Object[] getRootNodesObjects() {
		Enumeration<TreeNode> e = top.children();
		// Holds one entry per child of top, in insertion order, meaning only the roots that
		// existed at construction.
		Object[] result = new Object[top.getChildCount()];
		for (int i=0; i < result.length; i++) {
			result[i] = ((DefaultMutableTreeNode)e.nextElement()).getUserObject();
		}
		return result;
	}

	public DefaultMutableTreeNode[] getRootNodes() {
		Enumeration<TreeNode> e = top.children();
		DefaultMutableTreeNode[] result = new DefaultMutableTreeNode[top.getChildCount()];
		for (int i=0; i < result.length; i++) {
			result[i] = (DefaultMutableTreeNode)e.nextElement();
		}
		return result;
	}


	/**
	 * The file-tree constructor never sets this field, so the result is null for file trees.
	 */
	public HashSet<String> getNotExistingFolders() {
		return notExistingFolders;
	}

	public void hideHiddenFolders() {
		// The CheckTreeExpandListener is in charge of Hiding/Showing hidden folders
		((CheckTreeExpandListener)this.getTreeWillExpandListeners()[0]).setHiddenFolderBehaviour(false);
		DefaultTreeModel model = (DefaultTreeModel)getModel();
		DefaultMutableTreeNode  root = (DefaultMutableTreeNode)model.getRoot();
		Enumeration<TreeNode> nodes = root.preorderEnumeration();
		DefaultMutableTreeNode node;
		while ( nodes.hasMoreElements()) {
			node = (DefaultMutableTreeNode)nodes.nextElement();
			if (node.getUserObject() instanceof Checkable) {
				// Every node with a Checkable user object must be a CheckTreeMutableTreeNode for
				// this cast to hold.
				boolean removed = ((CheckTreeMutableTreeNode)node).removeHiddenChildrenFromRealChildren();
				if (removed) {
					// reload collapses the node's subtree, so the node is expanded again
					// afterwards to keep it open.
					model.reload(node);
					TreePath path = new TreePath(node.getPath());
					expandPath(path);
				}
			}
		}
	}

	public void showHiddenFolders() {
		// The CheckTreeExpandListener is in charge of Hiding/Showing hidden folders
		((CheckTreeExpandListener)this.getTreeWillExpandListeners()[0]).setHiddenFolderBehaviour(true);
		DefaultTreeModel model = (DefaultTreeModel)getModel();
		DefaultMutableTreeNode  root = (DefaultMutableTreeNode)model.getRoot();
		Enumeration<TreeNode> nodes = root.preorderEnumeration();
		DefaultMutableTreeNode node;
		while ( nodes.hasMoreElements()) {
			node = (DefaultMutableTreeNode)nodes.nextElement();
			if (node.getUserObject() instanceof Checkable) {
				boolean added = ((CheckTreeMutableTreeNode)node).addHiddenChildrenToRealChildren();
				if (added) {
					model.reload(node);
					TreePath path = new TreePath(node.getPath());
					expandPath(path);

				}
			}
		}
	}
}
