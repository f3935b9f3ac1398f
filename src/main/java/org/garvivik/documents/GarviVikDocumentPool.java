/*
 * Keeps a user-built list of index documents in a Swing panel that runs as a platform plugin. The
 * list can be filled from the result view or the context-document panel of the same perspective,
 * or loaded from a file. It can then be saved as semicolon-separated CSV, clustered, tagged, or
 * summarised as term statistics. init builds the list, buttons and context menu and routes every
 * button and menu item to actionPerformed, which dispatches on the action command string. The
 * platform hands over the enclosing frame through a global message, and saving, loading and
 * clustering read or set that frame's title. Platform persistence writes one UID-named CSV plus a
 * title file per pool, and loading reads and deletes them again.
 */
package org.garvivik.documents;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.inquisitor.ui.SwingUtils;
import de.dfki.inquisitor.ui.tablelayout.TableLayoutUtil;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.util.PriorityQueue;
import org.garvivik.config.AttributeConfig;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.core.DynaQURINotFoundException;
import org.garvivik.documents.clustering.GarviVikClusterMapPanel;
import org.garvivik.documents.pushsearch.GarviVikPushSearchView;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.search.ResultView;
import org.garvivik.search.pull.ConfigurableSearchingView;
import org.garvivik.search.pull.attrepresentation.AutoCompleteKeyListener;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.garvivik.util.lucene.basic.RemoteIndexReader;
import org.garvivik.util.lucene.basic.Term2FrequenciesEntry;
import org.garvivik.util.lucene.basic.Term2FrequencyEntry;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.core.RCPGlobalMessageListener;
import org.kafkaRCP.core.RCPPersistentPlugin;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * The panel is its own ActionListener for all buttons and menu items, and it implements the
 * platform's persistence and global-message interfaces. The pool's content lives only in the model
 * of m_documentList. m_myFrame stays null until the frame-opened message for this panel arrives.
 */
public class GarviVikDocumentPool extends JPanel implements ActionListener, RCPPersistentPlugin,
        RCPGlobalMessageListener
{

    private static final long serialVersionUID = 6115853583385981206L;
    /**
     * Relative path, resolved against the platform base directory before each use. It holds
     * lastFilePoint.txt, which remembers the chooser directory, and the UID-named state files
     * written by savePersistentData.
     */
    protected static String PERSISTENCE_DIRPATH = "./config/pluginStates/documentPools";
    /**
     * Shows the current pool size; the list data listener added in init rewrites it on every model
     * change.
     */
    protected JLabel m_docCountLabel = new JLabel("0");
    protected JLabel m_docCountLabelSuffix = new JLabel("docs");
    protected JButton m_getAllFromResultListButton = new JButton("Get results");
    protected JButton m_saveButton = new JButton("Save pool");
    protected JButton m_loadButton = new JButton("Load pool");
    protected JButton m_contextDocsButton = new JButton("Get context docs");
    protected JButton m_clusterButton = new JButton("Cluster pool");
    protected GarviVikDocList m_documentList;
    protected JPopupMenu m_documentListContextMenu = new JPopupMenu();
    /**
     * Save, load and cluster call methods on this frame to read or set the title, so they depend
     * on the message having arrived.
     */
    protected JInternalFrame m_myFrame; //will be set by message 'Platform: internalPluginFrame opened'
    protected TableLayout m_PanelLayout;
    protected JLabel m_titleLabel = new JLabel(
            "<html><b>Remember interesting documents<br>..by pasting them here</b><html>");
    /**
     * Supplies the modifiable index attribute names and their labels for the tag dialog.
     */
    protected AttributeConfig m_attributeConfig;
    /**
     * Title restored by loadPersistentData. It is kept here until the frame is known, and then
     * applied in getGlobalPlatformMessage.
     */
    protected String m_strTitle;

    /**
     * Standalone launcher that puts the panel in a plain JFrame. No platform message arrives
     * there, so m_myFrame stays null.
     */
    public static void main(String[] sArgs)
    {
        JFrame frame = new JFrame();
        frame.setContentPane(new GarviVikDocumentPool());
        frame.setBounds(3000, 200, 600, 400);
        frame.setVisible(true);
    }


    /**
     * Any Throwable from init is logged and swallowed, so construction completes even when the
     * panel is only partly built.
     */
    public GarviVikDocumentPool()
    {
        try
        {
            init();
        }
        catch (Throwable e)
        {
            Logger.getLogger(GarviVikDocumentPool.class.getName()).log(Level.SEVERE, "Error", e);
        }
    }


    /**
     * Each command string is tested by an independent if rather than else-if. Because the commands
     * are distinct, at most one branch runs. Checked exceptions are rewrapped as RuntimeException
     * so they surface on the event dispatch thread.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            String strCommand = e.getActionCommand();
            if (strCommand.equals("showWithNative"))
            {
                GarviVikDocument selectedDoc = (GarviVikDocument) m_documentList.getSelectedValue();
                NativeAppzDocumentViewer.showWithNativeViewer(selectedDoc, this);
            }
            if (strCommand.equals("showDetailsItem"))
            {
                GarviVikDocument selectedDoc = (GarviVikDocument) m_documentList.getSelectedValue();
                if (selectedDoc == null)
                    return;

                // Opens the document view plugin by its path and casts its content pane. That view
                // must therefore hold a GarviVikPushSearchView.
                GarviVikPushSearchView documentView = (GarviVikPushSearchView)KafkaRCP.showView("./plugins/views/Documents/documentView",null).getContentPane();
                documentView.setDocument(selectedDoc);
            }

            if (strCommand.equals("toTextContentContextItem"))
            {
                addSelectedDocs2TextContentContext();
            }
            if (strCommand.equals("deleteDocsItem"))
            {
                deleteSelectedDocuments();
            }
            // Only an explicit No aborts. Closing the dialog returns CLOSED_OPTION, which differs
            // from NO_OPTION, so deletion goes ahead in that case.
            if (strCommand.equals("deleteDocumentButton"))
            {
                int iUserOption = JOptionPane
                        .showConfirmDialog(this, "Delete all selected entries?", "Delete?", JOptionPane.YES_NO_OPTION);
                if (iUserOption == JOptionPane.NO_OPTION)
                    return;
                deleteSelectedDocuments();
            }
            if (strCommand.equals("getAllFromResultListButton"))
            {
                getAllFromResultList();
            }
            if (strCommand.equals("contextDocsButton"))
            {
                getContextDocs();
            }
            if (strCommand.equals("modifyDocumentTags"))
            {
                modifyDocumentTags();
            }
            if (strCommand.equals("loadButton"))
            {
                loadPool();
            }
            if (strCommand.equals("saveButton"))
            {
                savePool();
            }
            if (strCommand.equals("clusterButton"))
            {
                showCluster();
            }
            if (strCommand.equals("statistics"))
            {
                showStatistics();
            }
        }
        catch (Exception ex)
        {
            // Wrapping keeps the ActionListener signature while still propagating failures from
            // dialogs and index access.
            throw new RuntimeException(ex);
        }
    }


    /**
     * Builds the statistics panel over the current pool and shows it in a modal plain dialog. All
     * term counting happens in the panel's constructor, before the dialog appears.
     */
    protected void showStatistics() throws Exception
    {
        DocListStatisticsPanel statisticsPanel = new DocListStatisticsPanel(m_documentList.getDocuments());
        JOptionPane.showMessageDialog(this, statisticsPanel, "Statistics", JOptionPane.PLAIN_MESSAGE);
    }


    /**
     * The loop does not break, so if several ConfigurableSearchingView frames exist, the last one
     * found is used. getCurrentPerspectiveSearchingView returns the first one instead.
     */
    protected void getContextDocs()
    {
        //first find the searching view of the current perspective
        ConfigurableSearchingView searchingView = null;
        for (JInternalFrame internalFrame : KafkaRCP
                .getPerspectivePluginFrames(KafkaRCP.getViewPerspectiveIndex(this)))
        {
            if (internalFrame.getContentPane() instanceof ConfigurableSearchingView)
                searchingView = (ConfigurableSearchingView) internalFrame.getContentPane();
        }
        if (searchingView == null)
            return;

        //then retrieve the text content context docs
        ArrayList<GarviVikDocument> contextDocuments = searchingView.m_sectionsContainerPanel
                .getContextDocsPanel().getTextContentContextDocuments();

        if (contextDocuments.size() == 0)
        {
            JOptionPane.showMessageDialog(this, "No context docs found.");
            return;
        }

        //ask whether exiting docs have to deleted or not
        ArrayList<GarviVikDocument> lDocuments = m_documentList.getDocuments();
        if (lDocuments.size() > 0)
        {
            Object[] options = {"Yes", "No", "Cancel"};
            int selectedOption = JOptionPane.showOptionDialog(
                    this, "Should the current list be overwritten?\nThe documents will be added otherwise.",
                    "Overwrite?",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]
            );
            if (selectedOption == 0)
                m_documentList.getDefaultListModel().clear();
            if (selectedOption == 2)
                return;
        }

        // Added in one call after the optional clear, so the count label listener ends up showing
        // the combined total.
        m_documentList.addDocuments(contextDocuments);
    }


    /**
     * If lastFilePoint.txt exists, its content is the chooser's start directory. Otherwise a null
     * path makes JFileChooser open in its default directory.
     */
    protected void savePool() throws Exception
    {
        final String strLastFilePointContainer =
                KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_DIRPATH) + "/lastFilePoint.txt";
        String strLastFilePoint = null;
        if (new File(strLastFilePointContainer).exists())
            strLastFilePoint = FileUtilz.file2String(strLastFilePointContainer);

        JFileChooser fileChooser = new JFileChooser(strLastFilePoint)
        {
            private static final long serialVersionUID = 5491312627867475739L;


            @Override
            public void approveSelection()
            {
                // The selection is approved first, which closes the dialog. Any failure while
                // saving afterwards is logged and reported to the user in an error dialog.
                super.approveSelection();
                try
                {
                    // Steps run in order: write the CSV, retitle the frame with the file name,
                    // then remember the parent directory. If the write throws, neither the title
                    // nor the remembered directory changes.
                    File selectedFile = getSelectedFile();
                    savePersistentDataLocal(selectedFile);
                    m_myFrame.setTitle(selectedFile.getName());

                    //save the last selected file point
                    FileUtilz.string2File(selectedFile.getParentFile().getAbsolutePath(), strLastFilePointContainer);
                }
                catch (Exception e)
                {
                    Logger.getLogger(GarviVikDocumentPool.class.getName()).log(Level.SEVERE, "Error", e);
                    JOptionPane.showMessageDialog(GarviVikDocumentPool.this, "The pool could not be saved:\n" + e,
                                                  "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        // The dialog's return value is ignored because all work is done inside approveSelection,
        // which only runs on approval.
        fileChooser.showSaveDialog(this);
    }


    /**
     * A title equal to "Document Pool" is dropped so the cluster view keeps its own title. Any
     * other title, such as a file name set by load or save, is copied onto the cluster view.
     */
    protected void showCluster()
    {
        List<GarviVikDocument> lDocuments = m_documentList.getDocuments();
        String title = m_myFrame.getTitle();
        if (title.equals("Document Pool"))
            title = null;
        try
        {
            JInternalFrame clusterView = KafkaRCP.showView("./plugins/views/Documents/Document Clusters", null);
            GarviVikClusterMapPanel clusterPanel = (GarviVikClusterMapPanel) clusterView.getContentPane();
            // A count below 1 means the user declined, so the freshly opened view is closed again.
            // Otherwise the count, at most the list size, is the subList bound.
            int iMaxDocs2Load = clusterPanel.ask4RightDocCount2Cluster(lDocuments.size());
            if (iMaxDocs2Load < 1)
            {
                clusterView.doDefaultCloseAction();
                return;
            }

            // The count is capped by the list size. For example, 120 documents and an answer of 50
            // cluster the first 50, while an answer of 500 clusters all 120.
            clusterPanel.clusterAndShow(lDocuments.subList(0, Math.min(iMaxDocs2Load, lDocuments.size())));

            if (title != null)
                clusterView.setTitle(title);
            clusterView.setVisible(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Mirrors savePool. The overwrite question comes after the file dialog closes but before the
     * file is read. Choosing Cancel there leaves the list, the frame title and the remembered
     * directory unchanged.
     */
    protected void loadPool() throws Exception
    {
        final String strLastFilePointContainer =
                KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_DIRPATH) + "/lastFilePoint.txt";
        String strLastFilePoint = null;
        if (new File(strLastFilePointContainer).exists())
            strLastFilePoint = FileUtilz.file2String(strLastFilePointContainer);

        JFileChooser fileChooser = new JFileChooser(strLastFilePoint)
        {
            private static final long serialVersionUID = 5491312627867475739L;


            @Override
            public void approveSelection()
            {
                super.approveSelection();
                try
                {
                    //ask whether exiting docs have to deleted or not
                    ArrayList<GarviVikDocument> lDocuments = m_documentList.getDocuments();
                    if (lDocuments.size() > 0)
                    {
                        Object[] options = {"Yes", "No", "Cancel"};
                        int selectedOption = JOptionPane.showOptionDialog(
                                this, "Should the current list be overwritten?\nThe documents will be added otherwise.",
                                "Overwrite?",
                                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]
                        );
                        if (selectedOption == 0)
                            m_documentList.getDefaultListModel().clear();
                        if (selectedOption == 2)
                            return;
                    }

                    File selectedFile = getSelectedFile();
                    // Appends to whatever remains in the list, which is empty only if Yes was
                    // chosen above.
                    loadPersistentDataLocal(selectedFile);
                    m_myFrame.setTitle(selectedFile.getName());

                    //save the last selected file point
                    FileUtilz.string2File(selectedFile.getParentFile().getAbsolutePath(), strLastFilePointContainer);
                }
                catch (Exception e)
                {
                    // Unlike savePool, a failure here is only logged, and no error dialog is
                    // shown.
                    Logger.getLogger(GarviVikDocumentPool.class.getName()).log(Level.SEVERE, "Error", e);
                }
            }
        };
        fileChooser.showOpenDialog(this);
    }


    /**
     * With nothing selected, the user may choose to tag the whole pool. The dialog offers the
     * modifiable attributes sorted by label and a whitespace-separated tag field with
     * autocompletion. The result is 0 for add, 1 for remove, and anything else, such as Cancel or
     * a closed dialog, returns without changes. The first document's index set serves both the
     * autocompletion and the index writer.
     */
    protected void modifyDocumentTags() throws IOException, Exception
    {
        List<GarviVikDocument> lSelectedDocs = m_documentList.getSelectedDocuments();
        if (lSelectedDocs.size() == 0)
        {
            int iYesOrNo = JOptionPane
                    .showConfirmDialog(this, "No document is selected. Want you tag all documents?",
                                       "No documents selected",
                                       JOptionPane.YES_NO_OPTION);
            if (iYesOrNo != JOptionPane.YES_OPTION)
                return;
            lSelectedDocs = m_documentList.getDocuments();
        }

        JPanel inputPanel = new JPanel();
        TableLayoutUtil.addTableLayout(inputPanel, "p", 3, 3);

        TableLayoutUtil.addCompo(inputPanel, new JLabel("Tag attribute: "), "l,c", "p");
        SortedSet<String> modifiableIndexAttNames = m_attributeConfig.getModifiableIndexAttNames();
        // The set is ordered by label through AttNameWithLabel.compareTo. Two attributes with the
        // same label compare as equal, so only the first of them reaches the combo box.
        TreeSet<AttNameWithLabel> tsAttLabels = new TreeSet<AttNameWithLabel>();
        for (String strModifiableIndexAttName : modifiableIndexAttNames)
        {
            String strLabel = m_attributeConfig.getIndexAttLabel(strModifiableIndexAttName);
            tsAttLabels.add(new AttNameWithLabel(strModifiableIndexAttName, strLabel));
        }
        final JComboBox attNamesComboBox = new JComboBox<AttNameWithLabel>(
                tsAttLabels.toArray(new AttNameWithLabel[0]));
        TableLayoutUtil.appendRows(inputPanel, "p");
        TableLayoutUtil.addCompo(inputPanel, attNamesComboBox, "l,c", "p");

        TableLayoutUtil.appendRows(inputPanel, "5,p");
        TableLayoutUtil.addCompo(inputPanel, new JLabel("Tags (separated by whitespace): "), "l, c", "p", "", "p");

        JTextField tagTextField = new JTextField();
        TableLayoutUtil.addCompo(inputPanel, tagTextField, "f,c", "p", "", "p");
        // keyTyped resets the completion attribute on every keystroke. Changing the combo
        // selection mid-typing therefore switches completion to the new attribute at once.
        final KeyListener keyListener =
                new AutoCompleteKeyListener(lSelectedDocs.get(0).getLuceneIndexSet(), null, tagTextField, false)
                {
                    @Override
                    public void keyTyped(KeyEvent e)
                    {
                        setAttributes4TermCompletion(Collections.singletonList(
                                ((AttNameWithLabel) attNamesComboBox.getSelectedItem()).m_strAttName));
                        super.keyTyped(e);
                    }
                };
        tagTextField.addKeyListener(keyListener);

        Object[] buttonTitles = {"Add Tags", "Remove Tags", "Cancel"};
        final int iOkCancel = JOptionPane
                .showOptionDialog(this, inputPanel, "Specify tags", JOptionPane.YES_NO_CANCEL_OPTION,
                                  JOptionPane.QUESTION_MESSAGE,
                                  null, buttonTitles, buttonTitles[2]);

        // Both values are read after the dialog closes, so they reflect the final combo choice and
        // text.
        String strTagAttName = ((AttNameWithLabel) attNamesComboBox.getSelectedItem()).m_strAttName;
        String strTags2Add = tagTextField.getText();
        if (iOkCancel == 0)//add
        {

            // An index writer for the default index path is acquired before the attribute updates
            // and released after them. All index readers are then refreshed.
            LuceneIndexSet luceneIndexSet = lSelectedDocs.get(0).getLuceneIndexSet();
            IndexWriter writer = IndexAccessor
                    .getIndexWriter(luceneIndexSet.getDefaultIndexPath(),
                                    LuceneIndexSet.getGarviVikAnalyzer());

            for (GarviVikDocument doc2Tag : lSelectedDocs)
            {
                String strOldTags = doc2Tag.getAttributeValue(strTagAttName);
                if (strOldTags == null)
                    strOldTags = "";
                // Tags are appended without duplicate checks. For example, old "red blue" plus
                // input "green" gives "red blue green", and adding "red" gives "red blue red".
                // With no old value, the result starts with a space, e.g. " green".
                String strNewTags = strOldTags + " " + strTags2Add;
                doc2Tag.setAttributeValue(strTagAttName, strNewTags);
            }

            if (writer != null)
                IndexAccessor.releaseIndexWriter(writer);
            IndexAccessor.refreshAllIndexReaders();

            JOptionPane.showMessageDialog(this, "Finished successfully (Add Tags).");
        }
        else if (iOkCancel == 1)//remove
        {

            LuceneIndexSet luceneIndexSet = lSelectedDocs.get(0).getLuceneIndexSet();
            IndexWriter writer = IndexAccessor
                    .getIndexWriter(luceneIndexSet.getDefaultIndexPath(),
                                    LuceneIndexSet.getGarviVikAnalyzer());

            for (GarviVikDocument doc2Tag : lSelectedDocs)
            {
                String strOldTags = doc2Tag.getAttributeValue(strTagAttName);
                if (strOldTags == null)
                    strOldTags = "";
                // Padding with spaces lets the first and last tag match the \s+ on both sides of
                // the pattern. Pattern.quote makes tag text literal. For example, old "red blue
                // green" with input "blue" becomes " red blue green ", then " red green ", and is
                // stored trimmed as "red green".
                strOldTags = " " + strOldTags + " ";
                String strNewTags = strOldTags;
                String[] newTagsSplit = strTags2Add.split("\\s");
                for (String strNewTag : newTagsSplit)
                    strNewTags = strNewTags.replaceAll("\\s+" + Pattern.quote(strNewTag) + "\\s+", " ");
                // Compared against the padded original, so documents containing none of the given
                // tags are not rewritten.
                if (!strNewTags.equals(strOldTags))//found
                    doc2Tag.setAttributeValue(strTagAttName, strNewTags.trim());
            }

            if (writer != null)
                IndexAccessor.releaseIndexWriter(writer);
            IndexAccessor.refreshAllIndexReaders();

            JOptionPane.showMessageDialog(this, "Finished successfully (Remove Tags).");
        }
        else
            return;

    }


    /**
     * Returns silently when this view is not in any perspective (negative index). The first
     * ResultView frame found is used. After the overwrite question and an extra confirmation above
     * 5000 hits, the result list is recomputed from its query and all hits are appended.
     */
    protected void getAllFromResultList() throws Exception
    {
        int iPerspectiveIndex = KafkaRCP.getViewPerspectiveIndex(this);
        if (iPerspectiveIndex < 0)
            return;

        ResultView resultView = null;
        for (JInternalFrame internalFrame : KafkaRCP.getPerspectivePluginFrames(iPerspectiveIndex))
        {
            if (internalFrame.getContentPane() instanceof ResultView)
            {
                resultView = (ResultView) internalFrame.getContentPane();
                break;
            }
        }
        if (resultView == null)
        {
            JOptionPane.showMessageDialog(this, "Sorry, no result view found.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        GarviVikResultList garviVikResultList = resultView.getResultList();
        if (garviVikResultList.getHitCount() == 0)
        {
            JOptionPane.showMessageDialog(this, "No result documents found.");
            return;
        }


        //ask whether exiting docs have to deleted or not
        ArrayList<GarviVikDocument> lDocuments = m_documentList.getDocuments();
        if (lDocuments.size() > 0)
        {
            Object[] options = {"Yes", "No", "Cancel"};
            int selectedOption = JOptionPane.showOptionDialog(
                    this, "Should the current list be overwritten?\nThe documents will be added otherwise.",
                    "Overwrite?",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]
            );
            if (selectedOption == 0)
                m_documentList.getDefaultListModel().clear();
            if (selectedOption == 2)
                return;
        }

        if (garviVikResultList.getHitCount() > 5000)
        {
            int doIt = JOptionPane.showConfirmDialog(this, "There are more than 5000 results. Just do it anyway?",
                                                     "Warning - could be a long process", JOptionPane.YES_NO_OPTION);
            if (doIt == JOptionPane.NO_OPTION)
                return;
        }
        // For more than 300 hits, the collect count is raised to hitCount + 1 so the recomputed
        // list can reach every hit. At 300 or fewer, the existing count is kept. Term relevance
        // explanations are switched off before recomputing.
        if (garviVikResultList.getHitCount() > 300)
            garviVikResultList.setTopDocs2CollectCount(garviVikResultList.getHitCount() + 1);
        garviVikResultList.m_bTermRelevanceExplanations = false;

        //recompute complete result list
        garviVikResultList.recalculateFromQuery();
        LinkedList<GarviVikDocument> llResults = new LinkedList<GarviVikDocument>();
        for (GarviVikDocument resultDoc : garviVikResultList)
        {
            llResults.add(resultDoc);
        }
        m_documentList.addDocuments(llResults);
        // Selects the first entry of the pool after the results are appended.
        m_documentList.setSelectedIndex(0);
    }


    /**
     * Each selected entry is added to the searching view's text content context, and the search is
     * run once afterwards rather than once per document. getCurrentPerspectiveSearchingView
     * returns null when the perspective has no such view, so one must exist.
     */
    public void addSelectedDocs2TextContentContext() throws Exception
    {
        ConfigurableSearchingView currentSearchingView = getCurrentPerspectiveSearchingView();
        Object[] objSelectedDocs = m_documentList.getSelectedValues();
        for (Object objSelectedDoc : objSelectedDocs)
            currentSearchingView.m_sectionsContainerPanel.getContextDocsPanel()
                    .addDocumentToTextContentContext((GarviVikDocument) objSelectedDoc);
        currentSearchingView.search();
    }


    /**
     * Each item's action command must match a string tested in actionPerformed; renaming one side
     * silently disables the item. MyMouseAdapter shows this menu over the document list.
     */
    protected void createContextMenu()
    {
        JMenuItem showWithNativeItem = new JMenuItem("show");
        showWithNativeItem.setActionCommand("showWithNative");
        showWithNativeItem.addActionListener(this);
        m_documentListContextMenu.add(showWithNativeItem);
        JMenuItem showDetailsItem = new JMenuItem("show details");
        showDetailsItem.setActionCommand("showDetailsItem");
        showDetailsItem.addActionListener(this);
        m_documentListContextMenu.add(showDetailsItem);
        m_documentListContextMenu.addSeparator();

        JMenuItem toTextContentContextItem = new JMenuItem("add to content-relevant documents");
        toTextContentContextItem.setActionCommand("toTextContentContextItem");
        toTextContentContextItem.addActionListener(this);
        m_documentListContextMenu.add(toTextContentContextItem);
        m_documentListContextMenu.addSeparator();

        JMenuItem deleteDocsItem = new JMenuItem("delete from pool");
        deleteDocsItem.setActionCommand("deleteDocsItem");
        deleteDocsItem.addActionListener(this);
        m_documentListContextMenu.add(deleteDocsItem);
        m_documentListContextMenu.addSeparator();

        JMenuItem modifyTagsItem = new JMenuItem("modify tags");
        modifyTagsItem.setActionCommand("modifyDocumentTags");
        modifyTagsItem.addActionListener(this);
        m_documentListContextMenu.add(modifyTagsItem);
        m_documentListContextMenu.addSeparator();

        JMenuItem statisticsItem = new JMenuItem("show statistics");
        statisticsItem.setActionCommand("statistics");
        statisticsItem.addActionListener(this);

        m_documentListContextMenu.add(statisticsItem);
    }


    /**
     * Removal happens in the list's model, which fires the events that update the count label.
     */
    protected void deleteSelectedDocuments() throws Exception
    {
        m_documentList.deleteSelectedDocuments();
    }


    /**
     * Returns the first ConfigurableSearchingView content pane among the frames of this view's
     * perspective, or null if there is none.
     */
    protected ConfigurableSearchingView getCurrentPerspectiveSearchingView()
    {
        int iPerspectiveIndex = KafkaRCP.getViewPerspectiveIndex(this);
        for (JInternalFrame internalFrame : KafkaRCP.getPerspectivePluginFrames(iPerspectiveIndex))
        {
            if (internalFrame.getContentPane() instanceof ConfigurableSearchingView)
                return (ConfigurableSearchingView) internalFrame.getContentPane();
        }
        return null;
    }


    /**
     * messages from the platform
     */
    public void getGlobalPlatformMessage(String strMessageID, Hashtable<Object, Object> hsMessageMetadata)
    {
        if (strMessageID.equals("Platform: internalPluginFrame opened"))
        {
            if (hsMessageMetadata.get("panel").equals(this))
            {
                m_myFrame = (JInternalFrame) hsMessageMetadata.get("frame");
                //set title if there was already one for the view set during RCP register plugin
                if (StringUtils.notNullOrWhitespace(m_strTitle))
                    m_myFrame.setTitle(m_strTitle);
            }
        }
        if (strMessageID.equals("Platform: persistent state load finished"))
        {
            //clear persistency folder
            String strDirPath = KafkaRCPConstants.addKafkaBaseDir2RelativePath(
                    GarviVikDocumentPool.PERSISTENCE_DIRPATH);
            for (File file2Delete : new File(strDirPath).listFiles())
            {
                if (file2Delete.getName().startsWith("."))
                    continue;
                if (file2Delete.isFile() && !file2Delete.getName().equals("lastFilePoint.txt"))
                    file2Delete.delete();
            }
        }
    }


    /**
     * The UID string, with every non-word character replaced by '_', names the CSV. The frame
     * title goes into a sibling file with the suffix "_title.txt". The returned ID is the
     * unresolved relative path, which loadPersistentData resolves again against the base
     * directory.
     */
    public String savePersistentData() throws Exception
    {
        String strUID = new UID().toString().replaceAll("\\W", "_");
        String strFileName = KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_DIRPATH) + "/" + strUID;
        savePersistentDataLocal(new File(strFileName));
        String strTitle = m_myFrame.getTitle();
        FileUtilz.string2File(strTitle, strFileName + "_title.txt");
        return PERSISTENCE_DIRPATH + "/" + strUID;
    }


    /**
     * Writes UTF-8 CSV with ';' as separator: a header row, then one row per pool document. The id
     * column holds the single "leechId" value, and the other columns hold concatenated attribute
     * values. loadPersistentDataLocal reads back only the first column.
     */
    protected void savePersistentDataLocal(File filePath) throws Exception
    {
        CSVWriter csvWriter = new CSVWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"), ';');
        String[] firstLine = {"id", "title", "creator", "modified", "buzzwords"};
        csvWriter.writeNext(firstLine);
        for (GarviVikDocument garvivikDocument : m_documentList.getDocuments())
        {
            String strDocID = garvivikDocument.getAttributeValue("leechId");
            String strTitle = garvivikDocument.getAttributeValuesConcatenated("title");
            String strCreator = garvivikDocument.getAttributeValuesConcatenated("creator");
            String strModified = garvivikDocument.getAttributeValuesConcatenated("modified");
            String strBuzzwords = garvivikDocument.getAttributeValuesConcatenated("buzzwords");
            String[] nextLine = {strDocID, strTitle, strCreator, strModified, strBuzzwords};
            csvWriter.writeNext(nextLine);
        }
        // Closing flushes the buffered rows to the file.
        csvWriter.close();
    }


    /**
     * Order matters here: the list and its model listener exist before the context menu and mouse
     * listener are attached, and buttons get their action commands before layout. The layout has a
     * title row with a filler pushing the count labels right, a 7-pixel gap, a filling row for the
     * list, and a sub panel with the left and right button groups.
     */
    public void init() throws Throwable
    {
        m_attributeConfig = new AttributeConfig();
        m_documentList = new GarviVikDocList();
        m_documentList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        Border docListBorder = BorderFactory.createTitledBorder("Documents in pool :");
        JScrollPane docListScrollPane = new JScrollPane(m_documentList);
        docListScrollPane.setBorder(docListBorder);
        docListScrollPane.setPreferredSize(new Dimension(550, 300));

        // Every callback recounts via getDocuments().size() instead of using the event's interval.
        // Bulk clears, batch adds and single deletions therefore all show the true total.
        m_documentList.getDefaultListModel().addListDataListener(new ListDataListener()
        {
            @Override
            public void intervalRemoved(ListDataEvent e)
            {
                m_docCountLabel.setText(String.valueOf(m_documentList.getDocuments().size()));
            }


            @Override
            public void intervalAdded(ListDataEvent e)
            {
                m_docCountLabel.setText(String.valueOf(m_documentList.getDocuments().size()));
            }


            @Override
            public void contentsChanged(ListDataEvent e)
            {
                m_docCountLabel.setText(String.valueOf(m_documentList.getDocuments().size()));
            }
        });
        createContextMenu();
        m_documentList.addMouseListener(new MyMouseAdapter());

        m_getAllFromResultListButton.setActionCommand("getAllFromResultListButton");
        m_getAllFromResultListButton.addActionListener(this);
        m_contextDocsButton.setActionCommand("contextDocsButton");
        m_contextDocsButton.addActionListener(this);
        m_clusterButton.setActionCommand("clusterButton");
        m_clusterButton.addActionListener(this);
        m_saveButton.setActionCommand("saveButton");
        m_saveButton.addActionListener(this);
        m_loadButton.setActionCommand("loadButton");
        m_loadButton.addActionListener(this);

        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        TableLayoutUtil.addTableLayout(this, "p", 3, 5);
        TableLayoutUtil.addCompo(this, m_titleLabel, "l,c", "p");

        // Empty filler panel that takes the remaining width, so the count labels sit at the right
        // edge.
        TableLayoutUtil.addCompo(this, new JPanel(), "c,c", "f");
        TableLayoutUtil.addCompo(this, m_docCountLabel, "r,c", "p");
        TableLayoutUtil.addCompo(this, m_docCountLabelSuffix, "r,c", "p");
        TableLayoutUtil.appendGapRow(this, 7);

        TableLayoutUtil.appendRows(this, "f");
        TableLayoutUtil.addCompo(this, docListScrollPane, "re,f", "f");

        JPanel subPanel = TableLayoutUtil.appendSubPanelRow(this, "p", "p", 3, 3);
        TableLayoutUtil.addCompo(subPanel, m_getAllFromResultListButton, "l,c", "p");
        TableLayoutUtil.addCompo(subPanel, m_contextDocsButton, "l,c", "p");
        TableLayoutUtil.addCompo(subPanel, m_clusterButton, "l,c", "p");
        TableLayoutUtil.addCompo(subPanel, new JPanel(), 23, 3, "c,c", "f");
        TableLayoutUtil.addCompo(subPanel, m_saveButton, "r,c", "p");
        TableLayoutUtil.addCompo(subPanel, m_loadButton, "r,c", "p");
    }


    /**
     * strPersistenceID is the relative path returned by savePersistentData. The documents are
     * appended, the title is kept in m_strTitle for the frame-opened message, and both files are
     * then deleted.
     */
    public void loadPersistentData(String strPersistenceID) throws Exception
    {
        String strFileName = KafkaRCPConstants.addKafkaBaseDir2RelativePath(strPersistenceID);
        loadPersistentDataLocal(new File(strFileName));
        m_strTitle = FileUtilz.file2String(strFileName + "_title.txt");

        //delete persistency file
        File file2Delete = new File(strFileName).getAbsoluteFile();
        file2Delete.delete();//dont delete the persistency folder here
        file2Delete = new File(strFileName + "_title.txt").getAbsoluteFile();
        file2Delete.delete();
    }


    /**
     * The header row is skipped, and rows with an empty first field are ignored. Each id is
     * resolved by constructing a GarviVikDocument. Ids that throw DynaQURINotFoundException are
     * skipped and flagged. All found documents are added in one call, and one warning follows if
     * any were missing. For example, three rows with one unknown id add two documents and show a
     * single warning.
     */
    protected void loadPersistentDataLocal(File filePath) throws Exception
    {
        CSVReader csvReader = new CSVReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"), ';');
        boolean bOneNotFound = false;
        csvReader.readNext();//skip first line with header
        LinkedList<GarviVikDocument> llDocs = new LinkedList<GarviVikDocument>();
        while (true)
        {
            String[] straLine = csvReader.readNext();
            if (straLine == null) break;
            // Only the first column is used; the other saved columns are ignored on load.
            String strDocID = straLine[0];
            if (strDocID.length() == 0) continue;
            try
            {
                GarviVikDocument garviVikDoc = new GarviVikDocument(strDocID);
                llDocs.add(garviVikDoc);
            }
            catch (DynaQURINotFoundException e)
            {//in case the index changed since save we skip document which are not found anymore
                bOneNotFound = true;
            }
        }
        csvReader.close();
        m_documentList.addDocuments(llDocs);
        if (bOneNotFound)
            JOptionPane.showMessageDialog(this,
                                          "One or more documents were not found in the index.\n Did you " +
                                                  "changed the underlyng index since you saved this list?",
                                          "Warning", JOptionPane.WARNING_MESSAGE);
    }


    /**
     * Builds, for six fixed fields, two groups of toggle buttons: index-wide top terms and the
     * pool's summed top terms. Each button shows or hides its own term list and repacks the
     * enclosing window. Buttons are laid out two per row, with the two lists placed in rows below
     * them.
     */
    public static class DocListStatisticsPanel extends JPanel
    {
        private static final long serialVersionUID = 622699890682174166L;
        protected List<GarviVikDocument> m_lDocs;

        /**
         * Errors during init are logged and swallowed, so the dialog may show a partial panel.
         */
        public DocListStatisticsPanel(List<GarviVikDocument> lDocs)
        {
            try
            {
                m_lDocs = lDocs;
                init();
            }
            catch (Exception e)
            {
                Logger.getLogger(DocListStatisticsPanel.class.getName()).log(Level.SEVERE, "Error", e);
            }
        }


        protected void init() throws Exception
        {

            // Caps both the number of terms fetched per field and the size of the priority queue
            // that ranks the pool's terms.
            int iMaxTerms2show = 1234;
            LuceneIndexSet luceneIndexSet = LuceneIndexSet.getServiceDefaultIndexSet();
            // Statistics come from one multi-reader over all paths of the service default index
            // set, not from the documents' own index sets.
            RemoteIndexReader multiIndexReader = IndexAccessor.getMultiIndexReader(luceneIndexSet.getIndexPaths());
            //get field frequencies and term frequencies for top N terms per field
            LinkedList<String> lAttNames2Show = new LinkedList<String>();
            lAttNames2Show.add("buzzwords");
            lAttNames2Show.add("body");
            lAttNames2Show.add("title");
            lAttNames2Show.add("userannotation");
            lAttNames2Show.add("creator");
            lAttNames2Show.add("Content-Type");
            //layout panel
            TableLayoutUtil.addTableLayout(this, "p", 3, 3);
            JPanel panel = this;

            //subpanel for index stats and subpanel for doc list stats, one row each
            JPanel subPanel4Index = TableLayoutUtil.appendSubPanelRow(panel, "p", "p", 3, 3);
            subPanel4Index.setBorder(BorderFactory.createTitledBorder("Index overall statistics:"));
            JPanel subPanel4DocList = TableLayoutUtil.appendSubPanelRow(panel, "p", "p", 3, 3);
            subPanel4DocList.setBorder(BorderFactory.createTitledBorder("Documents statistics:"));

            ArrayList<JScrollPane> lLastTwoLists4Index = new ArrayList<JScrollPane>(2);
            ArrayList<JScrollPane> lLastTwoLists4DocList = new ArrayList<JScrollPane>(2);
            LinkedList<JScrollPane> llAllLists2Hide = new LinkedList<JScrollPane>();

            // Starts at -1 so the first field gets i = 0. The parity of i drives the two-per-row
            // layout below.
            int i = -1;
            for (String strFieldName : lAttNames2Show)
            {
                i++;
                // Index-wide top terms for the field, each with total index frequency and document
                // frequency. The field's summed term frequency appears in the button label.
                List<Term2FrequenciesEntry> lMaxTermsIndexFrequencies = multiIndexReader
                        .getMaxTermsIndexFrequencies(strFieldName, iMaxTerms2show, true);
                Long lSumTotalTermFreq = multiIndexReader.getSumTotalTermFreq(strFieldName);

                //prepare field button
                String strLabel =
                        "<html>" + strFieldName + "  <font COLOR=GREEN size=\"-2\">" +
                                StringUtils.beautifyNumber(lSumTotalTermFreq) + " terms</font></html>";
                final JToggleButton button4Index = new JToggleButton(strLabel);
                button4Index.setIcon(
                        new ImageIcon(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./resource/pulldown_icon.png")));

                //prepare corresponding label list
                DefaultListModel<String> listModel = new DefaultListModel<String>();
                final JList<String> lLabelList = new JList<String>(listModel);
                for (Term2FrequenciesEntry term2FrqEntry : lMaxTermsIndexFrequencies)//show term frequencies
                {
                    String item = "<html>" + term2FrqEntry.term + "  <font COLOR=GREEN size=\"-2\">" +
                            StringUtils.beautifyNumber(term2FrqEntry.totalIndexFrequency) + ", " +
                            StringUtils.beautifyNumber(term2FrqEntry.documentFrequency) + " docs</font></html>";
                    listModel.addElement(item);
                }
                final JScrollPane scrollPane = new JScrollPane(lLabelList);
                lLastTwoLists4Index.add(scrollPane);
                llAllLists2Hide.add(scrollPane);
                button4Index.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        if (button4Index.isSelected())
                            TableLayoutUtil.showRowOfCompo(scrollPane);
                        else
                            TableLayoutUtil.hideRowOfCompo(scrollPane);
                        SwingUtils.packWindowAncestorOf(DocListStatisticsPanel.this);
                    }
                });

                //add corresponding button to subPanel4Index
                if (i % 2 == 0)
                    TableLayoutUtil.appendRows(subPanel4Index, "p");
                TableLayoutUtil.addCompo(subPanel4Index, button4Index, "f,c", "200");
                //after every second button, add the lists of the last two buttons below them
                if ((i + 1) % 2 == 0)
                {
                    for (int z = 0; z < 2; z++)
                    {
                        TableLayoutUtil.appendRows(subPanel4Index, "150");
                        JScrollPane list = lLastTwoLists4Index.remove(0);
                        TableLayoutUtil.addCompo(subPanel4Index, list, "re,f", "200");
                    }
                }

                //iterate through all documents and add all top frequency terms
                //sum the term entries together up to a max term size (use priority queue for this)
                HashMap<String, Term2FrequencyEntry> hsTerm2TermFrqsEntry4Field =
                        new HashMap<String, Term2FrequencyEntry>();

                // For each pool document, its top terms in the field are merged by term. The first
                // entry object for a term is stored and later frequencies are added into it. For
                // example, doc A with "x":3 and doc B with "x":2 give "x":5.
                for (GarviVikDocument doc : m_lDocs)
                {
                    List<Term2FrequencyEntry> lTopFrqTerms4Doc = multiIndexReader
                            .getTopFrequentTerms(doc.getDocId(), strFieldName, 1, 1, iMaxTerms2show);
                    for (Term2FrequencyEntry term2FrqsEntry : lTopFrqTerms4Doc)
                    {
                        Term2FrequencyEntry term2FrqsEntryOld = hsTerm2TermFrqsEntry4Field.get(term2FrqsEntry.term);
                        if (term2FrqsEntryOld == null)
                            hsTerm2TermFrqsEntry4Field.put(term2FrqsEntry.term, term2FrqsEntry);
                        else
                        {
                            term2FrqsEntryOld.frequency += term2FrqsEntry.frequency;
                        }
                    }
                }
                //sum them up in a priority queue
                PriorityQueue<Term2FrequencyEntry> pqSummedEntries = new PriorityQueue<Term2FrequencyEntry>(
                        iMaxTerms2show)
                {
                    @Override
                    protected boolean lessThan(Term2FrequencyEntry a, Term2FrequencyEntry b)
                    {
                        return a.frequency.compareTo(b.frequency) < 0;
                    }
                };
                for (Term2FrequencyEntry entry : hsTerm2TermFrqsEntry4Field.values())
                {
                    pqSummedEntries.insertWithOverflow(entry);
                }
                //prepare term entries for display sorted by frequency
                Term2FrequencyEntry[] aSummedEntriesSorted = new Term2FrequencyEntry[pqSummedEntries.size()];
                int count = pqSummedEntries.size() - 1;
                while (pqSummedEntries.size() != 0)
                {
                    aSummedEntriesSorted[count] = pqSummedEntries.pop();
                    count--;
                }

                //prepare field button
                String strLabel4DocList =
                        "<html>" + strFieldName + "  <font COLOR=GREEN size=\"-2\"> </font></html>";
                final JToggleButton button4DocList = new JToggleButton(strLabel4DocList);
                button4DocList.setIcon(
                        new ImageIcon(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./resource/pulldown_icon.png")));

                //prepare corresponding label list
                DefaultListModel<String> listModel4DocList = new DefaultListModel<String>();
                final JList<String> lLabelList4DocList = new JList<String>(listModel4DocList);
                for (int y = 0; y < aSummedEntriesSorted.length; y++)
                {
                    Term2FrequencyEntry term2FrqEntry = aSummedEntriesSorted[y];
                    String item = "<html>" + term2FrqEntry.term + "  <font COLOR=GREEN size=\"-2\">" +
                            StringUtils.beautifyNumber(term2FrqEntry.frequency) +
                            "</font></html>";
                    listModel4DocList.addElement(item);
                }
                final JScrollPane scrollPane4DocList = new JScrollPane(lLabelList4DocList);

                lLastTwoLists4DocList.add(scrollPane4DocList);
                llAllLists2Hide.add(scrollPane4DocList);
                button4DocList.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        if (button4DocList.isSelected())
                            TableLayoutUtil.showRowOfCompo(scrollPane4DocList);
                        else
                            TableLayoutUtil.hideRowOfCompo(scrollPane4DocList);
                        SwingUtils.packWindowAncestorOf(DocListStatisticsPanel.this);
                    }
                });

                //add corresponding button to subPanel4DocList
                if (i % 2 == 0)
                    TableLayoutUtil.appendRows(subPanel4DocList, "p");
                TableLayoutUtil.addCompo(subPanel4DocList, button4DocList, "f,c", "200");
                //after every second button, add the lists of the last two buttons below them
                if ((i + 1) % 2 == 0)
                {
                    for (int z = 0; z < 2; z++)
                    {
                        TableLayoutUtil.appendRows(subPanel4DocList, "150");
                        JScrollPane list = lLastTwoLists4DocList.remove(0);
                        TableLayoutUtil.addCompo(subPanel4DocList, list, "re,f", "200");
                    }
                }//(i + 1) % 2 == 0
            }//for loop for all attnames
            //hide the rows of all lists
            for (JScrollPane list : llAllLists2Hide)
            {
                TableLayoutUtil.hideRowOfCompo(list);
            }
        }


    }


    /**
     * Combo box item that displays the label but carries the attribute name used for tagging.
     * Ordering and equality in the TreeSet both depend only on the label.
     */
    class AttNameWithLabel implements Comparable<AttNameWithLabel>
    {
        String m_strAttName;
        String m_strLabel;

        public AttNameWithLabel(String attName, String label)
        {
            m_strAttName = attName;
            m_strLabel = label;
        }


        @Override
        public String toString()
        {
            return m_strLabel;
        }


        @Override
        public int compareTo(AttNameWithLabel o)
        {
            return m_strLabel.compareTo(o.m_strLabel);
        }
    }


    /**
     * Checks for the popup trigger on both press and release, because the platform decides which
     * of the two events counts as the trigger. The context menu opens at the pointer position.
     */
    class MyMouseAdapter extends MouseAdapter
    {
        @Override
        public void mousePressed(MouseEvent evt)
        {
            if (evt.isPopupTrigger())
            {
                m_documentListContextMenu.show(evt.getComponent(), evt.getX(), evt.getY());
            }
        }


        @Override
        public void mouseReleased(MouseEvent evt)
        {
            if (evt.isPopupTrigger())
            {
                m_documentListContextMenu.show(evt.getComponent(), evt.getX(), evt.getY());
            }
        }
    }
}
