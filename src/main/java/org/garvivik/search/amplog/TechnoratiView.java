/*
 * Runs a Technorati keyword search on a background thread and lists the RSS feed URL of each
 * distinct weblog in the results as a checkbox in a JList. Ticking a feed subscribes it by
 * rewriting the indexer sources config file. The create button builds a temporary Lucene index
 * from every listed feed through the Catwiesel document store on another thread, and only after
 * that finishes is the explore button enabled. Explore opens a ConfigurableSearchingView on that
 * index in a new internal frame, which needs m_myInternalFrame to have been set by the platform's
 * frame-opened message. The search fills m_resultListModel and the indexer reads it, while
 * m_garviVikImportConfig, loaded in init and again at each search, tells the renderer and mouse
 * handler which feeds are already subscribed.
 */
package org.garvivik.search.amplog;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.synchronizer.importer.ImportConfiguration;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.exceptions.ExceptionUtils;
import org.garvivik.util.lucene.basic.IndexAccessor;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import org.apache.lucene.index.IndexWriter;
import org.garvivik.config.AttributeConfig;
import org.garvivik.index.Indexer;
import org.garvivik.index.LuceneServicePlugin;
import org.garvivik.search.pull.ConfigurableSearchingView;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.core.RCPGlobalMessageListener;
import org.kafkaRCP.core.RCPPersistentPlugin;
import org.kafkaRCP.ui.KafkaRCP;
import org.kafkaRCP.ui.RCPInternalFrame;
import org.xurble.technorati.Cosmos;
import org.xurble.technorati.Item;
import org.xurble.technorati.Technorati;
import org.xurble.technorati.WebLog;

public class TechnoratiView extends JPanel implements ActionListener,
		RCPPersistentPlugin, RCPGlobalMessageListener {
	/**
	 * Static, so it is shared by every instance: set when the first view's frame registers and
	 * cleared when that frame starts closing, so a second view's frame is closed at once.
	 */
	static boolean m_bViewAlreadyOpened = false;

	private static final long serialVersionUID = 5316869623851781998L;
	/**
	 * Relative to the working directory; the index, the Catwiesel directory property and the
	 * hsqldb subfolder are all placed under it.
	 */
	final static String TEMP_INDEX_PATH = "resource/technorati/luceneIndex";
	JButton m_createTempIndex = new JButton("Create temporary index");

	/**
	 * In-memory copy of the indexer sources file; its "rss_feed" values are the subscribed feed
	 * URLs, and it is only refreshed in init and at each search.
	 */
	MultiValueConfiguration m_garviVikImportConfig = new MultiValueConfiguration();

	JButton m_exploreBlogResultzButton = new JButton("Explore temporary index");
	JButton m_goButton = new JButton("<html><b>GO</b></html>");
	LuceneServicePlugin m_KafkasGlobalLuceneServicePlugin;
	/**
	 * Assigned only in getGlobalPlatformMessage, so it stays null when the panel runs outside the
	 * platform, as in main, and exploreBlogResultz then cannot reach a desktop pane.
	 */
	JInternalFrame m_myInternalFrame;

	TableLayout m_panelLayout;
	JLabel m_queryLabel = new JLabel("Search with Technorati: ");
	JTextField m_queryTextField = new JTextField();
	JLabel m_resultCountLabel = new JLabel("");
	JLabel m_littleDocuLabel = new JLabel(
			"<html><font color=\"#999999\" size=\"-2\"><b>"
					+ "Subscribe new Blogs for your index by check (green already subscribed)"
					+ "</b></font></html>");
	JList m_resultList;
	/**
	 * Holds JCheckBox elements, one per distinct feed URL, with the URL as the checkbox text.
	 */
	DefaultListModel m_resultListModel = new DefaultListModel();

	JScrollPane m_resultListScrollPane;

	/**
	 * Creates a new instance of TechnoratiView
	 * 
	 * @throws Exception
	 *             will be thrown in case of an error
	 */
	public TechnoratiView() throws Exception {
		init();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(final ActionEvent e) {
		// Dispatches on the action commands set in init; checked exceptions are wrapped so they
		// can leave the listener method.
		try {
			String strCommand = e.getActionCommand();
			if (strCommand.equals("goButton")) {
				String strQuery = m_queryTextField.getText();
				startBlogzSearch(strQuery);
			}
			if (strCommand.equals("exploreBlogzResultsButton")) {
				exploreBlogResultz();
			}

			if (strCommand.equals("createTempIndex")) {
				createIndex4Blogz();
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private void createIndex4Blogz() throws Exception {
		// Copies the model on the calling thread before the worker starts, so the loop walks a
		// fixed list; every listed feed is indexed, whether ticked or not.
		LinkedList<JCheckBox> llRssFeeds = new LinkedList<JCheckBox>();
		for (Object oSelectedValue : m_resultListModel.toArray()) {
			llRssFeeds.add((JCheckBox) oSelectedValue);
		}
		// The maximum equals the feed count, so setting progress to that count closes the monitor,
		// for example 3 after three feeds.
		final ProgressMonitor progress = new ProgressMonitor(this, "", "", 0,
				llRssFeeds.size());
		progress.setMillisToPopup(0);
		progress.setMillisToDecideToPopup(0);
		Thread indexerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					LuceneServicePlugin luceneServicePlugin = new LuceneServicePlugin(
							TEMP_INDEX_PATH);
					// Empties the temporary index before rebuilding, and the explore button stays
					// disabled until the rebuild completes.
					luceneServicePlugin.resetDefaultIndex();
					m_exploreBlogResultzButton.setEnabled(false);
					// the document store is configured through system properties
					// on creation; the former values are restored afterwards
					String strFormerPathProp = System.setProperty(
							"de.dfki.catwiesel.index.lucene.directory",
							TEMP_INDEX_PATH);
					File fHsqlDbPath = new File(TEMP_INDEX_PATH
							+ "/hsqldb");
					if (!fHsqlDbPath.exists()) {
						// mkdir creates only the last directory, so this relies on TEMP_INDEX_PATH
						// already existing.
						fHsqlDbPath.mkdir();
					}
					System.setProperty(
							"de.dfki.catwiesel.categorymanager.hsqldb.db_path",
							fHsqlDbPath.getPath());
					String strFormerSyncProp = System.setProperty(
							"de.dfki.catwiesel.index.lucene.synchronization.type",
							"THREAD_SAFE");
					CatwieselDocumentStore store = CatwieselDocumentStore
							.getInstance();
					// A null former value means the property was absent; it is cleared rather than
					// set, since System.setProperty rejects a null value. The hsqldb path property
					// is left set.
					if (strFormerPathProp == null)
						System
								.clearProperty("de.dfki.catwiesel.index.lucene.directory");
					else
						System.setProperty(
								"de.dfki.catwiesel.index.lucene.directory",
								strFormerPathProp);

					if (strFormerSyncProp == null)
						System
								.clearProperty("de.dfki.catwiesel.index.lucene.synchronization.type");
					else
						System
								.setProperty(
										"de.dfki.catwiesel.index.lucene.synchronization.type",
										strFormerSyncProp);

					// Counts feeds started, used both as the progress value and as the final value
					// that closes the monitor.
					int i = 0;
					for (JCheckBox rssfeedURLCheckBox : llRssFeeds) {
						String strRssfeedURL = rssfeedURLCheckBox.getText();
						try {
							// Selects and scrolls to the feed being imported so the user sees
							// which one is in progress.
							m_resultList
									.setSelectedValue(rssfeedURLCheckBox, true);

							// On cancel the half-built index is reset and progress is pushed past
							// the maximum to close the monitor; returning here skips
							// post-processing and optimizing, so explore stays disabled.
							if (progress.isCanceled()) {
								luceneServicePlugin.resetDefaultIndex();
								progress.setProgress(progress.getMaximum() + 1);
								m_exploreBlogResultzButton.setEnabled(false);
								return;
							}
							progress.setProgress(i++);
							progress.setNote("<html><font color=\"#999999\"><b>"
									+ strRssfeedURL + "</b></font></html>");
							// Called once per feed with the same name; the returned category's URI
							// becomes the import's parentUri.
							Category category = store.addRootCategory(
									"rssFeeds");
							// Describes one import: a web address whose source is the feed URL,
							// read as an RSS feed, placed under the category, with a fixed
							// urn:garvivik:category attribute of "RSS feeds" added to its
							// documents.
							ImportConfiguration importConfiguration = new ImportConfiguration(
									"native/webAddress");
							importConfiguration.add("source", strRssfeedURL);
							importConfiguration.add("contentType",	"native/rssFeed");
										
							importConfiguration.add("parentUri", category.getURI().toString());
							
							MultiValueConfiguration additionalAttributePair = new MultiValueConfiguration();
							additionalAttributePair.add("urn:garvivik:category",
									"RSS feeds");
							importConfiguration.add("additionalFixAttribute",
									additionalAttributePair);
							Logger.getLogger(getClass().getName()).info(
									"Will index RSS feed '" + strRssfeedURL + "'");
							store.importData(importConfiguration);
						} catch (Exception e) {
							Logger.getLogger(getClass().getName()).warning(
"Could not index '" + strRssfeedURL + "'");
							Logger.getLogger(getClass().getName()).fine(
									e.getMessage());
						}
					}
					Logger.getLogger(getClass().getName()).info(
							"perform GarviVik postprocessing");
					progress.setNote("<html><font color=\"#999999\"><b>"
							+ "Perform GarviVik postprocessing"
							+ "</b></font></html>");
					// Runs after all imports, on the same index path, before the optimize step.
					Indexer.performPostProcessing(luceneServicePlugin, true,
							false);
					Logger.getLogger(getClass().getName()).info(
							"Optimizing the index");
					progress.setNote("<html><font color=\"#999999\"><b>"
							+ "Optimizing the index" + "</b></font></html>");
					IndexWriter writer = IndexAccessor
							.getIndexWriter(luceneServicePlugin
									.getDefaultIndexPath());
					// The writer is released in finally, so it is given back even when optimize
					// throws.
					try {
						writer.optimize();
					} finally {
						IndexAccessor.releaseIndexWriter(writer);
					}
					Logger.getLogger(getClass().getName()).info(
							"...finished indexing - index is now ready to explore");
					// Here i equals the feed count, which is the monitor's maximum, so this closes
					// it.
					progress.setProgress(i);
					m_exploreBlogResultzButton.setEnabled(true);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		indexerThread.start();
	}

	private void exploreBlogResultz() throws Exception {
		// The frame starts with a single-space title.
		final RCPInternalFrame internalPluginFrame = new RCPInternalFrame(" ");
		internalPluginFrame.setResizable(true);
		internalPluginFrame.setIconifiable(true);
		internalPluginFrame.setClosable(true);

		internalPluginFrame.setMaximizable(true);

		// Queued on the event thread, so pack and show run after this handler returns, by which
		// point the frame is on the desktop.
		EventQueue.invokeLater(new Runnable() {

			public void run() {
				internalPluginFrame.pack();
				internalPluginFrame.setVisible(true);

			}
		});
		internalPluginFrame
				.setFrameIcon(new ImageIcon(
						"./resource/technorati/technorati_logo.png"));
		final LuceneServicePlugin luceneServicePlugin = new LuceneServicePlugin(
				TEMP_INDEX_PATH);
		// Drops every external index from this plugin so the search view covers only the temporary
		// index.
		for (String strExternalIndexPath : luceneServicePlugin
				.getExternalIndexPaths()) {
			luceneServicePlugin.removeExternalIndexPath(strExternalIndexPath,
					false);
		}
		final ConfigurableSearchingView pluginPanel = new ConfigurableSearchingView(
				luceneServicePlugin);
		pluginPanel.setOpaque(true);
		internalPluginFrame.setContentPane(pluginPanel);
		// Requires m_myInternalFrame to be set; its desktop pane hosts the new frame.
		m_myInternalFrame.getDesktopPane().add(internalPluginFrame);
		// The new panel is registered as a listener before the opened message is fired below, so
		// it receives that message for its own frame.
		KafkaRCP.addGlobalPlatformMessageListener(pluginPanel);
		internalPluginFrame.pack();
		internalPluginFrame.setSelected(true);
		Hashtable<Object, Object> hsMetadata = new Hashtable<Object, Object>();
		hsMetadata.put("panel", pluginPanel);
		hsMetadata.put("frame", internalPluginFrame);
		KafkaRCP.fireGlobalPlatformMessage(
				"Platform: internalPluginFrame opened", hsMetadata);

	}

	/**
	 * Reacts only to frame-opened messages whose panel is this instance, keeping that frame and
	 * allowing one open view at a time.
	 */
	public void getGlobalPlatformMessage(final String strMessageID,
			Hashtable<Object, Object> hsMessageMetadata) {
		try {
			if (strMessageID
					.equals("Platform: internalPluginFrame opened")) {
				if (hsMessageMetadata.get("panel").equals(this)) {
					m_myInternalFrame = (JInternalFrame) hsMessageMetadata
							.get("frame");
					if (m_bViewAlreadyOpened) {
						JOptionPane
								.showMessageDialog(
										this,
										"This view can only opened once.\nMaybe you have one opened in another perspective?",
										"Sorry",
										JOptionPane.WARNING_MESSAGE);
						m_myInternalFrame.setVisible(false);
						m_myInternalFrame.setClosed(true);
					} else {
						m_myInternalFrame
								.addInternalFrameListener(new MyInternalFrameListener());
						m_bViewAlreadyOpened = true;
					}
					JRootPane rootPane = m_myInternalFrame.getRootPane();
					// Makes Enter in the frame trigger the GO button.
					if (rootPane != null)
						rootPane.setDefaultButton(m_goButton);
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Fixed ID; setPersistenceData ignores what it is given.
	 */
	public String getPersistenceID() throws Exception {
		return "TechnoratiDefault";
	}

	private void init() throws Exception {
		// Looks up the shared plugin by its jar name among the platform's runnable plugins.
		m_KafkasGlobalLuceneServicePlugin = (LuceneServicePlugin) KafkaRCP
				.getRunnablePlugins().get(
						"org.garvivik.index.LuceneServicePlugin.jar");
		// Loaded before the list is built because the mouse handler and renderer consult it for
		// every cell.
		m_garviVikImportConfig
				.loadFromFile(KafkaRCPConstants
						.addKafkaBaseDir2RelativePath("./garvivik/indexerSources.conf"));

		m_resultList = new JList(m_resultListModel);
		m_resultList.addMouseListener(new MouseAdapter() {
			public void mousePressed(final MouseEvent e) {
				// locationToIndex gives -1 for an empty list; below the last row it gives the
				// nearest cell, so such a click toggles the last feed.
				int index = m_resultList.locationToIndex(e.getPoint());
				if (index != -1) {
					JCheckBox checkbox = (JCheckBox) m_resultList.getModel()
							.getElementAt(index);
					// The renderer returns the model's checkbox but never passes clicks to it, so
					// the toggle is done here; toggling fires MyCheckBoxItemListener, which
					// rewrites the config file. Subscribed feeds are not toggled.
					if (m_garviVikImportConfig.containsValue("rss_feed",
							checkbox.getText())) {
						checkbox.setEnabled(false);
					} else {
						checkbox.setSelected(!checkbox.isSelected());
					}

					repaint();
				}
			}
		});
		m_resultList.setCellRenderer(new MyCheckBoxListCellRenderer());
		m_resultListScrollPane = new JScrollPane(m_resultList);

		m_goButton.setActionCommand("goButton");
		m_goButton.addActionListener(this);
		m_exploreBlogResultzButton.setActionCommand("exploreBlogzResultsButton");
		m_exploreBlogResultzButton.addActionListener(this);
		m_exploreBlogResultzButton.setMargin(new Insets(0, 0, 0, 0));
		m_exploreBlogResultzButton.setEnabled(false);
		m_createTempIndex.setActionCommand("createTempIndex");
		m_createTempIndex.addActionListener(this);
		m_createTempIndex.setMargin(new Insets(0, 0, 0, 0));

		// Seven columns and six rows, with 10-pixel borders at the edges; constraints are "column,
		// row, alignment" or a "col1, row1, col2, row2" span.
		int border = 10;
		double[] columns = { border, TableLayout.PREFERRED, TableLayout.FILL,
				TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, border };
		double[] rows = { border, // top gap
				TableLayout.PREFERRED, // query line
				TableLayout.PREFERRED, // small subscription hint
				TableLayout.FILL, // result list
				TableLayout.PREFERRED, border // buttons, bottom gap
		};

		m_panelLayout = new TableLayout(columns, rows);
		setLayout(m_panelLayout);
		m_panelLayout.setVGap(5);
		m_panelLayout.setHGap(5);

		add(m_queryLabel, "1, 1, c, c");
		add(m_queryTextField, "2, 1, 4, 1");
		add(m_goButton, "5, 1, r, c");
		add(m_littleDocuLabel, "1, 2, 4, 2");
		// Spans columns 1 to 5 in row 3, the FILL row, so the list takes the spare height.
		add(m_resultListScrollPane, "1, 3, 5, 3");
		add(m_createTempIndex, "3, 4, r, c");
		add(m_exploreBlogResultzButton, "4, 4, 5, 4");
		add(m_resultCountLabel, "1, 4, l, c");
	}

	/**
	 * An index counts as present when it has at least one URI term; if reading it throws, the
	 * index is reset and false is returned.
	 */
	boolean isTempIndexThere() throws Exception {
		final LuceneServicePlugin luceneServicePlugin = new LuceneServicePlugin(
				TechnoratiView.TEMP_INDEX_PATH);
		try {
			if (luceneServicePlugin.getAllFieldTerms(
					AttributeConfig.IndexAttributes.URI).size() > 0) {
				return true;
			}
		} catch (Exception e) {
			luceneServicePlugin.resetDefaultIndex();
		}
		return false;
	}

	public void setPersistenceData(final String strPersistenceID)
			throws Exception {

	}

	/**
	 * Stand-alone launcher; init still needs the platform plugin and the config file, and with no
	 * frame size set the window opens at its minimum size.
	 */
	public static void main(String[] args) throws Exception {
		JFrame frame = new JFrame("bla");
		TechnoratiView technoratiView = new TechnoratiView();
		frame.setContentPane(technoratiView);
		frame.setVisible(true);
	}

	/**
	 * The method lock covers only starting the thread; the worker bodies are serialized by locking
	 * the model, and GO stays disabled until the worker ends, on success or failure.
	 */
	private synchronized void startBlogzSearch(final String strQuery)
			throws Exception {
		final String strQueryFinal = strQuery;
		m_goButton.setEnabled(false);
		Thread searcherThread = new Thread(new Runnable() {
			public void run() {
				synchronized (m_resultListModel) {
					try {
						m_resultListModel.clear();
						// Reloaded so that feeds ticked since the last search now show as
						// subscribed.
						m_garviVikImportConfig.loadFromFile(KafkaRCPConstants
								.addKafkaBaseDir2RelativePath("./garvivik/indexerSources.conf"));
						m_resultCountLabel.setText("searching...");
						Technorati technorati = new Technorati(
								"YOUR_TECHNORATI_API_KEY");
						Logger.getLogger(getClass().getName()).info(
								"searching for '" + strQueryFinal + "'");
						Cosmos cosResult = technorati
								.keywordSearch(strQueryFinal);
						Logger.getLogger(getClass().getName()).info(
								"result count: " + cosResult.numItems() + "\n");
						HashSet<String> hsResultRssFeeds = new HashSet<String>();
						// A HashSet drops repeated feed URLs; blank URLs and items without a
						// weblog are skipped.
						for (int i = 0; i < cosResult.numItems(); i++) {
							Item resultItem = cosResult.getItem(i);
							WebLog resultWebLog = resultItem.getWebLog();
							if (resultWebLog != null) {
								String strResultRSSURL = resultWebLog
										.getRSSURL();
								if ((!strResultRSSURL.trim().equals(""))
										&& (!hsResultRssFeeds
												.contains(strResultRSSURL))) {
									hsResultRssFeeds.add(strResultRSSURL);
									JCheckBox checkBox4Feed = new JCheckBox(
											strResultRSSURL);
									checkBox4Feed
											.addItemListener(new MyCheckBoxItemListener());
									m_resultListModel.addElement(checkBox4Feed);
								}
							}
						}
						Logger.getLogger(getClass().getName()).info(
								"\navailable RSS-Feeds inside results: "
										+ m_resultListModel.size());
						m_resultCountLabel
								.setText(m_resultListModel.size()
										+ " blog feeds found");
						m_goButton.setEnabled(true);
						// Refreshes the panel's UI on the event thread after the worker has
						// changed the model.
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								SwingUtilities.updateComponentTreeUI(TechnoratiView.this);
								
							}

						});

					} catch (Exception e) {
						Logger.getLogger(getClass().getName()).severe(
								ExceptionUtils.createStackTraceString(e));
						m_goButton.setEnabled(true);
					}
				}
			}
		});
		searcherThread.start();
	}

	/**
	 * Keeps the config file in step with unsubscribed checkboxes: ticking adds an rss_feed entry
	 * and unticking removes it.
	 */
	protected class MyCheckBoxItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			try {
				JCheckBox sourceCheckBox = (JCheckBox) (e.getSource());
				// Already-subscribed feeds are ignored, so they can never be removed from here.
				if (m_garviVikImportConfig.containsValue("rss_feed",
						sourceCheckBox.getText()))
					return;
				// Reads the file fresh, changes one entry and writes it back. m_garviVikImportConfig
				// is not touched here; it is reloaded at the next search, and only then does a
				// newly checked feed turn green.
				MultiValueConfiguration garviVikImportConfig = new MultiValueConfiguration();
				garviVikImportConfig
						.loadFromFile(KafkaRCPConstants
								.addKafkaBaseDir2RelativePath("./garvivik/indexerSources.conf"));
				if (e.getStateChange() == ItemEvent.SELECTED) {
					garviVikImportConfig.add("rss_feed", sourceCheckBox.getText());
				} else {
					garviVikImportConfig.remove("rss_feed", sourceCheckBox
							.getText());
				}
				garviVikImportConfig
						.storeInFile(KafkaRCPConstants
								.addKafkaBaseDir2RelativePath("./garvivik/indexerSources.conf"));
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Returns the model's own checkbox as the cell; subscribed feeds are painted green (darker
	 * when selected), gray, ticked and disabled.
	 */
	protected class MyCheckBoxListCellRenderer implements ListCellRenderer {

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			JCheckBox checkbox = (JCheckBox) value;
			checkbox.setBackground(isSelected ? list.getSelectionBackground()
					: list.getBackground());
			checkbox.setForeground(isSelected ? list.getSelectionForeground()
					: TechnoratiView.this.getForeground());
			if (m_garviVikImportConfig.containsValue("rss_feed", checkbox
					.getText())) {
				if (isSelected) {
					checkbox.setBackground(Color.green.darker());
				} else {
					checkbox.setBackground(Color.green);
				}
				checkbox.setForeground(Color.gray);
				checkbox.setSelected(true);
				checkbox.setEnabled(false);
			}
			// isEnabled and getFont refer to the enclosing panel, so the panel's enabled state
			// replaces the disabled state set above.
			checkbox.setEnabled(isEnabled());
			checkbox.setFont(getFont());
			checkbox.setFocusPainted(false);
			checkbox.setBorderPainted(true);
			checkbox.setBorder(BorderFactory.createLineBorder(Color.lightGray,
					1));
			return checkbox;
		}
	}

	/**
	 * Only closing has work: clearing the flag lets a new view open.
	 */
	protected class MyInternalFrameListener implements InternalFrameListener {

		public void internalFrameActivated(InternalFrameEvent e) {

		}

		public void internalFrameClosed(InternalFrameEvent e) {

		}

		public void internalFrameClosing(InternalFrameEvent e) {
			m_bViewAlreadyOpened = false;
		}

		public void internalFrameDeactivated(InternalFrameEvent e) {

		}

		public void internalFrameDeiconified(InternalFrameEvent e) {

		}

		public void internalFrameIconified(InternalFrameEvent e) {

		}

		public void internalFrameOpened(InternalFrameEvent e) {

		}

	}
}
