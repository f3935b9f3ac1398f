/*
 * Starts a GreenMail IMAP server on the loopback address at a free port, with one user, an Archive
 * folder with a subfolder, and one mail in INBOX. It then starts the program in a temporary
 * working dir whose indexer sources already list one RSS feed. The tests drive the IMAP and RSS
 * configuration views through their dialogs. A click that opens a modal dialog goes through
 * invokeLater so the test thread can wait for the dialog by title, and other actions go through
 * onEdt. Each test checks both the view's list model and the sources file, which all tests share
 * with the one started program.
 */
package org.garvivik.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.dfki.inquisitor.collections.MultiValueConfiguration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.garvivik.GarviVik;
import org.garvivik.index.Indexer;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.webservice.GarviVikServer;
import org.jasypt.util.text.BasicTextEncryptor;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kafkaRCP.ui.KafkaRCP;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** The configuration views of the started program, the IMAP one against a GreenMail IMAP server on 127.0.0.1. */
public class ConfigurationViewsTest
{
	static File s_sources;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 with dynamicPort lets the server pick a free port when it starts.
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
		greenMail.start();
		GreenMailUser user = greenMail.setUser("joe@localhost", "joe", "secret");
		greenMail.getManagers().getImapHostManager().createMailbox(user, "Archive");
		// The dotted name makes it a child of Archive, which the tree later shows under that
		// folder.
		greenMail.getManagers().getImapHostManager().createMailbox(user, "Archive.2023");
		// the view has no port field: JavaMail takes the port from the session, i.e. the system properties
		System.setProperty("mail.imap.port", String.valueOf(greenMail.getImap().getPort()));
		// The session is built from the system properties, so it connects on the port set just
		// above.
		Store store = Session.getInstance(System.getProperties()).getStore("imap");
		store.connect("127.0.0.1", "joe", "secret");
		MimeMessage mail = new MimeMessage((Session) null);
		mail.setSubject("Zebra crossing");
		mail.setText("A zebra mail.");
		store.getFolder("INBOX").appendMessages(new Message[] { mail });
		store.close();

		File workingDir = Files.createTempDirectory("garvivikConfig").toFile();
		System.setProperty("kafkaRCP.baseDir", workingDir.getPath());
		s_sources = new File(workingDir, "config/indexerSources.conf");
		s_sources.getParentFile().mkdirs();
		// The sources file is written before main, so the program starts with one feed listed.
		Files.writeString(s_sources.toPath(), "rss_feed = http://127.0.0.1/b.xml\n");
		GarviVik.main(new String[0]);
	}

	@Test
	public void imapViewStoresTheCheckedFoldersAsIndexerSources() throws Exception
	{
		ImapConfigPanel view = (ImapConfigPanel) KafkaRCP.showView("plugins/views/Configuration/IMAP", null).getContentPane();
		ImapServerSplitPane pane = openImapDialog(view, "joe", "secret");
		// The first button inside the server panel connects with the entered account and fills the
		// folder tree.
		onEdt(() -> find(find(pane, ImapServerConfigPanel.class, 0), AbstractButton.class, 0).doClick());
		JCheckTree tree = find(pane, JCheckTree.class, 0);
		onEdt(() -> {
			// The second root child is expanded and its first child selected, then the first root
			// child. Both selections stay checked, giving the two expected folders.
			DefaultMutableTreeNode archive = (DefaultMutableTreeNode) tree.getModel().getChild(tree.getModel().getRoot(), 1);
			tree.expandPath(new TreePath(archive.getPath()));
			tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) archive.getFirstChild()).getPath()));
			tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) tree.getModel().getChild(tree.getModel().getRoot(), 0)).getPath()));
		});
		assertEquals("[INBOX, Archive.2023]", List.of(pane.getFolder()).toString());
		onEdt(() -> find(pane, ImapServerConfigPanel.class, 0).m_okButton.doClick());

		List<String> alDirs = new ArrayList<String>();
		// Each imap_directory entry holds one folder together with its account.
		for (MultiValueConfiguration imapDir : new MultiValueConfiguration(s_sources).getAllAsConfiguration("imap_directory"))
		{
			assertEquals("joe|127.0.0.1|false", imapDir.getFirstAsString("username") + "|" + imapDir.getFirstAsString("server") + "|"
					+ imapDir.getFirstAsBoolean("SSL"));
			// The password is stored encrypted with jasypt's BasicTextEncryptor under a fixed key.
			// Decrypting it must give back the entered password.
			BasicTextEncryptor encryptor = new BasicTextEncryptor();
			encryptor.setPassword("geheim");
			assertEquals("secret", encryptor.decrypt(imapDir.getFirstAsString("password")));
			alDirs.add(imapDir.getFirstAsString("directory"));
		}
		assertEquals("[INBOX, Archive.2023]", alDirs.toString());
		assertEquals(2, view.m_imapDirectoryListModel.size());
		// the next indexing run indexes the mail of the checked INBOX from the server on its non-default port
		Indexer.createIndex(LuceneIndexSet.getServiceDefaultIndexSet(), false, true);
		// Exactly one hit: the single mail appended to INBOX during setup.
		assertEquals(1, ((GarviVikServer) KafkaRCP.getRunnablePlugins().get(GarviVikServer.class.getName()))
				.search("zebra", null, null, 0f, null, "defaultIndexSet").getNumberOfHits().intValue());

		// a selected entry opens the dialog again with its account, the stored password decrypted
		onEdt(() -> view.m_imapDirectoriesList.setSelectedIndex(0));
		// Passing null leaves the fields as the view filled them from the selected entry.
		ImapServerSplitPane again = openImapDialog(view, null, null);
		assertEquals("joe secret", again.getUserName() + " " + again.getPassword());
		onEdt(() -> SwingUtilities.getWindowAncestor(again).dispose());
	}

	@Test
	public void wrongImapPasswordIsReported() throws Exception
	{
		ImapConfigPanel view = (ImapConfigPanel) KafkaRCP.showView("plugins/views/Configuration/IMAP", null).getContentPane();
		ImapServerSplitPane pane = openImapDialog(view, "joe", "wrong");
		// invokeLater is used because the error message is modal and would block an invokeAndWait
		// until it closed.
		SwingUtilities.invokeLater(() -> find(find(pane, ImapServerConfigPanel.class, 0), AbstractButton.class, 0).doClick());
		JOptionPane message = find(waitForDialog("Sorry"), JOptionPane.class, 0);
		assertEquals("Connection not successful! Please check your data.", message.getMessage());
		onEdt(() -> SwingUtilities.getWindowAncestor(message).dispose());
		// After the failed connection the right part of the split pane stays hidden.
		assertFalse(pane.getRightComponent().isVisible());
		onEdt(() -> SwingUtilities.getWindowAncestor(pane).dispose());
	}

	@Test
	public void rssViewListsAddsAndRemovesFeeds() throws Exception
	{
		RSSFeedConfigPanel view = (RSSFeedConfigPanel) KafkaRCP.showView("plugins/views/Configuration/RSS feeds", null).getContentPane();
		assertEquals("[http://127.0.0.1/b.xml]", view.m_rssFeedListModel.toString());

		SwingUtilities.invokeLater(() -> view.m_addRssFeedButton.doClick());
		JDialog input = waitForDialog("Input");
		onEdt(() -> {
			find(input, JTextField.class, 0).setText("http://127.0.0.1/a.xml");
			find(input, AbstractButton.class, 0).doClick();
		});
		// The file keeps the feeds in adding order, while the view lists them sorted.
		assertEquals("[http://127.0.0.1/b.xml, http://127.0.0.1/a.xml]", new MultiValueConfiguration(s_sources).getAllAsString("rss_feed").toString());
		assertEquals("[http://127.0.0.1/a.xml, http://127.0.0.1/b.xml]", view.m_rssFeedListModel.toString());

		// Index 1 of the sorted view is the feed that was in the file from the start.
		onEdt(() -> view.m_rssFeedList.setSelectedIndex(1));
		SwingUtilities.invokeLater(() -> view.m_deleteRssFeedButton.doClick());
		JDialog confirm = waitForDialog("Delete?");
		onEdt(() -> find(confirm, AbstractButton.class, 0).doClick());
		assertEquals("[http://127.0.0.1/a.xml]", new MultiValueConfiguration(s_sources).getAllAsString("rss_feed").toString());
		assertEquals("[http://127.0.0.1/a.xml]", view.m_rssFeedListModel.toString());
	}

	/** Clicks the view's add button and, for a user, fills the dialog's user, server 127.0.0.1, password and folder "Archive". */
	static ImapServerSplitPane openImapDialog(ImapConfigPanel view, String strUser, String strPassword) throws Exception
	{
		SwingUtilities.invokeLater(() -> view.m_addImapDirectoryButton.doClick());
		ImapServerSplitPane pane = (ImapServerSplitPane) waitForDialog("Specify your IMAP settings").getContentPane();
		// The dialog's text fields are taken in order: user, server, password, folder.
		if (strUser != null) onEdt(() -> {
			find(pane, JTextField.class, 0).setText(strUser);
			find(pane, JTextField.class, 1).setText("127.0.0.1");
			find(pane, JTextField.class, 2).setText(strPassword);
			find(pane, JTextField.class, 3).setText("Archive");
		});
		return pane;
	}

	static JDialog waitForDialog(String strTitle) throws Exception
	{
		// Waits at most 200 times 50 ms, about 10 s.
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && strTitle.equals(((JDialog) window).getTitle())) return (JDialog) window;
		throw new AssertionError("no dialog " + strTitle);
	}

	static void onEdt(Runnable runnable) throws Exception
	{
		SwingUtilities.invokeAndWait(runnable);
		// The second, empty call returns only after events queued by the first runnable have run,
		// since the event queue is served in order.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** The index-th component of the class in the container, depth first (JScrollPanes' views included). */
	static <T> T find(Container container, Class<T> cls, int index)
	{
		List<T> found = new ArrayList<T>();
		collect(container, cls, found);
		// Fewer matches than index + 1 make get throw IndexOutOfBoundsException.
		return found.get(index);
	}

	static <T> void collect(Container container, Class<T> cls, List<T> found)
	{
		for (Component component : container.getComponents())
		{
			if (cls.isInstance(component)) found.add(cls.cast(component));
			// A matching container is both collected and searched, so nested matches follow it in
			// depth-first order.
			if (component instanceof Container) collect((Container) component, cls, found);
		}
	}
}
