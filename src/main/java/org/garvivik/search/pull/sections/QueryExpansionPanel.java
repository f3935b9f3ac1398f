/*
 * Builds a Swing panel that offers related terms for query expansion: a background thread clusters
 * terms from a search result, and the panel lists each cluster's terms with or/and/not icons in a
 * lower text pane and the chosen terms as removable labels in an upper text pane. Clicking an
 * operator icon records the signed term in m_mapSelectedTerms, keyed by the bare term, and redraws
 * the upper pane from that map; the cluster context menu adds a whole cluster as a "+(...)" group,
 * and each label's delete icon removes it. getQueryExpansionStrings joins the upper pane's label
 * texts into one query string, and setStateOutOfQuery reads such a string back from a query before
 * starting a new clustering thread. setStateOutOfQuery first resets the panel through
 * clearAndInit, which lays out both panes, before inserting anything. The clustering thread only
 * computes in the background and hands every pane change to the event dispatch thread.
 */
package org.garvivik.search.pull.sections;

import de.dfki.inquisitor.exceptions.ExceptionUtils;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.garvivik.core.GarviVikException;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.core.IdentifiableQueryString;
import org.garvivik.util.swing.FixWidthDynamicHeigthComponentAdapter;
import org.garvivik.util.swing.SwingUtilz;
import org.kafkaRCP.core.KafkaRCPConstants;

  /**
   * Registered as the action listener of every context-menu item it builds, so the commands
   * "resetSelectedClusterterms" and "addAllTermsOfCluster:<id>" all arrive at actionPerformed.
   */
  public class QueryExpansionPanel extends AttSectionPanel implements ActionListener {
  
  private static final long serialVersionUID = -2018359402303658707L;
  
  /**
   * Next cluster ID, stored in each cluster's icon description and term-panel name; it is only
   * ever incremented, so IDs keep growing across resets.
   */
  private int m_ClusterID = 0;
  /**
   * The clustering thread started last; setStateOutOfQuery interrupts and joins it before starting
   * another.
   */
  public Thread m_clusteringThread = null;
  
  /**
   * Detached in clearAndInit and while actionPerformed forces a width, and attached again in
   * setStateOutOfQuery and in the task queued after that forced resize.
   */
  private FixWidthDynamicHeigthComponentAdapter m_fixWidthDynHeightCompAd = new FixWidthDynamicHeigthComponentAdapter(true);
  
  /**
   * Icons loaded by the constructor; the delete icon goes on selected-term labels, the other three
   * on each cluster term's or/and/not buttons.
   */
  Image m_imageAnd;
  Image m_imageDelete;
  Image m_imageNot;
  Image m_imageOr;
  
  JPopupMenu m_jLabelClusterContextMenu = null;
  
  /**
   * Selected terms in display order: the key is the bare term or a whole "+(...)" group, the value
   * is the text shown with its sign; a LinkedHashMap keeps a key's first position, so changing a
   * term's sign keeps its place.
   */
  public LinkedHashMap<String, String> m_mapSelectedTerms = new LinkedHashMap<String, String>();

  /**
   * Limits passed to ClusterTerms.getClusterTerms; nothing in this class changes them.
   */
  private int m_maxCluster = 5;
  private int m_maxDocs = 50;
  private int m_maxTermsProCluster = 6;
  
  JPopupMenu m_resetContextMenu = null;
  
  private final SectionsContainerPanel m_sectionsContainerPanel;
  
  /**
   * Cluster result written by the clustering thread and read by the runnable it queues on the
   * event thread; null before that and when clustering yields nothing.
   */
  private Object[][] m_strArrTermCluster;
  public TableLayout m_tableLayoutPanel;
  public JTextPane m_tpClusterTerms = new JTextPane();
  
  public JTextPane m_tpSelectedTerms = new JTextPane();

  public QueryExpansionPanel(SectionsContainerPanel sectionsContainerPanel) throws IOException {
    super(sectionsContainerPanel);
    
    /*
     * configuration and initializing
     */
    m_sectionsContainerPanel = sectionsContainerPanel;
    
    // Each image is read from a path relative to the base directory; a read failure surfaces as
    // the constructor's IOException.
    m_imageAnd = ImageIO.read(new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("resource/imageAnd.png")));
    m_imageNot = ImageIO.read(new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("resource/imageNot.png")));
    m_imageOr = ImageIO.read(new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("resource/imageOr.png")));
    m_imageDelete = ImageIO.read(new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("resource/imageDel.png")));
  }
  
  @Override
  public void actionPerformed(ActionEvent event) {
    try {
      String strCommand = event.getActionCommand();
      // Clears the upper pane and the map together, so the pane, the map and the resulting query
      // string all become empty.
      if ((strCommand).equals("resetSelectedClusterterms")) {
        // reset selected Clusterterms
        StyledDocument doc = m_tpSelectedTerms.getStyledDocument();
        doc.remove(0, doc.getLength());
        m_tpSelectedTerms.setStyledDocument(doc);
        
        m_mapSelectedTerms =null;
        m_mapSelectedTerms = new LinkedHashMap<String, String>();
        
        // Shrinking the container to zero and laying it out again makes it recompute its
        // children's sizes; the same pair follows most pane changes in this class.
        m_sectionsContainerPanel.setSize(0, 0);
        m_sectionsContainerPanel.doLayout();
      }
      // The part after the colon is the cluster ID placed there by refreshContextMenuCluster.
      if (strCommand.startsWith("addAllTermsOfCluster")) {
        // add terms of specific clusters to maps
        String strClusterID = strCommand.split(":")[1];
        String strClusterTerme = "+(";
        // The pane's direct children wrap the inserted components, so getComponentAt(0, 0) reaches
        // a term's JPanel, whose first child is the term label sharing the cluster's icon;
        // headline labels are not JPanels and are skipped. Terms foo and bar of the requested
        // cluster give "+(foo bar)".
        Component[] strCompCluster = m_tpClusterTerms.getComponents();
        for (Component component : strCompCluster) {
          if (component.getComponentAt(0, 0) instanceof JPanel) {
            JPanel jPanel = (JPanel) component.getComponentAt(0, 0);
            component = jPanel.getComponents()[0];
            if (component.getComponentAt(0, 0) instanceof JLabel) {
              JLabel jLabel = (JLabel) component.getComponentAt(0, 0);
              ImageIcon imageIcon = (ImageIcon) jLabel.getIcon();
              if (imageIcon.getDescription().equalsIgnoreCase(strClusterID)) {
                strClusterTerme += jLabel.getText() + " ";
              }
            }
          }
        }
        strClusterTerme = strClusterTerme.trim() + ")";
        
        // The current labels are taken before the document is cleared, then each is inserted
        // again; a label equal to the new group is replaced in place, otherwise the group is
        // appended at the end.
        Component[] strComp = m_tpSelectedTerms.getComponents();
        StyledDocument doc = m_tpSelectedTerms.getStyledDocument();
        doc.remove(0, doc.getLength());
        m_tpSelectedTerms.setStyledDocument(doc);
        
        JLabel queryExpansionTermLabel = null;
        // Widest preferred label width seen while re-inserting, used below to size this panel.
        int maxWidths = 0;
        
        boolean bInserted = false;
        for (int j = 0; j < strComp.length; j++) {
          if (strComp[j].getComponentAt(0, 0) instanceof JLabel) {
            JLabel jLabel = (JLabel) strComp[j].getComponentAt(0, 0);
            ImageIcon imageIcon = (ImageIcon) jLabel.getIcon();
            // insertSelectedClusterterm gives each delete icon its label text as description, so
            // this compares the existing label with the new group string.
            if (!imageIcon.getDescription().equalsIgnoreCase(strClusterTerme)) {
              // keep 
              queryExpansionTermLabel = insertSelectedClusterterm(jLabel.getText());
              if (queryExpansionTermLabel.getPreferredSize().width > maxWidths)
                maxWidths = queryExpansionTermLabel.getPreferredSize().width;
            }
            else{
              // override 
              queryExpansionTermLabel = insertSelectedClusterterm(strClusterTerme);
              if (queryExpansionTermLabel.getPreferredSize().width > maxWidths)
                maxWidths = queryExpansionTermLabel.getPreferredSize().width;
              m_mapSelectedTerms.put(strClusterTerme, strClusterTerme);
              bInserted = true;
            }
          }
        }
        
        if(!bInserted){
          queryExpansionTermLabel  = insertSelectedClusterterm(strClusterTerme);
          if (queryExpansionTermLabel.getPreferredSize().width > maxWidths)
            maxWidths= queryExpansionTermLabel.getPreferredSize().width;
          m_mapSelectedTerms.put(strClusterTerme, strClusterTerme);
        }
        
        // The width adapter is detached while the panel is forced to the widest label plus 10
        // pixels, and only attached again in a later event-queue task.
        removeComponentListener(m_fixWidthDynHeightCompAd);
        setSize(new Dimension(maxWidths + 10, getPreferredSize().height));
        setPreferredSize(new Dimension(maxWidths + 10, getPreferredSize().height));
        revalidate();
        doLayout();
        SwingUtilz.packWindowAncestorOf(this);
        
        EventQueue.invokeLater(new Runnable() {
          public  void run() {
            try{
              addComponentListener(m_fixWidthDynHeightCompAd);
              m_sectionsContainerPanel.setSize(0, 0);
              m_sectionsContainerPanel.doLayout();
            }catch(Exception ex){
              throw new RuntimeException(ex);
            }
          }
        });
      }      
    }catch(Exception ex){
      // Any failure, including BadLocationException from the document edits, is rethrown
      // unchecked.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Rebuilds the panel from nothing: empties the map and both panes, removes all children and
   * places the two panes in a fresh TableLayout.
   */
  public void clearAndInit() throws BadLocationException {
    m_mapSelectedTerms =null;
    m_mapSelectedTerms = new LinkedHashMap<String, String>();
    
    for (Component component : getComponents())
      remove(component);
    
    // The reset menu is built here only on the first call; the mouse adapters rebuild it before
    // every popup anyway.
    if (m_resetContextMenu == null)
      refreshContextMenu(); // initial
    
    StyledDocument doc = m_tpSelectedTerms.getStyledDocument();
    doc.remove(0, doc.getLength());
    m_tpSelectedTerms.setStyledDocument(doc);
    // Non-opaque panes let this panel's background show through.
    m_tpSelectedTerms.setOpaque(false);
    
    doc = m_tpClusterTerms.getStyledDocument();
    doc.remove(0, doc.getLength());
    m_tpClusterTerms.setStyledDocument(doc);
    m_tpClusterTerms.setOpaque(false);
    
    // configure TableLayout to organise the GUI-elements in this panel
    m_tableLayoutPanel = new TableLayout();
    // One filling column and four preferred-height rows: row 0 selected terms, rows 1 and 2
    // separators, row 3 cluster terms, matching the constraints used below.
    m_tableLayoutPanel.insertColumn(m_tableLayoutPanel.getNumColumn(), TableLayout.FILL);
    m_tableLayoutPanel.insertRow(m_tableLayoutPanel.getNumRow(), TableLayout.PREFERRED); // QueryExpansionTerms
    m_tableLayoutPanel.insertRow(m_tableLayoutPanel.getNumRow(), TableLayout.PREFERRED); // Separator
    m_tableLayoutPanel.insertRow(m_tableLayoutPanel.getNumRow(), TableLayout.PREFERRED); // Separator
    m_tableLayoutPanel.insertRow(m_tableLayoutPanel.getNumRow(), TableLayout.PREFERRED); // Cluster-Terms
    
    setLayout(m_tableLayoutPanel);
    
    // An existing border is replaced by a titled border with an empty title; a panel without a
    // border stays without one.
    if(getBorder()!=null)
      setBorder(BorderFactory.createTitledBorder(""));
    
    /*
     * fill queryExpension-box
     */
    m_tpSelectedTerms.setEditable(false);
    m_tpSelectedTerms.addMouseListener(new MyMouseAdapter4ContextMenu());
    add(m_tpSelectedTerms, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.CENTER));
    // add separator
    add(new JSeparator(SwingConstants.HORIZONTAL),
        new TableLayoutConstraints(0, 1, 0, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.CENTER));
    add(new JSeparator(SwingConstants.HORIZONTAL),
        new TableLayoutConstraints(0, 2, 0, 2, TableLayoutConstraints.FULL, TableLayoutConstraints.CENTER));
    
    /*
     * fill clusterTerms-box
     */
    m_tpClusterTerms.setEditable(false);
    m_tpClusterTerms.addMouseListener(new MyMouseAdapter4ContextMenu());
    add(m_tpClusterTerms, new TableLayoutConstraints(0, 3, 0, 3, TableLayoutConstraints.FULL, TableLayoutConstraints.CENTER));
    
    // Left detached until setStateOutOfQuery attaches it after the selected terms are filled.
    removeComponentListener(m_fixWidthDynHeightCompAd);
  }
  
  @Override
  public List<IdentifiableQueryString> getQueryExpansionStrings() {
    // generate queryExpensionTerms String for query out of term-labels in
    // textpane m_tpSelectedTerms.(++- ...)
    String strTerms = "";
    // Only the selected-terms pane is read, not the map, so the query matches what is displayed.
    Component[] strComp = m_tpSelectedTerms.getComponents();
    
    for (Component component : strComp) {
      // component : styledComponent , .. , component
      if (component.getComponentAt(0, 0) instanceof JLabel) {
        JLabel jLabel = (JLabel) component.getComponentAt(0, 0);
        strTerms += jLabel.getText() + " ";
      }
    }
    
    LinkedList<IdentifiableQueryString> llQueryExpansionStrings = new LinkedList<IdentifiableQueryString>();
    // Labels "+foo" and "+(a b)" give the single string "+foo +(a b)" under ID
    // "queryExpansionTermsString"; with no labels the list is empty rather than holding an empty
    // string.
    if (!strTerms.equals("")) {
      IdentifiableQueryString identifiableQueryString = new IdentifiableQueryString();
      identifiableQueryString.setStringID("queryExpansionTermsString");
      identifiableQueryString.setQueryString(strTerms.trim());
      llQueryExpansionStrings.add(identifiableQueryString);
    }
    return llQueryExpansionStrings;
  }
  
  /**
   * This section contributes no attribute names and no sub-queries; its output goes only through
   * getQueryExpansionStrings.
   */
  @Override
  public List<String> getSelectedAttributeNames() {
    return new LinkedList<String>();
  }
  
  @Override
  public List<IdentifiableQueryString> getSubQueryStrings() {
    return new LinkedList<IdentifiableQueryString>();
  }
  
  /**
   * Appends one cluster to the lower pane: a bold headline label, one row per term, then a line
   * break, and finally increments m_ClusterID. Only obj[0] and obj[2] of each term array are read.
   */
  public void insertNewClusterWithTerms(String strHeadline, LinkedList<Object[]> linkedListTerms) throws BadLocationException {
    // region textPane mit clusterterme anfügen
    // get doc-objekt from clusterTerm textpane
    StyledDocument doc = m_tpClusterTerms.getStyledDocument();
    // add IconLabel
    ImageIcon iIcon = new ImageIcon();
    // The empty icon carries the cluster ID as its description and is shared by the headline and
    // every term label, which is how actionPerformed and refreshContextMenuCluster find a
    // cluster's members.
    iIcon.setDescription(m_ClusterID + "");
    JLabel jLabelCluster = new JLabel("<html><b>" + strHeadline + "</b></html>");
    jLabelCluster.setIcon(iIcon);
    jLabelCluster.addMouseListener(new ClusterLabelListener());
    // component to style
    Style s = doc.addStyle("cluster", null);
    StyleConstants.setComponent(s, jLabelCluster);
    // add style to document
    doc.insertString(doc.getLength(), " ", doc.getStyle("cluster"));
    
    // insert Term of New Cluster
    doc.insertString(doc.getLength(), System.getProperty("line.separator"), null); // newLine
    for (Object[] obj : linkedListTerms) {
      String strTerm = (String) obj[0];
      Float fRel = (Float) obj[2];
      
      JPanel jPanel = new JPanel();
      // The panel name also holds the cluster ID, read when a popup opens on the row.
      jPanel.setName(m_ClusterID + "");
      jPanel.setLayout(new BoxLayout(jPanel, BoxLayout.X_AXIS));
      JLabel jLabel = new JLabel(strTerm);
      Font fontLabel = jLabel.getFont();
      // Font size grows with relevance: the normalized score is raised to at least 0.99 and mapped
      // linearly, so 0.99 or lower gives 10, 0.995 about 13.5 and 1.0 about 17. With obj[2] null,
      // as the clustering thread passes it, the default font stays.
      if (fRel != null) {
        float fScore = GarviVikResultList.normalizeLuceneScore(fRel.floatValue());
        if (fScore < 0.99f) {
          fScore = 0.99f;
        }
        float fFontSize = ((fScore - 0.99f) / 0.00999999f * 7f) + 10f;
        jLabel.setFont(fontLabel.deriveFont(fFontSize));
      }
      
      jLabel.setIcon(iIcon);
      jLabel.addMouseListener(new ClusterLabelListener());
      jPanel.add(jLabel);
      jPanel.add(Box.createHorizontalStrut(2));
      
      // Each operator icon's description is the text it adds: the bare term for or, "+term" for
      // and, "-term" for not; ThreeIconListener reads it back.
      JLabel jLabelOr = new JLabel(new ImageIcon(m_imageOr, strTerm));
      jLabelOr.addMouseListener(new ThreeIconListener());
      jPanel.add(jLabelOr);
      jPanel.add(Box.createHorizontalStrut(2));
      
      JLabel jLabelAnd = new JLabel(new ImageIcon(m_imageAnd, "+" + strTerm));
      jLabelAnd.addMouseListener(new ThreeIconListener());
      jPanel.add(jLabelAnd);
      jPanel.add(Box.createHorizontalStrut(2));
      
      JLabel jLabelNot = new JLabel(new ImageIcon(m_imageNot, "-" + strTerm));
      jLabelNot.addMouseListener(new ThreeIconListener());
      jPanel.add(jLabelNot);
      jPanel.add(Box.createHorizontalStrut(6));
      jPanel.addMouseListener(new ClusterLabelListener());
      // component to style
      Style sLabel = doc.addStyle("label", null);
      StyleConstants.setComponent(sLabel, jPanel);
      // add style to document
      try {
        // A failed insert of one term is printed and the loop goes on with the next.
        doc.insertString(doc.getLength(), strTerm, doc.getStyle("label"));
      }catch (BadLocationException e){
        e.printStackTrace();
      }
    }
    doc.insertString(doc.getLength(), System.getProperty("line.separator"), null); // newLine
    
    m_ClusterID++;
    // endregion
  }
  
  /* ------------------------------------------------------------------------------
   * insert selected clusterterm to queryExpensionBox
   * ------------------------------------------------------------------------------
   */
  public JLabel insertSelectedClusterterm(String strTerm) throws BadLocationException {
    // An empty term inserts nothing and returns an unattached empty label, so callers measuring
    // its width still get a label.
    if (strTerm.equalsIgnoreCase(""))
      return new JLabel();
    
    // get doc-object from queryExpensionBox
    StyledDocument doc = m_tpSelectedTerms.getStyledDocument();
    // component to style
    Style s = doc.addStyle("imageDelete", null);
    StyleConstants.setAlignment(s, StyleConstants.ALIGN_CENTER);
    JLabel jLabelDel = new JLabel(strTerm);
    // The icon description equals the label text; actionPerformed compares against it.
    jLabelDel.setIcon(new ImageIcon(m_imageDelete, strTerm));
    // Text sits to the left of the delete icon.
    jLabelDel.setHorizontalTextPosition(SwingConstants.LEFT);
    jLabelDel.addMouseListener(new IconDeleteListener());
    // The single space inserted with this style is rendered as the label, and the two plain spaces
    // after it keep labels apart.
    StyleConstants.setComponent(s, jLabelDel);
    // add style to document
    doc.insertString(doc.getLength(), " ", doc.getStyle("imageDelete"));
    doc.insertString(doc.getLength(), "  ", null); // insert for better style
    
    m_sectionsContainerPanel.setSize(0, 0);
    m_sectionsContainerPanel.doLayout();
    return jLabelDel;
  }
  
  /**
   * Creates a new reset menu on each call rather than reusing the old one.
   */
  void refreshContextMenu() {
    m_resetContextMenu = new JPopupMenu();
    JMenuItem resetSelectedClusterterms = new JMenuItem("reset");
    resetSelectedClusterterms.setActionCommand("resetSelectedClusterterms");
    resetSelectedClusterterms.addActionListener(this);
    m_resetContextMenu.add(resetSelectedClusterterms);

  }
  
  /**
   * Works out which cluster the popup belongs to: term labels and operator icons sit inside a term
   * panel named with the ID, the headline label carries it in its icon description, and a term
   * panel holds it as its name. If no case matches, the ID stays empty.
   */
  void refreshContextMenuCluster(MouseEvent event) {
    String strClusterID = "";
    if (event.getComponent() instanceof JLabel) {
      JLabel jLabel = (JLabel) event.getComponent();
      if (jLabel.getParent() instanceof JPanel) {
        strClusterID = jLabel.getParent().getName();
      }else{
      ImageIcon i = (ImageIcon) jLabel.getIcon();
      strClusterID = i.getDescription();
      }
    }
    if (event.getComponent() instanceof JPanel) {
      JPanel jPanel = (JPanel) event.getComponent();
      strClusterID = jPanel.getName();
    }
    m_jLabelClusterContextMenu = new JPopupMenu();
    JMenuItem jLabelClusterTerms = new JMenuItem("add all terms");
    // Command format "addAllTermsOfCluster:<id>", split on the colon in actionPerformed.
    jLabelClusterTerms.setActionCommand("addAllTermsOfCluster" + ":" + strClusterID);
    jLabelClusterTerms.addActionListener(this);
    m_jLabelClusterContextMenu.add(jLabelClusterTerms);

    JMenuItem resetSelectedClusterterms = new JMenuItem("reset");
    resetSelectedClusterterms.setActionCommand("resetSelectedClusterterms");
    resetSelectedClusterterms.addActionListener(this);
    m_jLabelClusterContextMenu.add(resetSelectedClusterterms);
  }

  /**
   * Errors from clearing the documents are printed, not thrown.
   */
  @Override
  public void reset() {
    try {
      clearAndInit();
    }catch (BadLocationException e){
      e.printStackTrace();
    }
  }
  
  @Override
  public void setStateOutOfQuery(GarviVikQuery garvivikQuery2Represent) {
    try {
      // method starts a new thread to generate the cluster and insert them to
      // the
      // right textpane and activate the querexpansionstring if one is to get

      reset();
      
      // Uses the cached result when there is one and calculates it only otherwise.
      GarviVikResultList resultTemp = garvivikQuery2Represent.getLastCalculatedResult();
      if (resultTemp == null) {
        resultTemp = garvivikQuery2Represent.calculateResult();
      }
      final GarviVikResultList result = resultTemp;
      
      /* ------------------------------------------------------------------
       * check for queryString with queryexpansionTerms
       * ------------------------------------------------------------------ 
       */
      
      String strSubQuery = "";
      
      // Looks for an earlier expansion string stored as attribute "queryExpansionTermsString" on
      // the sub-query with ID "mainUserQueryTerms"; if several carry it, the last one found wins.
      for (IdentifiableQueryString subQuery : result.getOriginQuery().getUserSubQueryStrings()){
        if (subQuery.getStringID().equals("mainUserQueryTerms")){
          if (subQuery.getAttributeValue("queryExpansionTermsString") != null)
            strSubQuery = subQuery.getAttributeValue("queryExpansionTermsString");
        }
      }
      
      // Groups are cut out first so their inner spaces don't split them: from "+(a b) -c" the
      // group "+(a b)" becomes one label and " -c" remains for the split below.
      if (!strSubQuery.equals("")) {
        // iterate through String and insert each term in the right textpane, generate term-buttons
        while (strSubQuery.indexOf("+(") != -1 || strSubQuery.indexOf(")") != -1) {
          // insert group of equated terms
          String strLabel = strSubQuery.substring(strSubQuery.indexOf("+("), strSubQuery.indexOf(")") + 1);

          insertSelectedClusterterm(strLabel);
          m_mapSelectedTerms.put(strLabel, strLabel);
          strSubQuery = strSubQuery.substring(0, strSubQuery.indexOf("+(")) + strSubQuery.substring(strSubQuery.indexOf(")") + 1, strSubQuery.length());
        }

        /* ------------------------------------------------------------------
         * insert terms and generate term-buttons
         * ------------------------------------------------------------------ 
         */
        for (String strSubQueryTerm : strSubQuery.split(" ")) {
          // insert single term
          insertSelectedClusterterm(strSubQueryTerm);

          // Map keys follow the same rule as the delete and operator listeners: groups keep their
          // text, and a signed term is keyed by the term without its sign, so "-c" is stored as c
          // mapping to "-c".
          if (strSubQueryTerm.startsWith("+(")) {
            m_mapSelectedTerms.put(strSubQueryTerm, strSubQueryTerm);
          } else if (strSubQueryTerm.startsWith("+") || strSubQueryTerm.startsWith("-")) {
            m_mapSelectedTerms.put(strSubQueryTerm.substring(1), strSubQueryTerm);
          } else {
            m_mapSelectedTerms.put(strSubQueryTerm, strSubQueryTerm);
          }

        }// end for
      }
      
      // The old thread is interrupted and waited for before the new one starts, so two clustering
      // threads never write m_strArrTermCluster at the same time.
      if (m_clusteringThread != null) {
        m_clusteringThread.interrupt();
        m_clusteringThread.join();
      }
      
      // Clustering runs at minimum priority off the event thread; its results reach the panes
      // later through invokeLater.
      Thread clusteringThread = new ClusteringThread(result);
      clusteringThread.setPriority(Thread.MIN_PRIORITY);
      clusteringThread.start();
      m_clusteringThread = clusteringThread;
      
      // The width adapter comes back here after clearAndInit detached it.
      addComponentListener(m_fixWidthDynHeightCompAd);
      addMouseListener(new MyMouseAdapter4ContextMenu());
    }catch(Exception ex){
      throw new RuntimeException(ex);
    }
  }
    
  /**
   * Holds the result list to cluster; run computes in this thread and touches Swing only inside
   * the runnable it queues.
   */
  class ClusteringThread extends Thread {
    
    GarviVikResultList m_garviVikResultList;
    
    public ClusteringThread(GarviVikResultList garviVikResultList) {
      m_garviVikResultList = garviVikResultList;
    }
    
    @Override
    public void run() {
      try {
        /*
         * make the Clustering TODO: m_maxCluster,
         * m_maxTermsProCluster, m_maxDocs not configure in gui -> use default
         * values
         */
        Logger.getLogger(getClass().getName()).info("Will cluster documents");
        // A new ClusterTerms is created for each run, and the previous cluster array is dropped
        // before the new one is computed.
        ClusterTerms queryExpansionClusterTerms = new ClusterTerms();
        m_strArrTermCluster = null;
        // Each row is one cluster and each entry is a term; entries may be null. The terms are
        // wrapped below as {term, hits, relevance, group} without hits, relevance and group.
        m_strArrTermCluster = queryExpansionClusterTerms.getClusterTerms(m_garviVikResultList, m_maxCluster, m_maxTermsProCluster, m_maxDocs, 
            m_sectionsContainerPanel.getConfigurableSearchingView().getluceneIndexSet());
        Logger.getLogger(getClass().getName()).info("Finished clustering");
        
        // All pane changes happen on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
          
          @Override
          public void run() {
            try {
              /*
               * adding clusterterms
               */
              LinkedHashMap<String, Float> hsTerm2BoostFactor = m_garviVikResultList.getOriginQuery().getTermBoosts();
              
              System.out.println(m_maxTermsProCluster + " ######## " + m_strArrTermCluster); // TODO: debugTest
              
              // At most m_maxTermsProCluster clusters are shown, and none when clustering returned
              // null.
              for (int i = 0; i < m_maxTermsProCluster && m_strArrTermCluster != null && i < m_strArrTermCluster.length; i++) {// loop for cluster
                // linkedlist with objects which of terms without existing term
                // in
                // queryexpension String
                LinkedList<Object[]> linkedListTerms = new LinkedList<Object[]>();
                for (int j = 0; j < m_strArrTermCluster[i].length; j++) {
                  Object[] obj = m_strArrTermCluster[i][j] == null ? null : new Object[] {m_strArrTermCluster[i][j], null, null, null};
                  if (obj != null) {
                    String strTerm =  (String) obj[0];
                    // Terms already boosted in the original query are left out of the offered
                    // clusters.
                    if (!hsTerm2BoostFactor.containsKey(strTerm)) {
                      linkedListTerms.add(obj);
                    }
                  }
                }
                
                // A cluster whose terms are all already in the query is skipped, but its number i
                // + 1 is still used, so headings can skip numbers.
                if(linkedListTerms.size()>0){
                  // insert only clusters with unused cluster-terms
                  String strHeadline = "Cluster " + (i + 1) + ": ";
                  insertNewClusterWithTerms(strHeadline, linkedListTerms);
                }
              }
              // mark that ended 
              if(m_strArrTermCluster==null) {
                // With no cluster result the panel is cleared; otherwise the container is laid out
                // again to show the new clusters.
                clearAndInit();
                
              }else{
                m_sectionsContainerPanel.setSize(0, 0);
                m_sectionsContainerPanel.doLayout();
              }
            }catch (Exception ex){
              throw new RuntimeException(ex);
            }
          }
        });
      }catch (InterruptedException ie){
        // This catch relies on getClusterTerms declaring InterruptedException; an interrupt from
        // setStateOutOfQuery that surfaces there is only logged, and no pane update is queued.
        Logger.getLogger(getClass().getName()).warning("Abort former clustering thread");
        Logger.getLogger(getClass().getName()).fine(ExceptionUtils.createStackTraceString(ie));
      }catch (Exception e){
        // Other failures are rethrown as GarviVikException.
        throw new GarviVikException(e);
      }
    }
  }
  

    /**
     * Attached to headline labels, term labels and term panels; opens the cluster menu.
     */
    class ClusterLabelListener implements MouseListener {
      
      public void mouseClicked(MouseEvent event) {
      
      }
      
      public void mouseEntered(MouseEvent e) {
      
      }
      
      public void mouseExited(MouseEvent e) {
      
      }
      
      /**
       * Both press and release are checked because platforms differ in which of them is the popup
       * trigger.
       */
      public void mousePressed(MouseEvent event) {
        if (event.isPopupTrigger()) {
          refreshContextMenuCluster(event);
          m_jLabelClusterContextMenu.show(event.getComponent(), event.getX(), event.getY());
        }
      }
      
      public void mouseReleased(MouseEvent event) {
        if (event.isPopupTrigger()) {
          refreshContextMenuCluster(event);
          m_jLabelClusterContextMenu.show(event.getComponent(), event.getX(), event.getY());
        }
      }
    }
    
    // add action to delete a imageButton and its term
    class IconDeleteListener implements MouseListener {
      
      public void mouseClicked(MouseEvent event) {
      
      }
      
      public void mouseEntered(MouseEvent e) {
      
      }
      
      public void mouseExited(MouseEvent e) {
      
      }
      
      /**
       * The pane is rebuilt: its components are taken first, the document is cleared, and labels
       * other than the clicked one are inserted again; for the clicked one the map entry is
       * removed by the same key rule setStateOutOfQuery uses, so "-c" removes key c.
       */
      public void mousePressed(MouseEvent event) {
        JLabel jLabel = ((JLabel) (event.getComponent()));
          String strTermtoDelete = jLabel.getText();
          try {
          Component[] strComp = m_tpSelectedTerms.getComponents();
          StyledDocument doc = m_tpSelectedTerms.getStyledDocument();
          doc.remove(0, doc.getLength());
          m_tpSelectedTerms.setStyledDocument(doc);
          for (int i = 0; i < strComp.length; i++) {
            if (strComp[i].getComponentAt(0, 0) instanceof JLabel) {
              JLabel jLabel2 = (JLabel) strComp[i].getComponentAt(0, 0);
              if (strTermtoDelete != null && jLabel2.getText() != strTermtoDelete) {
                insertSelectedClusterterm(jLabel2.getText());
              } else {
                // delete map Entry
                if (strTermtoDelete.startsWith("+(")) {
                  m_mapSelectedTerms.remove(strTermtoDelete);
                }else if (strTermtoDelete.startsWith("+") || strTermtoDelete.startsWith("-")) {
                  m_mapSelectedTerms.remove(strTermtoDelete.substring(1));
                }else{
                  m_mapSelectedTerms.remove(strTermtoDelete);
                }
              }
            }
          }
          m_sectionsContainerPanel.setSize(0, 0);
          m_sectionsContainerPanel.doLayout();
          }catch (BadLocationException ex){
          throw new RuntimeException(ex);
        }
      }
      
      public void mouseReleased(MouseEvent e) {
      
      }
    }
    
    /**
     * Reset menu for both panes and for this panel; rebuilt each time before it is shown.
     */
    class MyMouseAdapter4ContextMenu extends MouseAdapter {
      public void mousePressed(MouseEvent evt) {
        if (evt.isPopupTrigger()) {
          refreshContextMenu();
          m_resetContextMenu.show(evt.getComponent(), evt.getX(), evt.getY());
        }
      }
      
      public void mouseReleased(MouseEvent evt) {
        if (evt.isPopupTrigger()) {
          refreshContextMenu();
          m_resetContextMenu.show(evt.getComponent(), evt.getX(), evt.getY());
        }
      }
    }

    class ThreeIconListener implements MouseListener {
      
      public void mouseClicked(MouseEvent event) {
      
      }
      
      public void mouseEntered(MouseEvent e) {
      
      }
      
      public void mouseExited(MouseEvent e) {
      
      }
      
      /**
       * Right clicks and popup triggers open the cluster menu instead of selecting a term.
       */
      public void mousePressed(MouseEvent event) {
        if (event.isPopupTrigger() || SwingUtilities.isRightMouseButton(event)) {
          refreshContextMenuCluster(event);
          m_jLabelClusterContextMenu.show(event.getComponent(), event.getX(), event.getY());
        }else{
          JLabel jLabel = ((JLabel) (event.getComponent()));
          ImageIcon i = (ImageIcon) jLabel.getIcon();
          // The icon description is the term with the sign its icon stands for.
          String strTermLong = i.getDescription();
          // short term
          String strTermShort = strTermLong;
          if (strTermLong.startsWith("+") || strTermLong.startsWith("-")) {
            strTermShort = strTermLong.substring(1);
          }
          try {
            StyledDocument doc = m_tpSelectedTerms.getStyledDocument();
            doc.remove(0, doc.getLength());
            m_tpSelectedTerms.setStyledDocument(doc);
            // Putting under the bare term replaces any earlier sign for it: clicking and, then
            // not, on foo leaves one entry foo mapping to "-foo" at foo's first position, and the
            // pane is redrawn from the map in key order.
            m_mapSelectedTerms.put(strTermShort, strTermLong);
            Iterator<String> itTermList = m_mapSelectedTerms.keySet().iterator();
            
            while (itTermList.hasNext()) {
              String strKey = itTermList.next();
              insertSelectedClusterterm(m_mapSelectedTerms.get(strKey));
            }
          }catch (Exception ex){
            throw new RuntimeException(ex);
          }
        }
      }
      
      public void mouseReleased(MouseEvent e) {
      
      }
    }
}
