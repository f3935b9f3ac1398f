/*
 * Shows the IMAP folders stored as "imap_directory" entries in the indexer sources configuration
 * file, and lets the user add them through an ImapServerSplitPane dialog or delete the selected
 * ones. Each change is first written to the file by loading it, editing the entries and storing it
 * again, and then copied into the list model. The list model is the shared state: init fills it
 * from the file, adding inserts at a binary-search position, and deleting removes matching
 * elements. The model stays sorted by the same user@server:directory text that the cell renderer
 * shows, which that binary search depends on.
 */
package org.garvivik.config;

import de.dfki.catwiesel.util.EncryptionModule;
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

import org.kafkaRCP.core.KafkaRCPConstants;

public class ImapDirectoryConfigPanel extends JPanel implements
		ActionListener
{
	private static final long serialVersionUID = 8216887197942223908L;
	JButton						m_addImapDirectoryButton		= new JButton("add");
	JButton						m_deleteImapDirectoryButton	= new JButton(
																			"delete");
	JList										m_imapDirectoriesList;
	/**
	 * Holds MultiValueConfiguration entries in ImapDirConfigComparator order; saveImapDirectory
	 * finds its insertion point by binary search, so any other way of adding elements must keep
	 * this order.
	 */
	DefaultListModel					m_imapDirectoryListModel	= new DefaultListModel();
	TableLayout								m_panelLayout;

	/**
	 * Builds the widgets and reads the configuration file at once, so an IOException from reading
	 * the file escapes the constructor.
	 */
	public ImapDirectoryConfigPanel() throws IOException
	{
		init();
	}

	/**
	 * The two commands are set on the buttons in init. Any checked exception, including a file
	 * error, is wrapped in a RuntimeException so it can leave this listener method.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			String strCommand = e.getActionCommand();
			if (strCommand.equals("deleteImapDirectoryButton"))
			{
				int iUserOption = JOptionPane
						.showConfirmDialog(this,
								"Delete all selected entries?", "Delete?",
								JOptionPane.YES_NO_OPTION);
				// Any answer other than YES, including closing the dialog, cancels the delete.
				if (iUserOption != JOptionPane.YES_OPTION)
				{
					return;
				}
				deleteSelectedImapDirectories();
			}
			if (strCommand.equals("addImapDirectoryButton"))
			{
				addImapDirectory();
			}
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Prefills the dialog from the file entry whose username and server match the selected list
	 * item; getSelectedValue gives the first selected item when several are selected. After the
	 * user confirms, it saves the typed directory and then replaces this store's folders under the
	 * pane's tree roots with the folders now chosen.
	 */
	private void addImapDirectory() throws Exception
	{
		// check if there is a selected directory and if its server is in the
		// source properties (with valid credentials)
		ImapServerSplitPane imapServerSplitPane = null;
		// getMinSelectionIndex returns -1 when nothing is selected, so the file is read only when
		// there is something to match against.
		if (this.m_imapDirectoriesList.getMinSelectionIndex() > -1)
		{
			MultiValueConfiguration matchData = null;
			MultiValueConfiguration selectedItem = (MultiValueConfiguration) m_imapDirectoriesList
					.getSelectedValue();
			MultiValueConfiguration sourceProps = new MultiValueConfiguration();
			sourceProps.loadFromFile(KafkaRCPConstants
					.addKafkaBaseDir2RelativePath("./garvivik/indexerSources.conf"));
			Collection<MultiValueConfiguration> imapDirsData = sourceProps
					.getAllAsConfiguration("imap_directory");
			for (MultiValueConfiguration imapDirData : imapDirsData)
			{
				if (imapDirData.getFirstAsString("username").equals(
						selectedItem.getFirstAsString("username"))
						&& imapDirData.getFirstAsString("server").equals(
								selectedItem.getFirstAsString("server")))
				{
					matchData = imapDirData;
					// Stops at the first match, so if the file has several folders for the same
					// account, the first one supplies SSL and password.
					break;
				}
			}
			if(matchData!=null)
			{
			imapServerSplitPane =  new ImapServerSplitPane(
					matchData.getFirstAsString("username"),
					matchData.getFirstAsString("server"),
					Boolean.valueOf(matchData.getFirstAsString("SSL"))
							.booleanValue(),
					matchData.getFirstAsString("password"));
			}
			else
			{
				imapServerSplitPane = new ImapServerSplitPane();
			}
		}
		else
		{
			imapServerSplitPane = new ImapServerSplitPane();
		}
		JDialog imapServerConfigDialog = new JOptionPane()
				.createDialog(this, "Specify your IMAP settings");
		imapServerConfigDialog.setContentPane(imapServerSplitPane);
		imapServerConfigDialog.setResizable(true);
		imapServerConfigDialog.pack();
		// Uses the packed size as the minimum, so the user can enlarge the dialog but not shrink
		// it below its preferred layout.
		imapServerConfigDialog.setMinimumSize(imapServerConfigDialog.getSize());
		// A dialog from JOptionPane.createDialog is modal, so this call blocks until the user
		// closes it, and the getters below read the final state.
		imapServerConfigDialog.setVisible(true);

		// Cancel returns before anything is written to the file or the list.
		if (imapServerSplitPane.isCancelButtonClicked())
		{
			return;
		}
		String strUser = imapServerSplitPane.getUserName();
		String strServer = imapServerSplitPane.getServer();
		String strPassword = imapServerSplitPane.getPassword();
		// Only the encrypted form is stored; the typed directory and every tree folder below get
		// this same password and SSL flag.
		String strEncryptedPswd = new EncryptionModule("geheim")
				.encrypt(strPassword);
		boolean bSSLFlag = imapServerSplitPane.getSSLChecked();
		String strDirectory = imapServerSplitPane.getServerDirectory();
		// An empty directory field saves nothing here; folders picked in the tree are still
		// handled below.
		if (!strDirectory.equals(""))
			saveImapDirectory(strUser, strServer, strDirectory,
					strEncryptedPswd, bSSLFlag);

		// removes the store's listed folders below the tree roots (except the
		// not existing ones) and saves the selected folders in the list
		try
		{
			String treeRoots[] = imapServerSplitPane.getTreeRootFolder();
			HashSet<String> notExFolders = imapServerSplitPane
					.getNotExistingFolders();
			String strDirectories[] = imapServerSplitPane.getFolder();
			// Deleting first and then saving means that, under these roots, the list ends up
			// holding the folders now chosen plus any the pane reports as not existing. Any
			// exception in this block is dropped, so the single directory saved above remains.
			deleteAllImapDirectoriesOfStore(strUser, strServer, treeRoots,
					notExFolders);
			for (int i = 0; i < strDirectories.length; i++)
			{
				saveImapDirectory(strUser, strServer, strDirectories[i],
						strEncryptedPswd, bSSLFlag);
			}
		}
		catch (Exception ex)
		{
			// ignore
		}

	}

	/**
	 * Builds a five-key entry, rejects it with a message if an equal entry is already in the list
	 * model, and otherwise appends it to the file and inserts it into the list.
	 */
	private void saveImapDirectory(String strUser, String strServer,
			String strDir, String strEncryptedPswd, boolean bSSLFlag)
			throws Exception
	{
		MultiValueConfiguration serverDirConfig = new MultiValueConfiguration();
		serverDirConfig.add("username", new ConfigurationValue(strUser));
		serverDirConfig.add("server", new ConfigurationValue(strServer));
		serverDirConfig.add("directory", new ConfigurationValue(strDir));
		serverDirConfig.add("SSL", new ConfigurationValue(new Boolean(bSSLFlag)
				.toString()));
		serverDirConfig
				.add("password", new ConfigurationValue(strEncryptedPswd));

		Object listEntryConfig;
		for (Object listEntry : m_imapDirectoryListModel.toArray())
		{
			listEntryConfig = (Object) listEntry;
			if (listEntryConfig.equals(serverDirConfig))
			{
				JOptionPane.showMessageDialog(this, "Imap directory \""
						+ strDir + "@" + strServer
						+ "\" is already in the list\n - double entries are not allowed",
						"Sorry", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		// add the new entry
		MultiValueConfiguration sourceConfig = new MultiValueConfiguration();
		sourceConfig.loadFromFile(KafkaRCPConstants
				.addKafkaBaseDir2RelativePath("./garvivik/indexerSources.conf"));
		// The whole file is read and rewritten for every saved directory.
		sourceConfig.add("imap_directory", serverDirConfig);
		sourceConfig.storeInFile(KafkaRCPConstants
				.addKafkaBaseDir2RelativePath("./garvivik/indexerSources.conf"));

		// Update the gui list
		Object[] objDirs = m_imapDirectoryListModel.toArray();
		// Arrays.binarySearch with a Comparator needs a typed array, so the Object[] from the
		// model is copied element by element.
		MultiValueConfiguration aDirs[] = new MultiValueConfiguration[objDirs.length];
		for (int i = 0; i < objDirs.length; i++)
		{
			aDirs[i] = (MultiValueConfiguration) objDirs[i];
		}
		// Example: if the new entry's sort text falls between entries 1 and 2, binarySearch
		// returns -(2)-1 = -3, and the line below turns that back into index 2.
		int index = Arrays.binarySearch(aDirs, serverDirConfig,
				new ImapDirConfigComparator());
		if (index < 0)
		{
			// the returned index is the (insertion index +1) * -1
			int insertIndex = (-index) - 1;
			m_imapDirectoryListModel.add(insertIndex, serverDirConfig);
			// Selecting the new row makes the latest added entry the selection, which the next add
			// uses for prefilling.
			m_imapDirectoriesList.setSelectedIndex(insertIndex);
		}
	}

	/**
	 * With multiple-interval selection enabled in init, every selected entry is removed, in list
	 * order.
	 */
	private void deleteSelectedImapDirectories() throws Exception
	{
		Object[] selectedValues = m_imapDirectoriesList.getSelectedValues();
		MultiValueConfiguration alSelectedValues[] = new MultiValueConfiguration[selectedValues.length];
		for (int i = 0; i < selectedValues.length; i++)
		{
			alSelectedValues[i] = (MultiValueConfiguration) selectedValues[i];
		}
		deleteSpecifiedImapDirectories(alSelectedValues);
	}

	private void deleteSpecifiedImapDirectories(
			MultiValueConfiguration[] directories) throws Exception
	{
		MultiValueConfiguration sourceProps = new MultiValueConfiguration();
		sourceProps.loadFromFile(KafkaRCPConstants
				.addKafkaBaseDir2RelativePath("./garvivik/indexerSources.conf"));
		// The file is changed before the list model, so if load or store throws, the list keeps
		// the entries.
		sourceProps.removeConfigurations("imap_directory", Arrays
				.asList(directories));
		sourceProps.storeInFile(KafkaRCPConstants
				.addKafkaBaseDir2RelativePath("./garvivik/indexerSources.conf"));

		for (Object objSelectedValue : directories)
		{
			// removeElement removes only the first element equal to each value.
			m_imapDirectoryListModel.removeElement(objSelectedValue);
		}
	}

	private void deleteAllImapDirectoriesOfStore(String strUser,
			String strServer, String[] treeRoots, HashSet<String> notExFolders)
			throws Exception
	{
		// deletes the server's folders below the tree roots from the
		// directory list, keeping the folders that don't exist on the server
		ListModel model = m_imapDirectoriesList.getModel();
		// An empty model skips the file read and write completely.
		if (model.getSize() != 0)
		{
			HashSet<MultiValueConfiguration> directory = new HashSet<MultiValueConfiguration>();
			for (int i = 0; i < model.getSize(); i++)
			{
				MultiValueConfiguration listEntry = (MultiValueConfiguration) model
						.getElementAt(i);
				if (listEntry.getFirstAsString("username").equals(strUser)
						&& listEntry.getFirstAsString("server").equals(strServer))
				{
					for (int j = 0; j < treeRoots.length; j++)
					{
						// Matches the root itself and folders below it, separated by '/' or '.'.
						if (isUnderRoot(listEntry.getFirstAsString("directory"),
								treeRoots[j])
								&& !notExFolders
										.contains(listEntry
												.getFirstAsString("directory")))
						{
							// The HashSet keeps an entry from being listed twice when more than
							// one tree root matches it.
							directory.add(listEntry);
						}
					}
				}
			}

			deleteSpecifiedImapDirectories(directory
					.toArray(new MultiValueConfiguration[0]));
		}
	}

	/**
	 * Example: with root "INBOX", "INBOX" and "INBOX.Sent" return true, while "INBOXES" returns
	 * false because the character after the prefix is 'E'.
	 */
	private static boolean isUnderRoot(String strDir, String strRoot)
	{
		if (!strDir.startsWith(strRoot))
			return false;
		if (strDir.length() == strRoot.length())
			return true;
		char cNext = strDir.charAt(strRoot.length());
		return cNext == '/' || cNext == '.';
	}

	/**
	 * Orders entries by the same text the renderer displays, e.g. "user@host:INBOX" before
	 * "user@host:INBOX (SSL)" because a shorter prefix sorts first. String.compareTo is
	 * case-sensitive, so upper-case names sort before lower-case ones.
	 */
	class ImapDirConfigComparator implements
			Comparator<MultiValueConfiguration>
	{
		public int compare(MultiValueConfiguration o1,
				MultiValueConfiguration o2)
		{
			String strUser = o1.getFirstAsString("username");
			String strServer = o1.getFirstAsString("server");
			String strDir = o1.getFirstAsString("directory");
			// new Boolean(String) is true only for "true" in any letter case; a missing or other
			// value gives no "(SSL)" suffix.
			Boolean bSSL = new Boolean(o1.getFirstAsString("SSL"));
			String strText2Sort1 = strUser + "@" + strServer
					+ ":"
					+ strDir + (bSSL.booleanValue() ? " (SSL)" : "");
			strUser = o2.getFirstAsString("username");
			strServer = o2.getFirstAsString("server");
			strDir = o2.getFirstAsString("directory");
			bSSL = new Boolean(o2.getFirstAsString("SSL"));
			String strText2Sort2 = strUser + "@" + strServer
					+ ":"
					+ strDir + (bSSL.booleanValue() ? " (SSL)" : "");
			return strText2Sort1.compareTo(strText2Sort2);
		}
	}

	/**
	 * Clears the model before adding, so calling it again reloads the list from the file instead
	 * of appending duplicates.
	 */
	private void fillDirectoryList() throws IOException
	{
		MultiValueConfiguration sourceProps = new MultiValueConfiguration();
		sourceProps.loadFromFile(KafkaRCPConstants
				.addKafkaBaseDir2RelativePath("./garvivik/indexerSources.conf"));
		Collection<MultiValueConfiguration> dirProps = sourceProps
				.getAllAsConfiguration("imap_directory");
		ArrayList<MultiValueConfiguration> alDirProps = new ArrayList<MultiValueConfiguration>(
				dirProps.size());
		alDirProps.addAll(dirProps);
		Collections.sort(alDirProps, new ImapDirConfigComparator());
		m_imapDirectoryListModel.clear();
		for (MultiValueConfiguration imapDirConfig : alDirProps)
		{
			m_imapDirectoryListModel.addElement(imapDirConfig);
		}
	}

	class ImapDirListCellRenderer extends DefaultListCellRenderer
	{
		private static final long	serialVersionUID	= 317491353131086012L;

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus)
		{
			// The super call keeps the standard selection and focus colours; only the text is
			// replaced afterwards.
			super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			MultiValueConfiguration imapDirConfig = (MultiValueConfiguration) value;

			String strUser = imapDirConfig.getFirstAsString("username");
			String strServer = imapDirConfig.getFirstAsString("server");
			String strDir = imapDirConfig.getFirstAsString("directory");
			Boolean bSSL = new Boolean(imapDirConfig.getFirstAsString("SSL"));
			// Must stay in step with ImapDirConfigComparator, or the list would look unsorted.
			String strText4User = strUser + "@" + strServer
					+ ":" + strDir + (bSSL.booleanValue() ? " (SSL)" : "");
			setText(strText4User);
			return this;
		}
	}

	/**
	 * fillDirectoryList runs after the JList is built on the shared model; the buttons are wired
	 * to this panel as listener.
	 */
	private void init() throws IOException
	{
		// create and fill server list
		m_imapDirectoriesList = new JList(m_imapDirectoryListModel);
		m_imapDirectoriesList
				.setCellRenderer(new ImapDirListCellRenderer());
		m_imapDirectoriesList
				.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane imapDirListScrollPane = new JScrollPane(
				m_imapDirectoriesList);
		imapDirListScrollPane
				.setBorder(BorderFactory.createTitledBorder("Imap server directories:"));

		fillDirectoryList();
		m_addImapDirectoryButton.setActionCommand("addImapDirectoryButton");
		m_addImapDirectoryButton.addActionListener(this);
		m_addImapDirectoryButton.setMargin(new Insets(0, 0, 0, 0));
		m_deleteImapDirectoryButton.setActionCommand("deleteImapDirectoryButton");
		m_deleteImapDirectoryButton.addActionListener(this);
		m_deleteImapDirectoryButton.setMargin(new Insets(0, 0, 0, 0));

		// layout init
		double columns[] =
		{ TableLayout.FILL, TableLayout.PREFERRED };
		double rows[] =
		{ TableLayout.FILL, 5, TableLayout.PREFERRED };
		m_panelLayout = new TableLayout(columns, rows);
		setLayout(m_panelLayout);
		// The list spans rows 0 to 2 of column 0. The add button is pushed to the bottom of the
		// stretching row 0, and the delete button is centred in row 2, which places the two
		// buttons one above the other.
		add(imapDirListScrollPane, "0, 0, 0, 2");

		add(m_addImapDirectoryButton, "1, 0, f, b");
		add(m_deleteImapDirectoryButton, "1, 2, f, c");
	}
}
