package org.garvivik.documents.clustering;

import com.mchange.io.impl.SuffixFilenameFilter;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.ThreeValuesBox;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.inquisitor.ui.SwingUtils;
import de.dfki.inquisitor.ui.color.ColorFactory;
import de.dfki.inquisitor.ui.tablelayout.TableLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.rmi.server.UID;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.carrot2.clustering.Cluster;
import org.carrot2.clustering.lingo.LingoClusteringAlgorithm;
import org.carrot2.language.LanguageComponents;
import org.carrot2.language.LoadedLanguages;
import org.carrot2.math.matrix.FactorizationQuality;
import org.carrot2.math.matrix.NonnegativeMatrixFactorizationEDFactory;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.documents.GarviVikDocList;
import org.garvivik.documents.GarviVikDocumentPool;
import org.garvivik.search.ResultView;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.SingleGraph;
import org.graphstream.ui.graphicGraph.GraphicEdge;
import org.graphstream.ui.graphicGraph.GraphicElement;
import org.graphstream.ui.graphicGraph.GraphicNode;
import org.graphstream.ui.graphicGraph.GraphicSprite;
import org.graphstream.ui.spriteManager.Sprite;
import org.graphstream.ui.spriteManager.SpriteManager;
import org.graphstream.ui.swing_viewer.SwingViewer;
import org.graphstream.ui.swing_viewer.ViewPanel;
import org.graphstream.ui.swing_viewer.util.DefaultMouseManager;
import org.graphstream.ui.view.Viewer;
import org.graphstream.ui.view.util.InteractiveElement;
import org.jetbrains.annotations.NotNull;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.core.RCPGlobalMessageListener;
import org.kafkaRCP.core.RCPPersistentPlugin;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * This class is a visual GUI component (a panel).<br>
 * Use this panel to get a cluster map representation of a query result list.
 */
@SuppressWarnings("serial")
public class GarviVikClusterMapPanel extends JPanel implements ActionListener, RCPPersistentPlugin, RCPGlobalMessageListener {

    public static class GraphNodeAttsOwn {
        public static final String intersecDocs  = "ui.intersectionDocs";
        public static final String isSelected    = "ui.isSelected";
        public static final String nodeObj       = "ui.nodeObj";
        public static final String uiStyleDefault= "ui.style.default";
    }

    /**
     * nodes and edges are put in "default" style<br>
     * after mouse click, nodes and edges are put in selected style (strong border and color corresponding to its neighbourhood)<br>
     * after 2nd mouse click (to deselect), everything is put back to default style<br>
     * >> example: click once, click again
     */
    private class ClusterMapMouseManager extends DefaultMouseManager {

        public ClusterMapMouseManager() {
            super(EnumSet.of(InteractiveElement.NODE, InteractiveElement.SPRITE));
        }


        /** determines all neighbouring nodes (and edges), also walking on nodes than their siblings or walking further with intersection nodes (nodes inside edges) than their siblings
         * @param element the source element from which all neighbours must be determined<br>
         * @param sNeighbourNodesAndSprites {@variableContainer in} empty or set with already collected items / <br>
         * {@variableContainer out} all neighbour nodes+sprites are inside this set<br>
         * @param sNeighbourEdges {@variableContainer in} empty or set with already collected items / <br>
         * {@variableContainer out} all neighbour edges are inside this set<br>
         * @param sNonNeighbourNodesAndSprites {@variableContainer in} empty or set with already collected items / <br>
         * {@variableContainer out} all non neighbour nodes+sprites are in this set<br>
         * @param sNonNeighbourEdges {@variableContainer in} empty or set with already collected items / <br>
         * {@variableContainer out} all non neighbour edges are in this set<br>
         */
        private void determineNeighbours(GraphicElement element, HashSet<GraphicElement> sNeighbourNodesAndSprites, HashSet<Edge> sNeighbourEdges,
                                         HashSet<GraphicElement> sNonNeighbourNodesAndSprites, HashSet<Edge> sNonNeighbourEdges) {
            if (element instanceof GraphicNode) {
                GraphicNode nodeClicked = (GraphicNode) element;
                sNeighbourNodesAndSprites.add(nodeClicked);
                if (nodeClicked.getDegree() > 0) {  // only if node has at least one edge
                    nodeClicked.edges().flatMap(edge -> {
                        sNeighbourEdges.add(edge);  // each node has some edges
                        // The sprite id is built from the node ids in the order used in addEdge,
                        // which is not known here, so both orders are tried.
                        GraphicSprite sprite = graph.getSprite(String.format("sprite_%s_%s", edge.getSourceNode().getId(), edge.getTargetNode().getId()));
                        if (sprite == null) {
                            sprite = graph.getSprite(String.format("sprite_%s_%s", edge.getTargetNode().getId(), edge.getSourceNode().getId()));
                        }
                        if (sprite != null) {
                            sNeighbourNodesAndSprites.add(sprite);
                        }

                        return Stream.of(edge.getSourceNode(), edge.getTargetNode());  // each edge has 2 nodes
                    }).flatMap(directNeighbourNode -> {
                        sNeighbourNodesAndSprites.add((GraphicElement) directNeighbourNode);

                        // Every graph node must carry a ClusterNode under nodeObj, otherwise this
                        // dereference fails. Walking stops at cluster nodes, so the walk reaches
                        // at most one step beyond an intersection node.
                        if (directNeighbourNode.getAttribute(GraphNodeAttsOwn.nodeObj, ClusterNode.class).m_nodeType == ClusterNode.NodeType.cluster) {
                            return Stream.empty();  // if last node is a cluster node, then we are finished determining NEIGHBOURS (not to be confused with DIRECT NEIGHBOURS)
                        }

                        //  else, if current node is an intersection node
                        return directNeighbourNode.edges().flatMap(edge -> {   // then gather all next neighbour nodes (which are clusters) to get all more distant neighbours
                            sNeighbourEdges.add(edge);
                            return Stream.of(edge.getSourceNode(), edge.getTargetNode());  // each edge has 2 nodes
                        });  // outputs next neighbour nodes, then flatmap method is re-invoked with next direct neighbour nodes
                    }).forEach(node -> sNeighbourNodesAndSprites.add((GraphicElement) node));  // collect all nodes

                }
            }
            // For a sprite, the neighbourhood is just its edge and the two cluster nodes at its
            // ends.
            if (element instanceof org.graphstream.ui.graphicGraph.GraphicSprite) {
                GraphicSprite sprite = (GraphicSprite) element;
                sNeighbourNodesAndSprites.add(sprite);
                GraphicEdge edge = sprite.getEdgeAttachment();
                sNeighbourEdges.add(edge);
                sNeighbourNodesAndSprites.add((GraphicElement) edge.getSourceNode());
                sNeighbourNodesAndSprites.add((GraphicElement) edge.getTargetNode());
            }

            // other nodes and edges are non-neighbours
            graph.edges().filter(edge -> !sNeighbourEdges.contains(edge)).forEach(sNonNeighbourEdges::add);
            graph.nodes().filter(node -> !sNeighbourNodesAndSprites.contains(node)).forEach(node -> sNonNeighbourNodesAndSprites.add((GraphicElement) node));
            graph.sprites().filter(sprite -> !sNeighbourNodesAndSprites.contains(sprite)).forEach(sNonNeighbourNodesAndSprites::add);
        }

        /**
         * Callback called when a mouse button is pushed on a graph element.
         * Toggles the selection of the element, shows its documents and highlights its neighbourhood.
         *
         * @param elementClicked The element on which the click occurred.
         * @param event The mouse event that triggered the selection.
         */
        @Override
        protected void mouseButtonPressOnElement(GraphicElement elementClicked, MouseEvent event) {
            super.mouseButtonPressOnElement(elementClicked, event);

            HashSet<GraphicElement>  sNeighbourNodes = new HashSet<>();
            HashSet<Edge>            sNeighbourEdges = new HashSet<>();
            HashSet<GraphicElement>  sNonNeighbourNodes = new HashSet<>();
            HashSet<Edge>            sNonNeighbourEdges = new HashSet<>();

            determineNeighbours(elementClicked, sNeighbourNodes, sNeighbourEdges, sNonNeighbourNodes, sNonNeighbourEdges);

            // An element that was never clicked has no isSelected attribute yet, which counts as
            // not selected.
            Boolean bNodeWasSelected = elementClicked.getAttribute(GraphNodeAttsOwn.isSelected, Boolean.class);
            if (bNodeWasSelected == null) {
                bNodeWasSelected = false;
            }

            // The document list is cleared on every click, so a deselecting click leaves it empty.
            m_iCurrentlySelectedDocCount = 0;
            m_documentList.deleteAllDocuments();
            if (bNodeWasSelected == false) {
                String strLabel = "";
                HashMap<String, ClusterDocument>   hsIntersectionDocs;
                if (elementClicked instanceof GraphicNode) {
                    hsIntersectionDocs = elementClicked.getAttribute(GraphNodeAttsOwn.nodeObj, ClusterNode.class).m_hsId2Doc;
                    strLabel = elementClicked.getAttribute(GraphNodeAttsOwn.nodeObj, ClusterNode.class).m_strLabel;
                } else {
                    // Sprites keep their documents under intersecDocs instead of a ClusterNode, so
                    // only nodes provide a label.
                    hsIntersectionDocs = (HashMap<String, ClusterDocument>) elementClicked.getAttribute(GraphNodeAttsOwn.intersecDocs, HashMap.class);
                }

                m_iCurrentlySelectedDocCount = hsIntersectionDocs.values().size();

                // At most 200 documents are listed; the full count stays in
                // m_iCurrentlySelectedDocCount for the border title. This limit must match
                // iMaxDocs2Show in init.
                hsIntersectionDocs.values().stream().limit(200).map(clusterDoc -> clusterDoc.getGarviVikDocument()).forEach(m_documentList::addDocument);
                m_selectedClusterLabelsTextField.setText(strLabel == null ? "" : strLabel);
            }
            m_docListScrollPane.repaint();

            // Every element is first reset to its stored default style. Restyling only happens on
            // a selecting click, so a second click restores the defaults.
            for (GraphicElement neiNodeOrSprite : sNeighbourNodes) {
                neiNodeOrSprite.setAttribute(GraphNodeAttsOwn.isSelected, false);
                neiNodeOrSprite.setAttribute("ui.style", neiNodeOrSprite.getAttribute(GraphNodeAttsOwn.uiStyleDefault));
                if (bNodeWasSelected == false) {
                    neiNodeOrSprite.setAttribute("ui.style", "z-index:10;");  // neighbour nodes are in front
                }
            }
            for (Edge neiEdge : sNeighbourEdges) {
                neiEdge.setAttribute("ui.style", neiEdge.getAttribute(GraphNodeAttsOwn.uiStyleDefault));
                if (bNodeWasSelected == false) {
                    neiEdge.setAttribute("ui.style", "z-index:9;");
                }
            }

            for (GraphicElement nonNeighbourNodeOrSprite : sNonNeighbourNodes) {
                nonNeighbourNodeOrSprite.setAttribute(GraphNodeAttsOwn.isSelected, false);
                nonNeighbourNodeOrSprite.setAttribute("ui.style", nonNeighbourNodeOrSprite.getAttribute(GraphNodeAttsOwn.uiStyleDefault));
                if (bNodeWasSelected == false) {
                    nonNeighbourNodeOrSprite.setAttribute("ui.style", "fill-color: grey; text-background-color: grey;"); // grey color for non-neighbours
                }
            }
            for (Edge nonNeighbourEdge : sNonNeighbourEdges) {
                nonNeighbourEdge.setAttribute("ui.style", nonNeighbourEdge.getAttribute(GraphNodeAttsOwn.uiStyleDefault));
                if (bNodeWasSelected == false) {
                    nonNeighbourEdge.setAttribute("ui.style", "fill-color: grey;"); // grey color for non-neighbours
                }
            }

            // after that, paint selected (clicked by mouse) node
            elementClicked.setAttribute(GraphNodeAttsOwn.isSelected, !bNodeWasSelected);
            if (bNodeWasSelected == false) {
                elementClicked.setAttribute("ui.style", "stroke-width:3;");
                elementClicked.setAttribute("ui.style", "z-index:15;");
            } else {
                elementClicked.setAttribute("ui.style", "stroke-width:1;");
            }
        }

    };


    public static void main(String[] args) throws Exception {
        GarviVikClusterMapPanel clusterMapPanel = new GarviVikClusterMapPanel();
        List<Cluster<ClusterDocument>> lClusters = clusterMapPanel.clusterExampleDocs();
        ViewPanel m_clusterPanel = clusterMapPanel.createClusterPanel(lClusters);
        clusterMapPanel.m_clusterPanelScrollPane.setViewportView(m_clusterPanel);
        clusterMapPanel.m_clusterPaneBorder.setTitle(String.format("Document clusters (%s)", lClusters.size()));
        SwingUtils.updateComponentTreeUILater(clusterMapPanel.m_clusterPanelScrollPane);

        JFrame frame = new JFrame("GraphStream");
        frame.setLayout(new BorderLayout());
        frame.add(clusterMapPanel, BorderLayout.CENTER);
        frame.pack();
        frame.setVisible(true);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }


    protected static String PERSISTENCE_DIRPATH = "./config/pluginStates/clusterMaps";

    protected JInternalFrame m_myFrame; // the frame this view is embedded into ("our" frame)
    protected String m_strTitle;        // keep a copy of the title we want for our frame
    /** from the result view - clicking on "Load result list" */
    protected GarviVikResultList m_currentGarviVikResultList;
    protected JTextArea m_blackListTextArea = new JTextArea();
    protected JCheckBox m_bodiesCheckBox = new JCheckBox("Bodies");
    protected JButton m_cluster2BlackListButton = new JButton("To blacklist");
    protected JButton m_clusterButton = new JButton("Cluster");
    protected SpinnerModel m_clusterCountSpinnerModel = new SpinnerNumberModel(7,2,42,5);
    private TitledBorder m_clusterPaneBorder = BorderFactory.createTitledBorder("Document clusters (0)");
    protected JScrollPane m_clusterPanelScrollPane = new JScrollPane();
    private ColorFactory m_colorFactory = new ColorFactory();
    private JScrollPane m_docListScrollPane;
    protected int m_iCurrentlySelectedDocCount = 0;
    /** in dialog ask for a maximum doc count to cluster */
    protected int m_iMaxDocs2Load;
    private static final int m_iMinDocNo4Edge = 2;
    private GarviVikDocList m_documentList;
    /** to load a blacklist from text file */
    protected JButton m_loadBlackListButton = new JButton("Load");
    protected JButton m_loadResultlistButton = new JButton("Load result list");
    /** to save the blacklist */
    protected JButton m_saveBlackListButton = new JButton("Save");
    protected JTextField m_selectedClusterLabelsTextField = new JTextField();
    protected JCheckBox m_titlesCheckBox = new JCheckBox("Titles");

    public GarviVikClusterMapPanel() {
        try {
            init();
        } catch (Throwable e) {
            Logger.getLogger(GarviVikDocumentPool.class.getName()).log(Level.SEVERE, "Error", e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)  {
        try {
            String    strCommand;

            strCommand = event.getActionCommand();
            if ( strCommand.equals("loadResultlist")) {
                m_currentGarviVikResultList = getAllFromResultList();
                if (m_currentGarviVikResultList != null) {
                    // work with full result list
                    clusterAndShowResultList(m_currentGarviVikResultList, -1);
                }

                if (m_myFrame != null) {
                    m_myFrame.setTitle("Clustering for current result list");
                }


            } else if ( strCommand.equals("clusterButton")) {
                clusterAndShowResultList(m_currentGarviVikResultList, -1);


            } else if ( strCommand.equals("cluster2BlackListButton")) {
                if (StringUtils.nullOrWhitespace(m_blackListTextArea.getText())) {
                    m_blackListTextArea.append(m_selectedClusterLabelsTextField.getText());
                } else {
                    m_blackListTextArea.append("\n" + m_selectedClusterLabelsTextField.getText());
                }
            } else if ( strCommand.equals("loadBlackListButton")) {
                FileDialog dialog = new FileDialog((Frame)null, "Load blacklist text file");
                dialog.setMode(FileDialog.LOAD);
                dialog.setFilenameFilter(new SuffixFilenameFilter("", FileDialog.LOAD));
                dialog.setVisible(true);
                if (dialog.getFile() != null) {
                    m_blackListTextArea.setText(FileUtilz.file2String(dialog.getDirectory() + "/" + dialog.getFile()));
                }

            } else if ( strCommand.equals("saveBlackListButton")) {
                FileDialog dialog = new FileDialog((Frame)null, "Save blacklist text file");
                dialog.setMode(FileDialog.SAVE);
                dialog.setFilenameFilter(new SuffixFilenameFilter("", FileDialog.LOAD));
                dialog.setVisible(true);
                if (dialog.getFile() != null) {
                    FileUtilz.string2File(m_blackListTextArea.getText(), dialog.getDirectory() + "/" + dialog.getFile());
                }
            }

        } catch (Exception exception) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error", exception);
        }
    }

    /** adds an edge between both nodes and, if intersection documents are given, a sprite on this edge
      */
    private void addEdge(Graph m_graph, SpriteManager spriteManager, ClusterNode node1, ClusterNode node2, HashMap<String, ClusterDocument> hsIntersectionDocs, int iMaxDocCountNodes) {
        String strEdgeId = String.format("edge_%s_%s", node1.m_strId, node2.m_strId);
        Edge edge = m_graph.addEdge(strEdgeId, node1.m_strId, node2.m_strId);
        edge.setAttribute("ui.style", "size:1; fill-color: black; z-index:1;");
        edge.setAttribute("layout.weight", 20);
        // The initial style is stored so a deselecting click can restore it.
        edge.setAttribute(GraphNodeAttsOwn.uiStyleDefault, edge.getAttribute("ui.style"));

        if (hsIntersectionDocs == null) {
            return;  // we want to add only the edge (without intersection nodes) -> done
        }

        // The sprite id follows the pattern "sprite_<id1>_<id2>" that determineNeighbours looks
        // up.
        Sprite sprite = spriteManager.addSprite(String.format("sprite_%s_%s", node1.m_strId, node2.m_strId));
        sprite.setAttribute(GraphNodeAttsOwn.intersecDocs, hsIntersectionDocs);
        sprite.setPosition(0.5, 0, 0);
        String strColor = String.format("%s, %s", m_colorFactory.getHexColor4(node1.m_strId), m_colorFactory.getHexColor4(node2.m_strId));
        sprite.setAttribute("ui.style", String.format("z-index:2; shape:rounded-box; fill-mode:dyn-plain; fill-color:%s; size:%s;", strColor, calculateNodeSize(hsIntersectionDocs.size(), iMaxDocCountNodes, true)));
        sprite.setAttribute("ui.color", 0.5f);  // must be between 0 and 1: gradation for the 2 colors
        sprite.setAttribute(GraphNodeAttsOwn.uiStyleDefault, sprite.getAttribute("ui.style"));
        // Attaching at position 0.5 puts the sprite in the middle of the edge.
        sprite.attachToEdge(strEdgeId);
    }

    private void addNode(Graph graph, ClusterNode clusterNode, int iMaxDocCountNodes) {
        Node      graphNode;

        // check if something to do: node already exists?
        graphNode = graph.getNode(clusterNode.m_strId);
        if (graphNode != null) {
            return;
        }

        graphNode = graph.addNode(clusterNode.m_strId);
        graphNode.setAttribute(GraphNodeAttsOwn.nodeObj, clusterNode);
        graphNode.setAttribute("ui.label", clusterNode.m_strLabel);
        String strCommonAtts = "stroke-mode:plain; stroke-color:black; stroke-width:1; text-size:13; text-background-mode:rounded-box; text-background-color: #e6e6e6;text-padding:2px;";
        if (clusterNode.m_nodeType == ClusterNode.NodeType.cluster) {
            String strColor = m_colorFactory.getHexColor4(clusterNode.m_strId);
            graphNode.setAttribute("ui.style", String.format("z-index:3; text-alignment:under; fill-color:%s; size:%s;%s", strColor, calculateNodeSize(clusterNode.m_hsId2Doc.size(), iMaxDocCountNodes, false), strCommonAtts));
        } else {
            String strColor = String.format("%s, %s", m_colorFactory.getHexColor4(clusterNode.m_intersectionSourceNodeA.m_strId),
                                                             m_colorFactory.getHexColor4(clusterNode.m_intersectionSourceNodeB.m_strId));
            graphNode.setAttribute("ui.style", String.format("z-index:2; text-alignment:center; fill-mode:dyn-plain; fill-color:%s; size:%s;%s", strColor, calculateNodeSize(clusterNode.m_hsId2Doc.size(), iMaxDocCountNodes, true), strCommonAtts));
            graphNode.setAttribute("layout.weight", 0.5);
            graphNode.setAttribute("ui.color", 0.5f);  // must be between 0 and 1: gradation for the 2 colors
        }
        graphNode.setAttribute(GraphNodeAttsOwn.uiStyleDefault, graphNode.getAttribute("ui.style"));
    }

    /** 1st dialog for asking how many top documents should be clustered: all or max n. <br>
     * @return the chosen maximum document count, -1 if cancelled
     */
    public int ask4RightDocCount2Cluster(int iWholeDocumentCount)  {
        int  iMaxDocs2Load;

        // Result lists of up to 500 hits are returned as 500 without asking. Larger ones get a
        // dialog offering Cancel, All, the applicable 5000/2000/1000 steps and 500.
        iMaxDocs2Load = 500;  // for now default is to limit (if not more than..)
        if (iWholeDocumentCount > iMaxDocs2Load) {
            LinkedList  lOptions = new LinkedList();
            lOptions.add("Cancel"); lOptions.add("All");
            if ((iWholeDocumentCount > 5000) && (iMaxDocs2Load < 5000)) {
                lOptions.add("5000");
            }
            if ((iWholeDocumentCount > 2000) && (iMaxDocs2Load < 2000)) {
                lOptions.add("2000");
            }
            if ((iWholeDocumentCount > 1000) && (iMaxDocs2Load < 1000)) {
                lOptions.add("1000");
            }
            lOptions.add(String.valueOf(iMaxDocs2Load));
            Object[] options = lOptions.toArray();
            int n = JOptionPane.showOptionDialog(null,
                    String.format("There are more than %s results (%s), which can yield to a long processing time.\nPlease choose how many top documents shoud be clustered. ", iMaxDocs2Load, iWholeDocumentCount),
                    "Warning - could be a long process",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    null,
                    options,
                    options[0]);

            // closing the dialog counts as cancel
            String strChoice = n < 0 ? "Cancel" : (String) lOptions.get(n);
            if ("Cancel".equals(strChoice)) {
                iMaxDocs2Load = -1;
            } else if ("All".equals(strChoice)) {
                iMaxDocs2Load = iWholeDocumentCount;
            } else {
                iMaxDocs2Load = Integer.parseInt(strChoice);
            }
        }

        return iMaxDocs2Load;
    }

    private int calculateNodeSize(int iDocCountNode, int iMaxDocCountNodes, boolean bIntersectionNode) {
        float   fMin, fMax, fSize, fSize4OneDoc;

        fMin = 30f;
        fMax = 150f;
        if (bIntersectionNode)  {
            fMin = 20f;
            fMax = 100f;
        }

        // Size grows linearly from fMin to fMax with the document count. Example for a cluster
        // node with iMaxDocCountNodes 60: (150-30)/60 = 2 per document, so 30 documents give 30 +
        // 60 = 90. Precondition: iMaxDocCountNodes must be non-zero, otherwise the float division
        // yields infinity or NaN.
        fSize4OneDoc = (fMax - fMin) / iMaxDocCountNodes;
        fSize = fMin + (fSize4OneDoc * iDocCountNode);
        return (int) fSize;
    }

    protected List<Cluster<ClusterDocument>> cluster(Stream<ClusterDocument> clusterDocuments, int docCount2Cluster)  {
        try {
            LoadedLanguages   loadedLanguages = LanguageComponents.loader().load();
            LanguageComponents languageComponents = loadedLanguages.language("German");

            LingoClusteringAlgorithm algorithm = new LingoClusteringAlgorithm();
            // Document frequency thresholds scale with the input at 0.5 %, but never fall below 1.
            // Example: 500 documents give 2.5, truncated to 2; 100 documents give 0.5, which
            // becomes 1.
            algorithm.preprocessing.wordDfThreshold.set((int) Math.max(1, docCount2Cluster * 0.005));
            algorithm.preprocessing.phraseDfThreshold.set((int) Math.max(1, docCount2Cluster * 0.005));
            algorithm.desiredClusterCount.set((Integer) m_clusterCountSpinnerModel.getValue());

            NonnegativeMatrixFactorizationEDFactory   factorizationFactory = new NonnegativeMatrixFactorizationEDFactory();
            // Up to 2000 documents use small clusters and high factorization quality; above that,
            // larger minimum clusters and low quality keep the run time down.
            if (docCount2Cluster <= 2000) {
                algorithm.preprocessing.documentAssigner.minClusterSize.set(3);
                factorizationFactory.factorizationQuality.set(FactorizationQuality.HIGH);

            } else {
                algorithm.preprocessing.documentAssigner.minClusterSize.set(23);
                factorizationFactory.factorizationQuality.set(FactorizationQuality.LOW);
            }
            algorithm.matrixReducer.factorizationFactory = factorizationFactory;

            // Each line of the blacklist text area is one blacklist entry; an empty text area
            // yields a list with one empty string.
            List<String>   lTermBlackList = Arrays.asList(m_blackListTextArea.getText().split("\\n"));

            List<ClusterDocument> lDocs = clusterDocuments.collect(Collectors.toList());
            for (ClusterDocument doc : lDocs) {
                doc.contentFields4Clustering(m_titlesCheckBox.isSelected(), m_bodiesCheckBox.isSelected());
                doc.setTermBlackList(lTermBlackList);
            }

            List<Cluster<ClusterDocument>> clusters = algorithm.cluster(lDocs.stream(), languageComponents);
            return clusters;

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void clusterAndShow(Collection<GarviVikDocument> docs2cluster) {
        Stream<ClusterDocument>   clusterDocsStream = docs2cluster.stream().map(ClusterDocument::new);
        List<Cluster<ClusterDocument>> lClusters = cluster(clusterDocsStream, docs2cluster.size());
        ViewPanel  m_clusterPanel = createClusterPanel(lClusters);
        m_clusterPanelScrollPane.setViewportView(m_clusterPanel);
        m_clusterPaneBorder.setTitle(String.format("Document clusters (%s)", lClusters.size()));
        SwingUtils.updateComponentTreeUILater(m_clusterPanelScrollPane);
    }

    /**
     * Cluster and show result list with given documents<br>
     * @param iMaxDocs2Load maximum count of top documents to cluster; if <={@code 0}, the user is asked for it in case of more than 500 hits
     */
    public void clusterAndShowResultList(GarviVikResultList garviVikResultList, int iMaxDocs2Load) {
        m_currentGarviVikResultList = garviVikResultList;
        m_iMaxDocs2Load = iMaxDocs2Load;
        if (garviVikResultList.getHitCount() == 0) {
            JOptionPane.showMessageDialog(this, "No result documents found.");
            return;
        }

        if (m_iMaxDocs2Load <= 0) {
            // The hit count is passed plus one, so exactly 500 hits still triggers the dialog; the
            // dialog only appears when this value exceeds 500.
            m_iMaxDocs2Load = ask4RightDocCount2Cluster(garviVikResultList.getHitCount() + 1);
        }

        // A cancelled dialog returns -1, so both cancel and any non-positive result stop here
        // before the result list is touched.
        if (m_iMaxDocs2Load < 1) {
            return;  // cancel
        }

        // if we have to cluster more than 300 entries from result list, we have to set topdoc count explicitly
        if (m_iMaxDocs2Load > 300) {
            garviVikResultList.setTopDocs2CollectCount(m_iMaxDocs2Load);
        }

        // Recalculating refreshes the documents with the new limit; term explanations are turned
        // off since clustering does not use them.
        garviVikResultList.setTermRelevanceExplanations(false);
        garviVikResultList.recalculateFromQuery();
        List<GarviVikDocument> lResultDocs = StreamSupport.stream(garviVikResultList.spliterator(), false).collect(Collectors.toList());
        clusterAndShow(lResultDocs);
    }

    @NotNull
    private List<Cluster<ClusterDocument>> clusterExampleDocs() throws IOException {
        LoadedLanguages   loadedLanguages = LanguageComponents.loader().load();
        System.out.println(loadedLanguages.languages());
        LanguageComponents languageComponents = loadedLanguages.language("German");

        LingoClusteringAlgorithm algorithm = new LingoClusteringAlgorithm();

        List<Cluster<ClusterDocument>> clusters = algorithm.cluster(
                ExamplesData.documentStream(),
                languageComponents);

        for (Cluster<ClusterDocument> c : clusters) {
            String label = String.join("; ", c.getLabels());
            System.out.println(label + ", documents: " + c.getDocuments().size());
        }
        return clusters;
    }

    /**
     * for every clusterNode pairs, create 3box object with 2 clusternode objects & HashMap of clusterdocument objects<br>
     * -> clusterNode pairs with {@code DocHitIntersection <2} are NOT included<br>
     * -> ClusterNode pairs with NO connections are included as well with 2nd {@code ClusterNode} and {@code HashMap of clusterdocument as null}<br>
     * -> edges with @ClusterNode pair will be created from this<br>
     * -> a {@code sprite} branches out from them, with intersection {@code HashMap of clusterdocument}<br>
     *
     */
    private LinkedList<ThreeValuesBox<ClusterNode, ClusterNode, HashMap<String, ClusterDocument>>>  clusters2GraphEdges4Sprites(List<Cluster<ClusterDocument>> clusters) {
        int            iNodeId = 0;

        LinkedList<ClusterNode>                                                                              lClusterNodes = new LinkedList<>();  // list of new created ClusterNodes
        LinkedList<ThreeValuesBox<ClusterNode, ClusterNode, HashMap<String, ClusterDocument>>>               lEdgesWithIntersecDocs = new LinkedList<>();

        // fill list of created ClusterNode objects
        for (Cluster<ClusterDocument> cluster : clusters) {
            ClusterNode    clusterNode = new ClusterNode();
            clusterNode.m_strId = String.valueOf(iNodeId++);
            clusterNode.m_nodeType = ClusterNode.NodeType.cluster;
            clusterNode.m_strLabel = String.join("; ", cluster.getLabels());
            for (ClusterDocument doc : cluster.getDocuments()) {
                clusterNode.m_hsId2Doc.put(doc.getId(), doc);  // gather all documents in HashMap
            }
            lClusterNodes.add(clusterNode);
        }

        // calculate ClusterNodes intersections
        HashSet<ClusterNode> sDone = new HashSet<>();
        HashSet<ClusterNode> sNoRelationshipCluster = new HashSet<>();
        for (ClusterNode clusterNodeA : lClusterNodes) {
            boolean bNodeAHasRelationShip = false;

            for (ClusterNode clusterNodeB : lClusterNodes) {

                if ((sDone.contains(clusterNodeB)) || (clusterNodeA == clusterNodeB)) {
                    continue;   // don't go backwards
                }

                // look for document IDs in second Clusternode, which are part of also first ClusterNode --> intersection document ids
                HashMap<String, ClusterDocument>   hsIntersectionDocs = new HashMap<>();
                clusterNodeA.m_hsId2Doc.entrySet().stream()
                                                  .filter(id2doc -> clusterNodeB.m_hsId2Doc.containsKey(id2doc.getKey()))
                                                  .forEach(id2doc -> hsIntersectionDocs.put(id2doc.getKey(), id2doc.getValue()));
                // A pair gets an edge only if the two clusters share at least m_iMinDocNo4Edge (2)
                // documents.
                if (hsIntersectionDocs.size() < m_iMinDocNo4Edge) {
                    continue;  // don't create edges with less than m_iMinDocNo4Edge intersecting documents
                }

                // add edge with intersection doc hashMap
                bNodeAHasRelationShip = true;

                lEdgesWithIntersecDocs.add(new ThreeValuesBox(clusterNodeA, clusterNodeB, hsIntersectionDocs));
            }
            // A node is alone only if it has no edge as A. A node linked only from an earlier A is
            // still marked here, so it is also added as a single pair; addNode ignores the
            // duplicate.
            if (bNodeAHasRelationShip == false) {
                sNoRelationshipCluster.add(clusterNodeA);
            }

            sDone.add(clusterNodeA);
        }

        // now create all remaining clusterNode alone without any edges
        sNoRelationshipCluster.forEach(clusterNode -> lEdgesWithIntersecDocs.add(new ThreeValuesBox(clusterNode, null, null)));

        return lEdgesWithIntersecDocs;
    }

    /**
     * for every clusterNode pairs, create 3box objects with a clusternode and an intersectionClusterNode<br>
     * -> clusterNode pairs without intersecting documents are NOT included<br>
     * -> ClusterNodes with no connections are included with 2nd {@code ClusterNode} as null<br>
     * -> edges with @ClusterNode pair will be created from this<br>
     * -> an {@code intersectionClusterNode} in between, with intersection document HashMap<br>
     */
    private LinkedList<ThreeValuesBox<ClusterNode, ClusterNode, HashMap<String, ClusterDocument>>>  clusters2GraphEdgesIntersecNodes(List<Cluster<ClusterDocument>> clusters) {
        int                 iNodeId = 0;

        LinkedList<ClusterNode>                                                                              lClusterNodes = new LinkedList<>();  // list of new created ClusterNodes
        LinkedList<ThreeValuesBox<ClusterNode, ClusterNode, HashMap<String, ClusterDocument>>>               lEdges = new LinkedList<>();

        // fill list of created ClusterNode objects
        for (Cluster<ClusterDocument> cluster : clusters) {
            ClusterNode    clusterNode = new ClusterNode();
            clusterNode.m_strId = String.valueOf(iNodeId++);
            clusterNode.m_nodeType = ClusterNode.NodeType.cluster;
            clusterNode.m_strLabel = String.join("; ", cluster.getLabels());
            for (ClusterDocument doc : cluster.getDocuments()) {
                clusterNode.m_hsId2Doc.put(doc.getId(), doc);  // gather all documents in HashMap
            }
            lClusterNodes.add(clusterNode);
        }

        // calculate ClusterNodes intersections
        HashSet<ClusterNode> sDone = new HashSet<>();
        HashSet<ClusterNode> sNoRelationshipCluster = new HashSet<>();
        for (ClusterNode clusterNodeA : lClusterNodes) {
            boolean bNodeAHasRelationShip = false;

            for (ClusterNode clusterNodeB : lClusterNodes) {

                if ((sDone.contains(clusterNodeB)) || (clusterNodeA == clusterNodeB)) {
                    continue;   // don't go backwards
                }

                // look for document IDs in second Clusternode, which are part of also first ClusterNode --> intersection document ids
                HashMap<String, ClusterDocument>   hsIntersectionDocs = new HashMap<>();
                clusterNodeA.m_hsId2Doc.entrySet().stream()
                .filter(id2doc -> clusterNodeB.m_hsId2Doc.containsKey(id2doc.getKey()))
                .forEach(id2doc -> hsIntersectionDocs.put(id2doc.getKey(), id2doc.getValue()));
                // Unlike the sprite variant, any intersection of at least one document gets its
                // own intersection node, placed between the two clusters.
                if (hsIntersectionDocs.isEmpty()) {
                    continue;  // no need for empty intersec docs
                }

                // add edge with intersection doc hashMap
                bNodeAHasRelationShip = true;

                ClusterNode clusterNodeIntersec = new ClusterNode();
                // Intersection node ids keep counting after the cluster ids, so all ids in the
                // graph are distinct.
                clusterNodeIntersec.m_strId = String.valueOf(iNodeId++);
                clusterNodeIntersec.m_nodeType = ClusterNode.NodeType.intersectionDocs;
                clusterNodeIntersec.m_strLabel = "";
                clusterNodeIntersec.m_hsId2Doc = hsIntersectionDocs;
                clusterNodeIntersec.m_intersectionSourceNodeA = clusterNodeA;
                clusterNodeIntersec.m_intersectionSourceNodeB = clusterNodeB;
                lEdges.add(new ThreeValuesBox(clusterNodeA, clusterNodeIntersec, null));
                lEdges.add(new ThreeValuesBox(clusterNodeIntersec, clusterNodeB, null));
            }
            if (bNodeAHasRelationShip == false) {
                sNoRelationshipCluster.add(clusterNodeA);
            }

            sDone.add(clusterNodeA);
        }

        // now create all remaining clusterNode alone without any edges
        sNoRelationshipCluster.forEach(clusterNode -> lEdges.add(new ThreeValuesBox(clusterNode, null, null)));

        return lEdges;
    }


    /**
     * Create ViewPanel with the clusters as nodes, connected by edges where
     * they share at least m_iMinDocNo4Edge documents
     */
    public ViewPanel createClusterPanel(List<Cluster<ClusterDocument>> clusters) {
        // 1st pass: create helper list, with clusterNode pairs for edges AND intersection objects for later sprite creation
        LinkedList<ThreeValuesBox<ClusterNode, ClusterNode, HashMap<String, ClusterDocument>>>        lEdgeNodePairs = clusters2GraphEdges4Sprites(clusters);

        // now convert helper list of clusterNode pairs to graphNodes
        System.setProperty("org.graphstream.ui.renderer", "org.graphstream.ui.j2dviewer.J2DGraphRenderer");
        System.setProperty("org.graphstream.ui", "swing");
        Graph m_graph = new SingleGraph("I can see dead pixels");
        m_graph.setAttribute("ui.quality");
        m_graph.setAttribute("ui.antialias");
        SpriteManager spriteManager = new SpriteManager(m_graph);

        // The layout runs in its own thread, so graph changes made here come from a different
        // thread than the viewer's.
        SwingViewer clusterPanelViewer = new SwingViewer(m_graph, Viewer.ThreadingModel.GRAPH_IN_ANOTHER_THREAD);

        ViewPanel viewPanel = (ViewPanel) clusterPanelViewer.addDefaultView(false);
        viewPanel.enableMouseOptions();
        viewPanel.setMouseManager(new ClusterMapMouseManager());

        // special case: empty cluster list
        if (CollectionUtilz.nullOrEmpty(lEdgeNodePairs)) {
            Node emptyNode = m_graph.addNode("emptyList");
            emptyNode.setAttribute("ui.label", "No clusters available");
            emptyNode.setAttribute("ui.style", "fill-color: grey; size: 150; text-alignment: center;");
            return viewPanel;
        }
        // Auto layout is paused while nodes and edges are added and restarted once the graph is
        // complete.
        clusterPanelViewer.disableAutoLayout();

        // get maximum of doc hit count in all clusterNode/node pairs
        int iMaxDocCountNodes = lEdgeNodePairs.stream().map(edgeNodePairBox -> Math.max(edgeNodePairBox.getFirst().m_hsId2Doc.size(), edgeNodePairBox.getSecond() == null ? 0 : edgeNodePairBox.getSecond().m_hsId2Doc.size())).max(Comparator.naturalOrder()).orElse(0);

        // 2nd pass: add those nodes with edges
        for (ThreeValuesBox<ClusterNode, ClusterNode, HashMap<String, ClusterDocument>> edgeNodePairBox : lEdgeNodePairs) {
            ClusterNode   node1 = edgeNodePairBox.getFirst();
            ClusterNode   node2 = edgeNodePairBox.getSecond();
            HashMap<String, ClusterDocument>                   hsIntersectionDocs = edgeNodePairBox.getThird();

            addNode(m_graph, node1, iMaxDocCountNodes);
            if (node2 == null) {
                continue;
            }
            addNode(m_graph, node2, iMaxDocCountNodes);
            addEdge(m_graph, spriteManager, node1, node2, hsIntersectionDocs, iMaxDocCountNodes);
        }

        clusterPanelViewer.enableAutoLayout();

        return viewPanel;
    }
    
    /**
     * Get the result list of the result view in the perspective of this panel
     */
    protected GarviVikResultList getAllFromResultList() {
        int                       iPerspectiveIndex;

        iPerspectiveIndex = KafkaRCP.getViewPerspectiveIndex(this);
        if (iPerspectiveIndex < 0) {
            return null;
        }

        ResultView resultView = null;
        for (JInternalFrame internalFrame : KafkaRCP.getPerspectivePluginFrames(iPerspectiveIndex)) {
            if ((internalFrame.getContentPane() instanceof ResultView)) {
                resultView = (ResultView) internalFrame.getContentPane();
                break;
            }
        }

        GarviVikResultList garviVikResultList;
        if (resultView == null) {
            JOptionPane.showMessageDialog(this, "Sorry, no result view found.", "Error",  JOptionPane.ERROR_MESSAGE);
            return null;
        } else {
            garviVikResultList = resultView.getResultList();
            return garviVikResultList;
        }
    }

    /**
     * this component is informed about certain messages - we have to react appropriately
     * @param strMessageID the id of the message as string
     * @param  hsMessageMetadata meta data received with the message as generic Hashtable 
     */
    @Override
    public void getGlobalPlatformMessage(String strMessageID, Hashtable<Object, Object> hsMessageMetadata) {
        // remember our internal frame
        if (strMessageID.equals("Platform: internalPluginFrame opened") && hsMessageMetadata.get("panel").equals(this)) {
            m_myFrame = (JInternalFrame) hsMessageMetadata.get("frame");
            if (StringUtils.notNullOrWhitespace(m_strTitle)) {
                m_myFrame.setTitle(m_strTitle);  // set permanent title if desired
            }
        }

        // persistent states are loaded, their files can be removed
        if (strMessageID.equals("Platform: persistent state load finished")) {
            String   strDirPath = KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_DIRPATH);
            File[]   files = new File(strDirPath).listFiles();
            if (files == null) {
                return;  // nothing to do
            }
            for (File file2Delete : files) {
                if ((file2Delete.getName().startsWith(".")) || (!file2Delete.isFile()) || file2Delete.getName().equals("lastFilePoint.txt")) {
                    continue;  // don't touch these
                }
                file2Delete.delete();
            }
        }
    }


    /**
     * This method is used by the constructor for initialization (includes generation of all UI components)
     */
    public void  init() throws Throwable {
        List<Cluster<ClusterDocument>> clusters = Collections.emptyList();
        ViewPanel  clusterPanel = createClusterPanel(clusters);
        m_clusterPanelScrollPane.setViewportView(clusterPanel);
        m_clusterPanelScrollPane.setBorder(m_clusterPaneBorder);
        m_clusterPanelScrollPane.setPreferredSize(new Dimension(400, 400));

        m_documentList = new GarviVikDocList();
        m_documentList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        TitledBorder  docListBorder = BorderFactory.createTitledBorder("Documents in selection: ");
        m_docListScrollPane = new JScrollPane(m_documentList);
        m_docListScrollPane.setBorder(docListBorder);
        m_docListScrollPane.setPreferredSize(new Dimension(200, 100));
        // All three callbacks recompute the border title from m_iCurrentlySelectedDocCount, which
        // the click handler sets before filling the list.
        m_documentList.getDefaultListModel().addListDataListener(new ListDataListener() {
            int  iMaxDocs2Show = 200;  // max. 200 documents are shown

            @Override
            public void contentsChanged(ListDataEvent e) {
                if (m_iCurrentlySelectedDocCount > iMaxDocs2Show) {
                    docListBorder.setTitle(String.format("Documents in selection: Top %s from %s", iMaxDocs2Show, m_iCurrentlySelectedDocCount));
                } else {
                    docListBorder.setTitle(String.format("Documents in selection: %s", m_iCurrentlySelectedDocCount));
                }
            }

            @Override
            public void intervalAdded(ListDataEvent e) {
                if (m_iCurrentlySelectedDocCount > iMaxDocs2Show) {
                    docListBorder.setTitle(String.format("Documents in selection: Top %s from %s", iMaxDocs2Show, m_iCurrentlySelectedDocCount));
                } else {
                    docListBorder.setTitle(String.format("Documents in selection: %s", m_iCurrentlySelectedDocCount));
                }
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                if (m_iCurrentlySelectedDocCount > iMaxDocs2Show) {
                    docListBorder.setTitle(String.format("Documents in selection: Top %s from %s", iMaxDocs2Show, m_iCurrentlySelectedDocCount));
                } else {
                    docListBorder.setTitle(String.format("Documents in selection: %s", m_iCurrentlySelectedDocCount));
                }
            }
        });

        m_loadResultlistButton.setActionCommand("loadResultlist");
        m_loadResultlistButton.addActionListener(this);

        m_clusterButton.setActionCommand("clusterButton");
        m_clusterButton.addActionListener(this);

        m_cluster2BlackListButton.setActionCommand("cluster2BlackListButton");
        m_cluster2BlackListButton.addActionListener(this);

        m_loadBlackListButton.setActionCommand("loadBlackListButton");
        m_loadBlackListButton.addActionListener(this);

        m_saveBlackListButton.setActionCommand("saveBlackListButton");
        m_saveBlackListButton.addActionListener(this);

        m_selectedClusterLabelsTextField.setBorder(new TitledBorder("Selected cluster terms"));
        m_selectedClusterLabelsTextField.setEditable(false);

        m_blackListTextArea.setBorder(new TitledBorder("Term blacklist for clustering"));

        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        TableLayoutUtil.addTableLayout(this, "f", 3, 5);
        TableLayoutUtil.addCompo(this, m_clusterPanelScrollPane, "re,f", "f");

        JPanel subPanelRight = TableLayoutUtil.appendSubPanelColumn(this, "0.25", "0.7", 3, 3);
        TableLayoutUtil.addCompo(subPanelRight, m_docListScrollPane, "re,f", "f");
        // and selected cluster label/button under document list
        JPanel subPanel4BlackList = TableLayoutUtil.appendSubPanelRow(subPanelRight, "f", "p", 3, 3);
        TableLayoutUtil.addCompo(subPanel4BlackList, m_selectedClusterLabelsTextField, "re,f", "f");
        TableLayoutUtil.addCompo(subPanel4BlackList, m_cluster2BlackListButton, "re,f", "p");
        TableLayoutUtil.appendRows(subPanel4BlackList, "f");
        TableLayoutUtil.addCompo(subPanel4BlackList, new JScrollPane(m_blackListTextArea), "re,f", "f");
        // with load/save buttons
        JPanel subPanel4BlacklistButtons = TableLayoutUtil.appendSubPanelRow(subPanel4BlackList, "p", "p", 3, 3);
        TableLayoutUtil.addCompo(subPanel4BlacklistButtons, m_loadBlackListButton, "l,c", "p");
        TableLayoutUtil.addCompo(subPanel4BlacklistButtons, m_saveBlackListButton, "l,c", "p");


        JPanel   subPanel = TableLayoutUtil.appendSubPanelRow(this, "p", "p", 3, 3);
        TableLayoutUtil.addCompo(subPanel, m_loadResultlistButton, "l,c", "p");
        TableLayoutUtil.addCompo(subPanel, new JLabel(" | "), "l,c", "p");
        TableLayoutUtil.addCompo(subPanel, m_clusterButton, "l,c", "p");
        TableLayoutUtil.addCompo(subPanel, new JLabel("Desired cluster count:"), "l,c", "p");
        TableLayoutUtil.addCompo(subPanel, new JSpinner(m_clusterCountSpinnerModel), "l,c", "p");
        m_titlesCheckBox.setSelected(true);
        TableLayoutUtil.addCompo(subPanel, m_titlesCheckBox, "l,c", "p");
        TableLayoutUtil.addCompo(subPanel, m_bodiesCheckBox, "l,c", "p");
        TableLayoutUtil.addCompo(subPanel, new JPanel(), 23, 3, "c,c", "f");
    }


    @Override
    public void loadPersistentData(String strPersistenceID) throws Exception {
        // staticDummyId is what savePersistentData returns when there was nothing to save.
        if ("staticDummyId".equals(strPersistenceID)) {
            return;
        }
        String  strFileName = KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_DIRPATH + "/" + strPersistenceID);
        // List order must match savePersistentData: spinner value, titles flag, bodies flag, max
        // docs, origin query.
        List  lTmp = (List) FileUtilz.file2ObjectJsonIO(strFileName);
        m_clusterCountSpinnerModel.setValue(lTmp.get(0));
        m_titlesCheckBox.setSelected((boolean) lTmp.get(1));
        m_bodiesCheckBox.setSelected((boolean) lTmp.get(2));
        // last: reload fresh search results
        clusterAndShowResultList(((GarviVikQuery) lTmp.get(4)).enableTermRelevanceExplanations(false).calculateResult(), (int) lTmp.get(3));
    }

    @Override
    public String savePersistentData()  throws Exception {
        if (m_currentGarviVikResultList == null) {
            return  "staticDummyId";  // we need data to save
        }

        new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_DIRPATH)).mkdirs();

        // Replacing non-word characters in the UID gives a value that is usable as a file name,
        // and it also serves as the persistence id.
        String   strUID = new UID().toString().replaceAll("\\W", "_");
        String   strFileName = KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_DIRPATH + "/" + strUID);
        List     lTmp = Arrays.asList(m_clusterCountSpinnerModel.getValue(), m_titlesCheckBox.isSelected(), m_bodiesCheckBox.isSelected(), m_iMaxDocs2Load, m_currentGarviVikResultList.getOriginQuery());
        FileUtilz.object2FileJsonIO(lTmp, strFileName);
        return strUID;
    }




}
