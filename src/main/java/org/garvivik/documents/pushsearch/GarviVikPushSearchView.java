/*
 * Builds a Swing plugin panel that shows one document on the left and a tree of push-search
 * results for it on the right. The left side holds a snippet image and tabs for the user's tags,
 * the body text, a thumbnail and the configured attribute sections. The right-side tree runs a
 * search only when a document node is first expanded, and pages further results through dummy
 * nodes. setDocument stores the document, builds both sides through init, then puts the document
 * at the root of the tree. Tag edits are written to the document when the tag view loses focus,
 * unless an index build is running. Persistence writes the document to a JSON file under a fresh
 * unique name, and loading reads it back, rebuilds the view and deletes that file.
 */
package org.garvivik.documents.pushsearch;

import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.file.FileUtilz;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.lucene.store.LockObtainFailedException;
import org.garvivik.config.AttributeConfig;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.documents.NativeAppzDocumentViewer;
import org.garvivik.documents.pushsearch.PushTreeModel.GarviVikDocumentDummyNode;
import org.garvivik.documents.pushsearch.PushTreeModel.GarviVikDocumentNode;
import org.garvivik.documents.pushsearch.PushTreeModel.PushSearchDummyNode;
import org.garvivik.documents.pushsearch.PushTreeModel.PushSearchNode;
import org.garvivik.index.Indexer;
import org.garvivik.search.ResultDocumentImageFactory;
import org.garvivik.search.ResultDocumentImageFactory.InformationLevel;
import org.garvivik.util.dnd.UniversalTransferable;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.core.RCPGlobalMessageListener;
import org.kafkaRCP.core.RCPPersistentPlugin;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * Nothing is built in the constructor; the UI appears only when setDocument runs init, and the
 * frame-closing guard is attached only after the platform reports this panel's frame as opened.
 */
public final class GarviVikPushSearchView
	extends JPanel
	implements RCPPersistentPlugin, RCPGlobalMessageListener {

	/**
	 * These tab titles double as keys into m_documentSectionPanes, and the thumbnail title is also
	 * used to find that tab so it can be preselected.
	 */
	private static final String SECTION_TITLE_THUMBNAIL = "Thumbnail";
	private static final String SECTION_TITLE_MYTAGS = "My tags";
	private static final String SECTION_TITLE_BODY = "Body";
	/**
	 * Gap in pixels between the cells of the TableLayouts built in initDocumentView and
	 * initPushSearchResultView.
	 */
	private static final int BORDER = 10;

	private static final long serialVersionUID = -2015220124073654960L;

	/**
	 * Style names that initStyles registers on each section's StyledDocument and that
	 * appendStyledText later looks up by name.
	 */
	private final static String STYLE_NORMAL            = "normal";
	private final static String STYLE_IMPORTANT         = "important";
	private final static String STYLE_ATTRIBUTE         = "attribute";
	private final static String STYLE_TITLE             = "title";
	private final static String STYLE_BUZZWORDS_TITLE   = "buzzwords_title";
	private final static String STYLE_BUZZWORDS         = "buzzwords";

	/**
	 * Right-hand panel wrapping the result tree; the renderer, expansion, drag and mouse helpers
	 * nested in it all work on the shared m_resultTree.
	 */
	private class GarviVikPushResultPanel
		extends JPanel {

		private static final long serialVersionUID = 2537390542110208991L;

		private JTree m_resultTree;

		private DragSource m_dragSource = new DragSource();

		public GarviVikPushResultPanel() {
			super();
			// Configuration is reloaded on every construction, so each new result panel starts
			// from the current push-search settings.
			PushSearchConfiguration.reload();
			init();
		}

		private void init() {
			// The model is created without a document; the root is filled in later by setDocument.
			m_resultTree = new JTree(new PushTreeModel());

			m_resultTree.setCellRenderer(new PushTreeCellRenderer());
			ContextMenuMouseAdapter mouseListener = new ContextMenuMouseAdapter();
			m_resultTree.addMouseListener(mouseListener);
			m_resultTree.addMouseMotionListener(mouseListener);
			m_resultTree.addTreeWillExpandListener(new PushTreeWillExpandListener());
			// Single selection, because dragging and the context menu both act on just the last
			// component of the one selection path.
			m_resultTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			// The recognizer fires for any drag on the tree; the listener decides per gesture
			// whether a document node is selected.
			m_dragSource.createDefaultDragGestureRecognizer(
				m_resultTree, DnDConstants.ACTION_COPY_OR_MOVE,	new TreeDragGestureSourceListener());

			JScrollPane treeScrollPane = new JScrollPane(m_resultTree);
			setLayout(new BorderLayout());
			setPreferredSize(new Dimension(400, 400));
			add(treeScrollPane, BorderLayout.CENTER);
		}

		/**
		 * The root is replaced first and then its path is expanded, which can fire
		 * PushTreeWillExpandListener so the root's own search starts on that expansion.
		 */
		public void setDocument(GarviVikDocument document) throws Exception {
			((PushTreeModel) m_resultTree.getModel()).setRootDocument(document);
			m_resultTree.expandPath(new TreePath(m_resultTree.getModel().getRoot()));
		}

		/**
		 * The drag gesture source listener
		 */
		private class TreeDragGestureSourceListener
			implements DragGestureListener, DragSourceListener {

			/**
			 * The drag uses the current selection, not the node under the pointer; search headers
			 * and pager nodes produce no drag, and a document node is sent as a one-element list
			 * inside UniversalTransferable.
			 */
			public void dragGestureRecognized(DragGestureEvent dge) {
				// get the currently selected tree node
				// document can only be dragged if has been selected before
				Object obj = m_resultTree.getSelectionPath().getLastPathComponent();

				if (! (obj instanceof GarviVikDocumentNode)) {
					return;
				}

				GarviVikDocumentNode node = (GarviVikDocumentNode)obj;

				GarviVikDocument doc = node.getDocument();

				ArrayList<GarviVikDocument> alSelectedDocs = new ArrayList<GarviVikDocument>(1);
				alSelectedDocs.add(doc);
				Transferable t = new UniversalTransferable(alSelectedDocs);
				m_dragSource.startDrag(dge,
								   DragSource.DefaultCopyDrop,
								   t,
								   this);
			}

			/* DRAG SOURCE METHODS UNUSED */
			public void dragEnter(DragSourceDragEvent dsde) {}
			/**
			 * Drag feedback is left to the default copy cursor passed to startDrag, so these
			 * callbacks have nothing to do.
			 */
			public void dragOver(DragSourceDragEvent dsde) {}
			public void dropActionChanged(DragSourceDragEvent dsde) {}
			public void dragExit(DragSourceEvent dse) {}
			public void dragDropEnd(DragSourceDropEvent dsde) {}

		}

		private class PushTreeWillExpandListener
			implements TreeWillExpandListener {

			public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException {}

			/**
			 * Expanding a document node whose only child is a PushSearchDummyNode means its search
			 * never ran, so the placeholder is removed and the search executed; any other document
			 * node is refreshed with update. Expanding a pager node with its single placeholder
			 * asks the parent search node for its next page. No expansion is ever vetoed.
			 */
			public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {
				// highlight node
				m_resultTree.setSelectionPath(e.getPath());

				DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();

				if (node instanceof GarviVikDocumentNode ) {
					// GarviVikDocumentNode
					GarviVikDocumentNode documentNode = (GarviVikDocumentNode)node;

					// a single dummy child means the search has not been executed yet
					if (documentNode.getChildCount() == 1 &&
						documentNode.getChildAt(0) instanceof PushSearchDummyNode) {
						documentNode.removeAllChildren();
						documentNode.executeSearch();
					}
					else {
						documentNode.update();
					}
				}
				else if (node instanceof GarviVikDocumentDummyNode) {
					// GarviVikDocumentDummyNode
					GarviVikDocumentDummyNode dummyNode = (GarviVikDocumentDummyNode)node;

					if (dummyNode.getChildCount() == 1 &&
						dummyNode.getChildAt(0)	instanceof PushSearchDummyNode) {
						// A pager node is expected to sit directly under a PushSearchNode; the
						// cast throws if it does not.
						PushSearchNode searchNode = (PushSearchNode)dummyNode.getParent();
						searchNode.showNextDocuments();
					}
				}
			}
		}

		/**
		 * All icons are cleared so every row shows only text or the node's own label component.
		 */
		private class PushTreeCellRenderer
			implements TreeCellRenderer {

			// -- FIELDS --------------------

			private DefaultTreeCellRenderer defaultRenderer;

			// -- CONSTRUCTORS --------------
			public PushTreeCellRenderer() {
				super();
				defaultRenderer = new DefaultTreeCellRenderer();
				defaultRenderer.setClosedIcon(null);
				defaultRenderer.setOpenIcon(null);
				defaultRenderer.setLeafIcon(null);
			}


			public Component getTreeCellRendererComponent(JTree tree,
				Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {

				// case 1: dummy node (show next documents)
				if (value instanceof GarviVikDocumentDummyNode) {
					PushSearchNode searchNode = (PushSearchNode)((GarviVikDocumentDummyNode)value).getParent();
					// The caption caps at 10: with 23 results remaining it reads "Show next 10
					// results...", with 4 it reads "Show next 4 results..."; how many are actually
					// added is decided by showNextDocuments.
					int nextDocumentCount = Math.min(searchNode.getRemainingDocumentCount(), 10);

					return defaultRenderer.getTreeCellRendererComponent(tree,
						toColoredHTMLString("Show next " + nextDocumentCount + " results...", PushSearchUtils.AttributeTextColor),
						selected, expanded, leaf, row, hasFocus);
				}
				else if (value instanceof PushSearchNode) {
					return defaultRenderer.getTreeCellRendererComponent(
						tree, value, selected, expanded, leaf, row, hasFocus);
				}
				else if (value instanceof GarviVikDocumentNode) {
					// case 2: first node
					if (value.equals(tree.getModel().getRoot())) {
						return defaultRenderer.getTreeCellRendererComponent(
								tree, toColoredHTMLString("Current Document", PushSearchUtils.AttributeTextColor),
								selected, expanded, leaf, row, hasFocus);
					}
					// case 3: proper search result
					else {
						GarviVikDocumentNode node = (GarviVikDocumentNode)value;
						// Result nodes supply their own component, so the selected and focus flags
						// are not applied here; hover highlighting comes from updateLabel.
						return node.getLabel();
					}
				}
				// Any other node type renders as an empty label.
				return new JLabel();
			}

			/**
			 * Swing renders label text starting with <html> as HTML, so the colour is set through
			 * CSS: Color(0,0,255) and "x" give <html><div
			 * style="color:rgb(0,0,255);">x</div></html>.
			 */
			private String toColoredHTMLString(String string, Color color) {
				StringBuilder buildr = new StringBuilder();

				buildr.append("<html>");
				buildr.append("<div style=\"color:rgb(");
				buildr.append(color.getRed()).append(",");
				buildr.append(color.getGreen()).append(",");
				buildr.append(color.getBlue()).append(");\">");
				buildr.append(string);
				buildr.append("</div></html>");
				return buildr.toString();
			}
		}

		/**
		 * Registered as both mouse and motion listener; it drives the right-click menu and the
		 * hover preview, keeping the hovered node and its popup so the two can be shown and hidden
		 * together.
		 */
		private class ContextMenuMouseAdapter
			extends MouseAdapter
			implements ActionListener, MouseMotionListener {

			// -- FIELDS --------------------

			private JPopupMenu m_contextMenu;

			/**
			 * Action commands that tell actionPerformed which menu item was chosen.
			 */
			private static final String SHOW_NATIVE_COMMAND = "showNative";
			private static final String SHOW_DETAILS_COMMAND = "showDetails";

			// the currently shown document node
			private GarviVikDocumentNode m_currentNode = null;
			// the currently shown popup
			private Popup m_popup = null;

			// -- CONSTRUCTORS --------------

			public ContextMenuMouseAdapter() {
				// The menu is built once per adapter and both items report back to this same
				// listener.
				super();

				// create a popup menu
				m_contextMenu = new JPopupMenu();
				JMenuItem item;

				// support showNative document in native application
				item = new JMenuItem("show");
				item.setActionCommand(SHOW_NATIVE_COMMAND);
				item.addActionListener(this);
				m_contextMenu.add(item);

				// support details view of document
				item = new JMenuItem("show details");
				item.setActionCommand(SHOW_DETAILS_COMMAND);
				item.addActionListener(this);
				m_contextMenu.add(item);
			}


			// -- INTERFACE IMPLEMENTATION --

			// ActionListener
			public void actionPerformed(ActionEvent evt) {
				// get command string
				String command = evt.getActionCommand();

				// get current node
				Object obj = m_resultTree.getSelectionPath().getLastPathComponent();
				// rightclick on a dynaqdocument node
				if (obj instanceof GarviVikDocumentNode) {
					// The node comes from the selection, which mouseClicked set to the
					// right-clicked row before showing the menu.
					GarviVikDocumentNode node = (GarviVikDocumentNode) obj;
					try {

						// Opens the document view plugin and loads this node's document into it;
						// the cast expects that view's content pane to be this class.
						if (command.equals(SHOW_DETAILS_COMMAND)) {
							GarviVikPushSearchView annotationView =
								(GarviVikPushSearchView)KafkaRCP.showView("./plugins/views/Documents/documentView", null).getContentPane();
							annotationView.setDocument(node.getDocument());
						}

						if (command.equals(SHOW_NATIVE_COMMAND)) {
							// This view is passed as the parent component for the native viewer.
							NativeAppzDocumentViewer.showWithNativeViewer(node.getDocument(), GarviVikPushSearchView.this);
						}
					} catch (Exception e) {
						// Failures are only printed; the user sees no message.
						e.printStackTrace();
					}
				}
			}

			// MouseAdapter
			@Override
			public void mouseClicked(MouseEvent evt) {
				// Get last node
				TreePath selectionPath = m_resultTree.getClosestPathForLocation(evt.getX(),	evt.getY());
				// The closest path is used, so a click below the last row still resolves to the
				// nearest row's node.
				Object obj = selectionPath.getLastPathComponent();
				// rightclick on a dynaqdocument node
				if ((evt.isPopupTrigger() || SwingUtilities.isRightMouseButton(evt)) &&
					(obj instanceof GarviVikDocumentNode)) {
					// select last node
					m_resultTree.setSelectionPath(selectionPath);
					// remove current mouse over, if any
					if (isPopupShown()) hidePopup();
					// display popup menu
					m_contextMenu.show(evt.getComponent(), evt.getX(), evt.getY());
				}
				// other events
				else {
					// do not update popup, if not currently shown
					if (!m_contextMenu.isShowing() && !isPopupShown()	&&
						(obj instanceof GarviVikDocumentNode)) {
						// compute absolute screen coordinates of mouse event
						Point eventLocationOnScreen = ((Component)evt.getSource()).getLocationOnScreen();
						// Tree-relative coordinates are turned into screen coordinates, which is
						// the space PopupFactory positions popups in.
						int xAbs = eventLocationOnScreen.x + evt.getX();
						int yAbs = eventLocationOnScreen.y + evt.getY();
						// paint mouse over
						showPopup((GarviVikDocumentNode)obj, xAbs, yAbs);
					}
				}
			}

			// MouseMotionListener
			public void mouseDragged(MouseEvent e) {}

			@Override
			public void mouseExited(MouseEvent e) {
				// Leaving the tree removes the preview and the hover highlight.
				hidePopup();
			}

			public void mouseMoved(MouseEvent evt) {
				// get selected node
				TreePath selectionPath = m_resultTree.getClosestPathForLocation(evt.getX(),	evt.getY());
				// Any movement over a document row asks for a preview; showPopup itself skips
				// repeats for the same document.
				Object obj = selectionPath.getLastPathComponent();
				// display document snippet as popup
				if (obj instanceof GarviVikDocumentNode) {
					GarviVikDocumentNode node = (GarviVikDocumentNode)obj;

					// compute absolute screen coordinates of mouse event
					Point eventLocationOnScreen = ((Component)evt.getSource()).getLocationOnScreen();
					int xAbs = eventLocationOnScreen.x + evt.getX();
					int yAbs = eventLocationOnScreen.y + evt.getY();

					// paint mouse over
					showPopup(node, xAbs, yAbs);
				}
				// else hide current popup window
				else {
					// check if event was thrown by popup itself
					if (obj instanceof Popup) {
						// event was thrown by popup. Do nothing for now.
						return;
					}
					else {
						// hide popup
						hidePopup();
					}
				}
			}

			// -- HELPERS -------------------

			private void hidePopup() {
				// Clears both parts of the hover state; calling it with nothing shown does
				// nothing.
				if (m_popup != null) {
					m_popup.hide();
					m_popup = null;
				}
				if (m_currentNode != null) {
					// Restores the node's normal, unhighlighted label.
					m_currentNode.updateLabel(false);
					m_currentNode = null;
				}
			}

			private boolean isPopupShown() {
				return (m_popup != null);
			}

			/**
			 * Skips the root, which has no parent, and skips while the context menu is open.
			 * Hovering the same document again returns early, so moving within a row does not
			 * rebuild the image. The preview is built from the parent search's origin query for
			 * term highlighting, with rank index+1 (the first child is rank 1), at width 400 and
			 * high detail. If building fails, nothing is highlighted or shown.
			 */
			private void showPopup(GarviVikDocumentNode node, int x, int y) {
				Image image = null;
				// do nothing for root node
				if (node.getParent() == null || m_contextMenu.isShowing()) return;

				if (isPopupShown()) {
					// same document, do nothing
					if (m_currentNode.getDocument().equals(node.getDocument())) return;
					// remove old popup
					hidePopup();
				}

				try {
					// Non-root document nodes are expected to sit under a PushSearchNode holding
					// the result list.
					GarviVikResultList garviVikResultList = ((PushSearchNode)node.getParent()).getResultList();
					image = ResultDocumentImageFactory.createImage(node.getDocument(),
						null, garviVikResultList.getOriginQuery().getLuceneQuery4UserString(),
						garviVikResultList.getOriginQuery().getTermColors(),
						node.getParent().getIndex(node)+1, 400,
						InformationLevel.HIGH);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// highlight document node
				m_currentNode = node;
				// The highlight is set only once the image exists, so hidePopup always has a node
				// to undo when a popup is showing.
				m_currentNode.updateLabel(true);

				JLabel popupLabel = new JLabel(new ImageIcon(image));
				popupLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY, 2));
				// The popup is owned by the outer view and placed 20 px to the right of the
				// cursor.
				m_popup = PopupFactory.getSharedInstance().getPopup(GarviVikPushSearchView.this, popupLabel, x+20, y);
				m_popup.show();
			}

		}
	}

	// -- FIELDS ----------------------

	private JCheckBox m_searchInResultsCheckBox;

	/**
	 * Set by setDocument and read by init, by persistence and by tag saving.
	 */
	private GarviVikDocument	m_document;

	/**
	 * Supplied by the platform's frame-opened message; used as the parent of the confirm dialog
	 * shown on closing.
	 */
	private JInternalFrame m_parentFrame;

	/**
	 * Maps section titles to content components; the tag entry is read back by
	 * persistUserAnnotation, and the text panes have their caret reset after init. The thumbnail
	 * is not stored here.
	 */
	private Map<String, JComponent> m_documentSectionPanes;

	private GarviVikPushResultPanel m_pushResult;

	/**
	 * Relative path, resolved against the platform base directory when saving.
	 */
	private String m_persistenceDirPath  = "./config/pluginStates/documentViews";

    /**
     * Starts true; a failed save sets it false, which makes closing the frame ask for
     * confirmation.
     */
    private boolean m_userAnnotationPersisted = true;

	// -- METHODS ---------------------

	private void appendStyledText(StyledDocument styledDocument, String text, String style)
			throws BadLocationException {
		// Always inserts at the current end, so successive calls build the text in call order.
		styledDocument.insertString(styledDocument.getLength(), text, styledDocument.getStyle(style));
	}

	/**
	 * Writes one line per value: the attribute's label in attribute style, then " = ", the value
	 * mapped to its display label, and a newline in normal style.
	 */
	private void displayAttribute(StyledDocument document, ConfigurationValue attribute, String attributeValue)
			throws BadLocationException {
		AttributeConfig gac = PushSearchConfiguration.getGuiAttributeConfig();
		appendStyledText(document, gac.getIndexAttLabel(attribute.getAsString()), STYLE_ATTRIBUTE);
		appendStyledText(document, " = " + gac.luceneValue2LabelValue(attribute.getAsString(), attributeValue) + "\n", STYLE_NORMAL);
	}


	/**
	 * Only the frame-opened message for this very panel matters; messages about other panels
	 * return at the equals check. Any failure is rethrown unchecked.
	 */
	@SuppressWarnings("unchecked")
	public void getGlobalPlatformMessage(String strMessageID,
			Hashtable<Object, Object> hsMessageMetadata) {
		try {
			if (strMessageID.equals("Platform: internalPluginFrame opened")) {

				Object panel = hsMessageMetadata.get("panel");

				if (!panel.equals(this))
					return;

				// Get internalFrame for this plugin
				m_parentFrame = ((JInternalFrame) hsMessageMetadata
						.get("frame"));
				// A new closing listener is added each time such a message arrives for this panel.
				m_parentFrame.addInternalFrameListener(new PushSearchViewFrameAdapter());
			}

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Asks only when the last tag save failed. Yes disposes the frame; No retries the save and
	 * keeps the frame open. JInternalFrame reads its default close operation after notifying
	 * closing listeners, so setting it here decides this close. Dismissing the dialog another way
	 * leaves the operation unchanged.
	 */
	private class PushSearchViewFrameAdapter extends InternalFrameAdapter {
		@Override
		public void internalFrameClosing(InternalFrameEvent e) {

			if (!m_userAnnotationPersisted) {
				int result = JOptionPane.showInternalConfirmDialog(m_parentFrame,
	                    "Your tags couldn't be saved due to the index being rebuilt. If you continue, your tags will be lost!\nDo you want to continue?",
	                    "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

				switch (result) {
				case JOptionPane.YES_OPTION:
					e.getInternalFrame().setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
					break;
				case JOptionPane.NO_OPTION:
					persistUserAnnotation();
					e.getInternalFrame().setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
					break;
				}
			}
			else
				e.getInternalFrame().setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
		}
	}

	/**
	 * Non-word characters of a new UID become underscores, giving a token usable in a file name.
	 * The returned base path is the persistence ID; the document is written to that path plus a
	 * suffix, and loadPersistentData appends the same suffix.
	 */
	public String savePersistentData() throws Exception {
		// get unique string for the plugin
		String strUID = new UID().toString().replaceAll("\\W", "_");

		String strFileName = KafkaRCPConstants
				.addKafkaBaseDir2RelativePath(m_persistenceDirPath)
				+ "/" + strUID;

		String strFileName4Doc = strFileName + "_documentSerialized";
		GarviVikDocument doc2persist = m_document;
		FileUtilz.object2FileJsonIO((Object)doc2persist, strFileName4Doc);
		return strFileName;
	}

	/**
	 * Two columns: the document side at its preferred width and the result side filling the rest,
	 * with one row filling the height.
	 */
	private void init() throws Exception {
		JPanel documentView = initDocumentView();
		JPanel relatedDocumentsView = initPushSearchResultView();

		double panelColumns[] = {TableLayout.PREFERRED, TableLayout.FILL};

		double panelRows[] = {TableLayout.FILL};

		TableLayout panelLayout = new TableLayout(panelColumns, panelRows);
		setLayout(panelLayout);

		add(documentView, "0, 0");
		add(relatedDocumentsView, "1, 0");
	}

	private JPanel initDocumentView() throws Exception {
		JPanel documentView = new JPanel();

		documentView.setBorder(new TitledBorder("Current document"));

		// Panel for compressed version of document
		JLabel documentInformationLabel = new JLabel();
		// Snippet image 400 px wide at medium detail, with no query terms or rank supplied.
		BufferedImage image = ResultDocumentImageFactory.createImage4TextSnippets(m_document,
													null, null, 0, 400, InformationLevel.MEDIUM);
		documentInformationLabel.setIcon(new ImageIcon(image));
		documentInformationLabel.setBorder(BorderFactory.createTitledBorder(""));

		// Panel for viewing document sections and thumbnail
		JTabbedPane documentSectionsTabbedPane = new JTabbedPane();
		documentSectionsTabbedPane.setPreferredSize(new Dimension(300, 300));

		// The map is recreated on every init, so it only describes the current document's tabs.
		m_documentSectionPanes = new HashMap<String, JComponent>();

		UserAnnotationView annotationsView = new UserAnnotationView(m_document);
		// Tags are saved each time the tag view loses focus.
		annotationsView.addFocusListener(new UserAnnotationFocusAdapter());
		m_documentSectionPanes.put(SECTION_TITLE_MYTAGS, annotationsView);
		documentSectionsTabbedPane.add(SECTION_TITLE_MYTAGS, annotationsView);

		// The body tab exists only when the document has a body; the map keeps the text pane, not
		// its scroll pane, so the caret reset below reaches it.
		if (PushSearchUtils.hasBody(m_document)) {
			JTextPane documentBodyPane = new JTextPane();
			documentBodyPane.setEditable(false);
			documentBodyPane.setText(PushSearchUtils.getBodyAsString(m_document));
			documentBodyPane.setCaretPosition(0);

			JScrollPane documentBodyScrollPane = new JScrollPane(documentBodyPane);
			documentBodyScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			documentBodyScrollPane.setWheelScrollingEnabled(true);

			m_documentSectionPanes.put(SECTION_TITLE_BODY, documentBodyPane);
			documentSectionsTabbedPane.add(SECTION_TITLE_BODY, documentBodyScrollPane);
		}

		if (m_document.getThumbNail() != null) {
			JLabel documentThumbnailLabel = new JLabel();
			documentThumbnailLabel.setIcon(new ImageIcon(m_document.getThumbNail()));
			documentThumbnailLabel.setHorizontalAlignment(SwingConstants.CENTER);
			documentThumbnailLabel.setVerticalAlignment(SwingConstants.CENTER);

			JScrollPane documentThumbnailScrollPane = new JScrollPane(documentThumbnailLabel);
			documentThumbnailScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			documentThumbnailScrollPane.setWheelScrollingEnabled(true);

			documentSectionsTabbedPane.add(SECTION_TITLE_THUMBNAIL, documentThumbnailScrollPane);
		}


		// Each configured section gets its own styled pane; non-empty attribute values are
		// appended, and the tab is added only if some text resulted, so sections with no values
		// for this document get no tab.
		for (String section: PushSearchConfiguration.getAttributeSections()) {
			JTextPane sectionPane = new JTextPane();
			sectionPane.setEditable(false);
			StyledDocument styledDocument = sectionPane.getStyledDocument();
			initStyles(styledDocument);

			for (ConfigurationValue attribute: PushSearchConfiguration.getSectionAttributes(section)) {
				final LinkedHashSet<String> attributeValues = PushSearchUtils.getAttributeValues(m_document, attribute);
				if (!attributeValues.isEmpty()) {
					for (String strValue: attributeValues) {
						if (!strValue.equals(""))
						displayAttribute(styledDocument, attribute, strValue);
					}
				}
			}
			if (styledDocument.getLength() > 0) {
				m_documentSectionPanes.put(section, sectionPane);
				JScrollPane sectionScrollPane = new JScrollPane(sectionPane);
				sectionScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				sectionScrollPane.setWheelScrollingEnabled(true);
				documentSectionsTabbedPane.add(section, sectionScrollPane);
			}
			// show thumbnail in favor of text
			int thumbnailSectionIndex = documentSectionsTabbedPane.indexOfTab(SECTION_TITLE_THUMBNAIL);
			if (thumbnailSectionIndex != -1) {
				documentSectionsTabbedPane.setSelectedIndex(thumbnailSectionIndex);
			}

		}
		// Moves carets back to the start, since inserting text leaves panes scrolled to their end.
		for (JComponent component: m_documentSectionPanes.values()){
			if (component instanceof JTextComponent) {
				((JTextComponent)component).setCaretPosition(0);
			}
		}

		// One 400-px column matching the snippet width; the snippet row takes its preferred height
		// and the tabs fill the rest.
		double dvColumns[] = {400};

		double dvRows[] = {TableLayout.PREFERRED, TableLayout.FILL};

		TableLayout documentViewLayout = new TableLayout(dvColumns, dvRows);
		documentViewLayout.setHGap(BORDER);
		documentViewLayout.setVGap(BORDER);
		documentView.setLayout(documentViewLayout);

		documentView.add(documentInformationLabel, "0, 0, f, f");
		documentView.add(documentSectionsTabbedPane, "0, 1, f, f");

		return documentView;
	}

	private JPanel initPushSearchResultView() {

		JPanel pushSearchResultView = new JPanel();
		pushSearchResultView.setBorder(BorderFactory.createTitledBorder("Push search results"));

		m_pushResult = new GarviVikPushResultPanel();

		JButton configurationButton = new JButton("Configure...");
		configurationButton.addActionListener(new ConfigurationButtonActionListener());

		m_searchInResultsCheckBox = new JCheckBox("Search in results");
		// Starts from the stored setting, and each toggle writes it back through the listener.
		m_searchInResultsCheckBox.setSelected(PushSearchConfiguration.isSearchInResults());
		m_searchInResultsCheckBox.addActionListener(new SearchInResultsCheckBoxActionListener());

		double rdvColumns[] = {TableLayout.PREFERRED, TableLayout.FILL};

		double rdvRows[] = {TableLayout.FILL, TableLayout.PREFERRED};

		TableLayout relatedDocumentsViewLayout = new TableLayout(rdvColumns, rdvRows);
		relatedDocumentsViewLayout.setHGap(BORDER);
		relatedDocumentsViewLayout.setVGap(BORDER);
		pushSearchResultView.setLayout(relatedDocumentsViewLayout);

		// The tree spans both columns of the top row; the button and checkbox share the bottom
		// row, left-aligned.
		pushSearchResultView.add(m_pushResult, "0, 0, 1, 0");
		pushSearchResultView.add(configurationButton, "0, 1, l, f");
		pushSearchResultView.add(m_searchInResultsCheckBox, "1, 1, l, f");

		return pushSearchResultView;
	}

	/**
	 * Styles are added to the given document, so every section pane gets its own set: normal
	 * derives from the default style, important and attribute add colours to normal, title is bold
	 * important, buzzwords is coloured normal and buzzwords_title is italic buzzwords.
	 */
	private void initStyles(final StyledDocument document) {
		final Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

		Style normal = document.addStyle(STYLE_NORMAL, def);
	    StyleConstants.setFontFamily(def, "SansSerif");

	    Style important = document.addStyle(STYLE_IMPORTANT, normal);
	    StyleConstants.setForeground(important, new Color(51,11,255));

	    Style attribute = document.addStyle(STYLE_ATTRIBUTE, normal);
	    StyleConstants.setForeground(attribute, PushSearchUtils.AttributeTextColor);

	    Style title = document.addStyle(STYLE_TITLE, important);
	    StyleConstants.setBold(title, true);

	    Style buzzwords = document.addStyle(STYLE_BUZZWORDS, normal);
	    StyleConstants.setForeground(buzzwords, new Color(71,133,102));

	    Style buzzwordsTitle = document.addStyle(STYLE_BUZZWORDS_TITLE, buzzwords);
	    StyleConstants.setItalic(buzzwordsTitle, true);
	}

	//-----------------------------------------------------------------------------
	// -- ACTIONS ----------------------

	private class SearchInResultsCheckBoxActionListener
			implements ActionListener {

		public void actionPerformed(ActionEvent arg0) {
			// Writes the setting to the shared configuration at once; existing tree results are
			// not rerun here.
			PushSearchConfiguration.setSearchInResults(m_searchInResultsCheckBox.isSelected());
		}

	}

	private class ConfigurationButtonActionListener
			implements ActionListener {

		public void actionPerformed(ActionEvent arg0) {
			try {
				KafkaRCP.showView("./plugins/views/Configuration/Push Search", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private class UserAnnotationFocusAdapter
	extends FocusAdapter {

		@Override
		public void focusLost(FocusEvent evt) {
			super.focusLost(evt);

			// Saves on every focus loss, even with no change.
			persistUserAnnotation();
		}

	}

	/**
	 * Requires init to have run, since it reads the tag view from m_documentSectionPanes. While
	 * indexing runs on the document's default index path it refuses, marks the tags unsaved and
	 * tells the user. Otherwise it writes the tags into the document and marks them saved. A lock
	 * timeout gives the same result under a different dialog title, and any other error marks them
	 * unsaved and is only printed.
	 */
	public  void persistUserAnnotation() {
		UserAnnotationView annotationsView =
				(UserAnnotationView) m_documentSectionPanes.get(SECTION_TITLE_MYTAGS);
		try {

			//check if indexing in progress
			if (Indexer.isLeechIndexingInProgress(
					m_document.getLuceneIndexSet().getDefaultIndexPath())) {
				m_userAnnotationPersisted = false;
				JOptionPane.showMessageDialog(GarviVikPushSearchView.this,
						"Sorry, the index is currently under construction.\n" +
					"Please try to specify your tags later, when indexing is finished.",
					"Indexing in progress", JOptionPane.ERROR_MESSAGE);
			}
			else {
				m_document.setUserAnnotation(annotationsView.getAnnotation());
				m_userAnnotationPersisted = true;
			}
		} catch (LockObtainFailedException eLock) {
			m_userAnnotationPersisted = false;
			JOptionPane.showMessageDialog(GarviVikPushSearchView.this,
					"Sorry, the index is currently under construction.\n" +
				"Please try to specify your tags later, when indexing is finished.",
				"Get lock timeout", JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			m_userAnnotationPersisted = false;
			e.printStackTrace();
		}
	}

	/**
	 * Order matters: m_document must be set before init reads it, and init must run before
	 * m_pushResult, which init creates, receives the document. Errors are printed and the view may
	 * be left partly built.
	 */
	public void setDocument(GarviVikDocument document) {
		try {
			m_document = document;
			init();
			m_pushResult.setDocument(document);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The ID is the base path returned by savePersistentData. The document file is deleted after
	 * loading, so each saved state is read once; a failed delete is ignored.
	 */
	public void loadPersistentData(String strPersistenceID) throws Exception {
		String strFileName = strPersistenceID;

		String strFileName4Doc = strFileName + "_documentSerialized";
		GarviVikDocument persistedDoc = (GarviVikDocument) FileUtilz.file2ObjectJsonIO(strFileName4Doc);
		setDocument(persistedDoc);

		File documentFile2Delete = new File(strFileName4Doc);
		documentFile2Delete.delete();

	}


}
