/*
 * Shows the IMAP directory entries stored under "imap_directory" in indexerSources.conf as a
 * sorted Swing list, with buttons to add and delete entries. Pressing add opens an
 * ImapServerSplitPane dialog. It is pre-filled from the stored entry whose username and server
 * match the selected one. The folders picked there replace that account's earlier entries under
 * the same tree roots. Every change reloads the config file, edits it and stores it again, then
 * updates the list model. This keeps the file and the list in step.
 */
package org.garvivik.config;

import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import org.jasypt.util.text.BasicTextEncryptor;
import org.kafkaRCP.core.KafkaRCPConstants;

public class ImapConfigPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = 8216887197942223908L;

	JButton m_addImapDirectoryButton = new JButton("add");

	JButton m_deleteImapDirectoryButton = new JButton("delete");

	JList m_imapDirectoriesList;

	/**
	 * Holds MultiValueConfiguration entries sorted by ImapDirConfigComparator; saveImapDirectory
	 * depends on this order for its binary search.
	 */
	DefaultListModel m_imapDirectoryListModel = new DefaultListModel();

	TableLayout m_panelLayout;

	public ImapConfigPanel() throws IOException {

		super();
		init();
	}

	/**
	 * Dispatches on the action commands set in init; any exception from the handlers is rethrown
	 * wrapped in a RuntimeException.
	 */
	public void actionPerformed( ActionEvent e ) {

		try {
			String strCommand = e.getActionCommand();
			if (strCommand.equals("deleteImapDirectoryButton")) {
				int iUserOption = JOptionPane.showConfirmDialog(this,
						"Delete all selected entries?", "Delete?",
						JOptionPane.YES_NO_OPTION);
				// No, and closing the dialog without answering, both return here, so nothing is
				// deleted.
				if (iUserOption != JOptionPane.YES_OPTION)
					return;
				deleteSelectedImapDirectories();
			}

			if (strCommand.equals("addImapDirectoryButton")) {
				addImapDirectory();
			}
		} catch (Exception ex) {			
			throw new RuntimeException(ex);
		}
	}

	private void addImapDirectory() throws Exception {
				
		//Find matching config for current preselected account settings (if account settings are preselected)
		ImapServerSplitPane imapServerSplitPane;		
		// Pre-filling happens only when at least one list entry is selected; the first stored
		// entry whose username and server equal those of the selected entry supplies the SSL flag
		// and stored password.
		if( m_imapDirectoriesList.getMinSelectionIndex()>-1)
		{
			MultiValueConfiguration matchData=null;
			MultiValueConfiguration selectedItem=(MultiValueConfiguration)m_imapDirectoriesList.getSelectedValue();
			MultiValueConfiguration sourceProps=new MultiValueConfiguration();
			sourceProps.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/indexerSources.conf"));
			for(MultiValueConfiguration imapDirData : sourceProps.getAllAsConfiguration("imap_directory"))
			{
				if(imapDirData.getFirstAsString("username").equals(selectedItem.getFirstAsString("username")))
				{
					if(imapDirData.getFirstAsString("server").equals(selectedItem.getFirstAsString("server")))
					{
						matchData=imapDirData;
						break;
					}
				}
			}			
			// With no matching stored entry the dialog starts empty, just as when nothing is
			// selected.
			if(matchData != null)
				imapServerSplitPane = new ImapServerSplitPane(matchData.getFirstAsString("username"),
												        		 matchData.getFirstAsString("server"),
												        		 Boolean.valueOf(matchData.getFirstAsString("SSL")).booleanValue(),
												        		 matchData.getFirstAsString("password"));
			else
				imapServerSplitPane = new ImapServerSplitPane();
		}
		else
			imapServerSplitPane = new ImapServerSplitPane();

		// A JOptionPane dialog is modal, so setVisible below blocks and the reads that follow
		// happen only after the user closes it.
		JDialog imapServerConfigDialog = new JOptionPane()
				.createDialog(this, "Specify your IMAP settings");
		imapServerConfigDialog.setContentPane(imapServerSplitPane);
		imapServerConfigDialog.setResizable(true);
		imapServerConfigDialog.pack();
		// Fixing the minimum at the packed size means the user can enlarge the dialog but not
		// shrink it below its content.
		imapServerConfigDialog.setMinimumSize(imapServerConfigDialog.getSize());
		imapServerConfigDialog.setVisible(true);
		if (imapServerSplitPane.isCancelButtonClicked())
			return;

		String strUser = imapServerSplitPane.getUserName();
		String strServer = imapServerSplitPane.getServer();
		String strPassword = imapServerSplitPane.getPassword();

		// The password is encrypted once here, and that same ciphertext goes into every entry
		// saved in this call.
		BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
		textEncryptor.setPassword("geheim");
		String strEncryptedPswd = textEncryptor.encrypt(strPassword);
		boolean bSSLFlag = imapServerSplitPane.getSSLChecked();

		String strDirectory = imapServerSplitPane.getServerDirectory();
		// A non-empty server directory field is saved as an entry of its own, before the folders
		// chosen in the tree.
		if (!strDirectory.equals(""))
			saveImapDirectory(strUser, strServer, strDirectory,
					strEncryptedPswd, bSSLFlag);

		// Any exception inside this block stops the remaining saves with no message to the user.
		try {
			String[] treeRoots = imapServerSplitPane.getTreeRootFolder();
			HashSet<String> notExFolders = imapServerSplitPane
					.getNotExistingFolders();
			String[] strDirectories = imapServerSplitPane.getFolder();

			// delete previous index configurations for this account 
			deleteAllImapDirectoriesOfStore(strUser, strServer, treeRoots,
					notExFolders); 

			// Folder names are rewritten before saving. With namespace substitution on, the first
			// match of the server directory is replaced by the namespace; replaceFirst reads it as
			// a regex. Otherwise a non-empty namespace is put in front, so namespace "INBOX" and
			// folder "Work" give "INBOX/Work".
			for (int i = 0; i < strDirectories.length; i++) {

				if (imapServerSplitPane.isNameSpaceSubstitution())
					strDirectories[i] = strDirectories[i].replaceFirst(
							imapServerSplitPane.getServerDirectory(),
							imapServerSplitPane.getNameSpace());
				else if(imapServerSplitPane.getNameSpace().length() > 0)
					 strDirectories[i] = imapServerSplitPane.getNameSpace()+"/"+strDirectories[i];

				saveImapDirectory(strUser, strServer, strDirectories[i],
						strEncryptedPswd, bSSLFlag);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Collects the list entries for this user and server whose directory is one of the tree roots
	 * or lies below one. Entries named in notExFolders are left out. The matches are then removed
	 * from both the file and the list.
	 */
	private void deleteAllImapDirectoriesOfStore(String strUser,
			String strServer, String[] treeRoots, HashSet<String> notExFolders)
			throws Exception {

		ListModel model = m_imapDirectoriesList.getModel();
		
		// An empty list has nothing to remove, so the file is not rewritten.
		if (model.getSize() == 0)
			return;

		// A set keeps an entry from being collected twice when it lies under several roots.
		HashSet<MultiValueConfiguration> directories = new HashSet<MultiValueConfiguration>();
		
		for (int i = 0; i < model.getSize(); i++) {
			MultiValueConfiguration listEntry = (MultiValueConfiguration) model.getElementAt(i);
			if (listEntry.getFirstAsString("username").equals(strUser)
					&& listEntry.getFirstAsString("server").equals(strServer)) {

				for (int j = 0; j < treeRoots.length; j++) {

					// The quoted root may be followed only by a '/' or '.' part, so root "Mail"
					// matches "Mail", "Mail/a" and "Mail.b" but not "Mailbox".
					if (listEntry.getFirstAsString("directory").matches(Pattern.quote(treeRoots[j]) + "([/.].*)?")
							&& !notExFolders.contains(listEntry.getFirstAsString("directory")))
						directories.add(listEntry);
				}
			}
		}
		deleteSpecifiedImapDirectories(directories.toArray(new MultiValueConfiguration[0]));
	}

	private void deleteSelectedImapDirectories() throws Exception {

		// The selected values are cast one by one because the list model is untyped.
		Object[] selectedValues = m_imapDirectoriesList.getSelectedValues();
		MultiValueConfiguration[] alSelectedValues = new MultiValueConfiguration[selectedValues.length];
		for (int i = 0; i < selectedValues.length; i++) {
			alSelectedValues[i] = (MultiValueConfiguration) selectedValues[i];
		}

		deleteSpecifiedImapDirectories(alSelectedValues);
	}

	/**
	 * The file is read fresh, so entries added or removed since the panel was built are kept. Only
	 * the given entries are dropped from it, and each one is then removed from the list model.
	 */
	private void deleteSpecifiedImapDirectories(MultiValueConfiguration[] directories) throws Exception {
		
		MultiValueConfiguration sourceProps = new MultiValueConfiguration();
		sourceProps.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/indexerSources.conf"));
		sourceProps.removeConfigurations("imap_directory", Arrays.asList(directories));
		sourceProps.storeInFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/indexerSources.conf"));
		
		for (Object objSelectedValue : directories) {
			m_imapDirectoryListModel.removeElement(objSelectedValue);
		}
	}

	/**
	 * Replaces the whole list model with the sorted entries from the file; init calls it once on
	 * construction.
	 */
	private void fillDirectoryList() throws IOException {

		MultiValueConfiguration sourceProps = new MultiValueConfiguration();
		sourceProps.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/indexerSources.conf"));
		Collection<MultiValueConfiguration> dirProps = sourceProps.getAllAsConfiguration("imap_directory");
		ArrayList<MultiValueConfiguration> alDirProps = new ArrayList<MultiValueConfiguration>(dirProps.size());
		alDirProps.addAll(dirProps);
		Collections.sort(alDirProps, new ImapDirConfigComparator());
		m_imapDirectoryListModel.clear();
		for (MultiValueConfiguration imapDirConfig : alDirProps) {
			m_imapDirectoryListModel.addElement(imapDirConfig);
		}
	}

	/**
	 * Calling fillDirectoryList here means the constructor throws IOException when the config file
	 * cannot be read.
	 */
	private void init() throws IOException {

		m_imapDirectoriesList = new JList(m_imapDirectoryListModel);
		m_imapDirectoriesList.setCellRenderer(new ImapDirListCellRenderer());
		m_imapDirectoriesList
				.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane imapDirListScrollPane = new JScrollPane(
				m_imapDirectoriesList);
		imapDirListScrollPane.setBorder(BorderFactory
				.createTitledBorder("Imap server directories:"));
		fillDirectoryList();

		m_addImapDirectoryButton.setActionCommand("addImapDirectoryButton");
		m_addImapDirectoryButton.addActionListener(this);
		m_addImapDirectoryButton.setMargin(new Insets(0, 0, 0, 0));
		m_deleteImapDirectoryButton.setActionCommand("deleteImapDirectoryButton");
		m_deleteImapDirectoryButton.addActionListener(this);
		m_deleteImapDirectoryButton.setMargin(new Insets(0, 0, 0, 0));

		// The list takes all free width and height on the left; buttons use preferred size on the
		// right, with a 5-pixel row between them.
		double[] columns = { TableLayout.FILL, TableLayout.PREFERRED };
		double[] rows = { TableLayout.FILL, 5, TableLayout.PREFERRED };

		m_panelLayout = new TableLayout(columns, rows);
		this.setLayout(m_panelLayout);

		this.add(imapDirListScrollPane, "0, 0, 0, 2"); // from column 0, row 0 to column 0, row 2
		this.add(m_addImapDirectoryButton, "1, 0, f, b"); // column 1, row 0, fill horizontal, anchor bottom
		this.add(m_deleteImapDirectoryButton, "1, 2, f, c"); // column 1, row 2, fill horizontal, anchor center
	}

	/**
	 * Builds a five-key entry and stops if an equal entry is already in the list model. Otherwise
	 * it appends the entry to the file, then inserts it into the list at its sorted place and
	 * selects it.
	 */
	private void saveImapDirectory(String strUser, String strServer,
			String strDir, String strEncryptedPswd, boolean bSSLFlag)
			throws Exception {		

		MultiValueConfiguration serverDirConfig = new MultiValueConfiguration();
		serverDirConfig.add("username", new ConfigurationValue(strUser));
		serverDirConfig.add("server", new ConfigurationValue(strServer));
		serverDirConfig.add("directory", new ConfigurationValue(strDir));
		serverDirConfig.add("SSL", new ConfigurationValue(new Boolean(bSSLFlag).toString()));
		serverDirConfig.add("password", new ConfigurationValue(strEncryptedPswd));

		for (Object listEntryConfig : m_imapDirectoryListModel.toArray()) {
			if (listEntryConfig.equals(serverDirConfig))
				return;
		}

		MultiValueConfiguration sourceConfig = new MultiValueConfiguration();
		sourceConfig.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/indexerSources.conf"));
		sourceConfig.add("imap_directory", serverDirConfig);
		sourceConfig.storeInFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/indexerSources.conf"));
		Object[] objDirs = m_imapDirectoryListModel.toArray();
		MultiValueConfiguration[] aDirs = new MultiValueConfiguration[objDirs.length];
		for (int i = 0; i < objDirs.length; i++) {
			aDirs[i] = (MultiValueConfiguration) objDirs[i];
		}

		// A negative result encodes the insertion point as -(point)-1, so -3 means index 2. An
		// existing entry with the same sort text gives a non-negative index: the new entry is
		// stored in the file but not shown in the list.
		int index = Arrays.binarySearch(aDirs, serverDirConfig,
				new ImapDirConfigComparator());
		if (index < 0) {
			int insertIndex = -index - 1;
			m_imapDirectoryListModel.add(insertIndex, serverDirConfig);
			m_imapDirectoriesList.setSelectedIndex(insertIndex);
		}
	}

	/**
	 * Sorts by the same text the renderer shows, user@server:directory plus " (SSL)", e.g.
	 * "bob@mail:INBOX (SSL)"; the password plays no part.
	 */
	class ImapDirConfigComparator implements Comparator<MultiValueConfiguration> {

		public int compare( MultiValueConfiguration o1, MultiValueConfiguration o2 ) {

			String strUser = o1.getFirstAsString("username");
			String strServer = o1.getFirstAsString("server");
			String strDir = o1.getFirstAsString("directory");
			// The Boolean(String) constructor gives true only for "true", ignoring case; any other
			// value, or null, gives false.
			Boolean bSSL = new Boolean(o1.getFirstAsString("SSL"));
			String strText2Sort1 = strUser + "@" + strServer + ":" + strDir
					+ (bSSL.booleanValue() ? " (SSL)" : "");
			strUser = o2.getFirstAsString("username");
			strServer = o2.getFirstAsString("server");
			strDir = o2.getFirstAsString("directory");
			bSSL = new Boolean(o2.getFirstAsString("SSL"));

			String strText2Sort2 = strUser + "@" + strServer + ":" + strDir
					+ (bSSL.booleanValue() ? " (SSL)" : "");
			return strText2Sort1.compareTo(strText2Sort2);
		}
	}

	class ImapDirListCellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 317491353131086012L;

		public Component getListCellRendererComponent(JList list, Object value, 
				int index, boolean isSelected, boolean cellHasFocus) {
			
			// The superclass call applies the selection and focus colours; only the text is
			// replaced afterwards.
			super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			MultiValueConfiguration imapDirConfig = (MultiValueConfiguration) value;
			String strUser = imapDirConfig.getFirstAsString("username");
			String strServer = imapDirConfig.getFirstAsString("server");
			String strDir = imapDirConfig.getFirstAsString("directory");
			Boolean bSSL = new Boolean(imapDirConfig.getFirstAsString("SSL"));			
			String strText4User = strUser + "@" + strServer + ":" + strDir
					+ (bSSL.booleanValue() ? " (SSL)" : "");
			this.setText(strText4User);
			return this;
		}
	}
}
