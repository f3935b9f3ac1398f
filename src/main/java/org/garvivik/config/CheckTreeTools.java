package org.garvivik.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Helpers of {@link JCheckTree}: the parents of the checked names it is given, and the placeholder child of a node
 * whose children are not read yet.
 */
class CheckTreeTools
{
	/** Gives the node a placeholder child (its user object is a String) until its real children are read. */
	static void createDummy(DefaultMutableTreeNode node)
	{
		// CheckTreeExpandListener takes a node with this single String child as not read yet.
		node.add(new DefaultMutableTreeNode("..."));
	}

	/** All folders above the checked paths. */
	static HashSet<File> createParentFiles(ArrayList<String> checkedNodeList)
	{
		HashSet<File> hsParents = new HashSet<File>();
		// A null list gives an empty set, as in the methods below.
		if (checkedNodeList == null) return hsParents;
		for (String strPath : checkedNodeList)
			for (File parent = new File(strPath).getParentFile(); parent != null; parent = parent.getParentFile())
				hsParents.add(parent);
		return hsParents;
	}

	/** The full names of all existing IMAP folders above the checked folders. */
	static HashSet<String> createParentIMAPFolders(ArrayList<String> checkedNodeList, Store store) throws MessagingException
	{
		HashSet<String> hsParents = new HashSet<String>();
		if (checkedNodeList == null) return hsParents;
		for (String strFolder : checkedNodeList)
		{
			Folder folder = store.getFolder(strFolder);
			// A checked name the server lacks adds no parents; findNotExistingIMAPFolders collects
			// those names.
			if (!folder.exists()) continue;
			// A parent with an empty full name ends the walk and is not added. Example: "A/B/C"
			// with separator '/' gives "A/B" and "A".
			for (Folder parent = folder.getParent(); parent != null && parent.getFullName().length() > 0; parent = parent.getParent())
				hsParents.add(parent.getFullName());
		}
		return hsParents;
	}

	/** The checked folder names that the IMAP server does not have. */
	static HashSet<String> findNotExistingIMAPFolders(ArrayList<String> checkedNodeList, Store store) throws MessagingException
	{
		HashSet<String> hsNotExisting = new HashSet<String>();
		if (checkedNodeList == null) return hsNotExisting;
		for (String strFolder : checkedNodeList)
			if (!store.getFolder(strFolder).exists()) hsNotExisting.add(strFolder);
		return hsNotExisting;
	}
}
