package org.garvivik.documents.graph;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.search.ResultView;
import org.kafkaRCP.ui.KafkaRCP;

import prefuse.Constants;
import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.ColorAction;
import prefuse.action.assignment.DataSizeAction;
import prefuse.action.assignment.SizeAction;
import prefuse.action.filter.VisibilityFilter;
import prefuse.activity.Activity;
import prefuse.controls.DragControl;
import prefuse.controls.PanControl;
import prefuse.controls.WheelZoomControl;
import prefuse.controls.ZoomControl;
import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.Tuple;
import prefuse.data.expression.AndPredicate;
import prefuse.data.query.NumberRangeModel;
import prefuse.data.query.RangeQueryBinding;
import prefuse.data.tuple.TupleSet;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.EdgeRenderer;
import prefuse.render.LabelRenderer;
import prefuse.util.ColorLib;
import prefuse.util.UpdateListener;
import prefuse.visual.VisualItem;

/**
 * GarviVikDocumentGraph - prefuse visualization for GarviVikDocument objects.
 */
public class GarviVikDocumentGraph extends JPanel implements ActionListener,
		ComponentListener {

	private static final long serialVersionUID = -3576920818494441486L;

	Visualization graph_visualization;

	Visualization table_visualization;

	Display display;

	Graph graph;

	JPanel buttonsPanel = null;

	JPanel sliderPanel = null;

	JPanel graphPanel = null;

	JSlider slider;

	JButton graph_button = null;

	JButton save_button = null;

	static final String BUTTON_TEXT = "Display graph";

	int initialEdgeWidth = 5;

	int sliderActionCounter = 0;

	private Rectangle2D rectangle;

	private String baseTitle;

	private static HashMap<String, Integer> titleMap = new HashMap<String, Integer>();

	static final String GRAPH_LOCATION = "docs/socialnet.xml";

	static final String NAME = "name";

	static final String IMPORTANCE = "importance";

	static final String SIZE = "size";

	static final String UPDATE = "update";

	static final String FIX_NODES = "fix_nodes";

	static final String DATE = "date";

	static final String COLOR = "color";

	static final String LAYOUT = "layout";

	static final String EDGE_COUNT = "edge_count";

	static final String GET_GRAPH = "get_graph";

	static final String SAVE_GRAPH = "save_graph";

	static final String SAVE_BUTTON_TEXT = "Save graph";

	static final String SAVE_DIR = "f:\\snapshot.jpg";

	public GarviVikDocumentGraph() {
		init(null, null);
	}

	public GarviVikDocumentGraph(List<GarviVikDocument> documents) {
		init(null, null);
		init(documents, null);
	}

	/**
	 * A null list builds the empty frame with the graph and save buttons; a non-null list renders
	 * the graph at once and disables the graph button. The non-null path needs graph_button and
	 * save_button to exist already, so it only works on an instance whose buttons an earlier null
	 * init created.
	 */
	public void init(List<GarviVikDocument> documents, String title) {
		display = null;
		slider = null;

		if (documents == null) {
			setPreferredSize(new Dimension(800, 600));
			setLayout(new BorderLayout());

			buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

			if (graph_button == null) {
				graph_button = new JButton(BUTTON_TEXT);
				graph_button.setActionCommand(GET_GRAPH);
				graph_button.addActionListener(this);
			}

			if (save_button == null) {
				save_button = new JButton(SAVE_BUTTON_TEXT);
				save_button.setActionCommand(SAVE_GRAPH);
				save_button.addActionListener(this);

				// by default save button disabled. It is enabled only when a
				// graph is generated
				save_button.setEnabled(false);
			}

			buttonsPanel.add(graph_button);
			buttonsPanel.add(save_button);

			add(buttonsPanel, BorderLayout.NORTH);
		} else {
			showGraph(documents);
			graph_button.setEnabled(false);
		}
		// Each repeated title bumps a shared per-title counter: the first use stores 0, the second
		// 1, the third 2, and so on. getTitle uses it to tell instances with the same title apart.
		if (title != null) {
			baseTitle = title;
			Integer count = titleMap.get(title);
			if (count != null) {
				count = count + 1;
				titleMap.put(title, count);
			} else {
				titleMap.put(title, 0);
			}
		}

	}

	/**
	 * Get the graph. If documents is null get the current results, if not use
	 * the documents provided
	 * 
	 * @param documents
	 * @return
	 */
	public Graph getGraph(List<GarviVikDocument> documents) {
		graph = null;
		if (documents == null) {
			List<GarviVikDocument> list = getResults();
			graph = new UnderlyingGraphCollaboration(list).getGraph();
		} else {
			graph = new UnderlyingGraphCollaboration(documents).getGraph();
		}

		return graph;
	}

	/**
	 * Gets results = the results in the current ResultView of this perspective
	 * 
	 * @return
	 */
	public List<GarviVikDocument> getResults() {
		// Figure out what the current perspective is and get the "results"
		// view.
		int iPerspectiveIndex = KafkaRCP.getViewPerspectiveIndex(this);
		if (iPerspectiveIndex < 0)
			return null;

		ResultView resultView = null;
		for (JInternalFrame internalFrame : KafkaRCP
				.getPerspectivePluginFrames(iPerspectiveIndex)) {
			if (internalFrame.getContentPane() instanceof ResultView) {
				resultView = (ResultView) internalFrame.getContentPane();
				break;
			}
		}

		if (resultView == null) {
			JOptionPane.showMessageDialog(this,
					"Sorry, there is no result?", "Error",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}

		// Get the GarviVikResultList from the result view.
		GarviVikResultList garviVikResultList = resultView.getResultList();
		LinkedList<GarviVikDocument> llResults = new LinkedList<GarviVikDocument>();

		// Copy the elements of the GarviVikResultList.
		for (GarviVikDocument resultDoc : garviVikResultList) {
			llResults.add(resultDoc);
		}
		return llResults;
	}

	/**
	 * Only valid after init ran with a non-null title; otherwise titleMap.get returns null and
	 * unboxing it throws. A count of 0 gives "T", a count of 2 gives "T(2)".
	 */
	public String getTitle() {
		int count = titleMap.get(baseTitle);
		if (count < 1) {
			return new String(baseTitle);
		} else {
			return baseTitle + "(" + count + ")";
		}
	}

	/**
	 * Any checked or unchecked failure from building or saving the graph is rethrown unchecked on
	 * the event thread.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			String strCommand = e.getActionCommand();

			if (strCommand.equals(GET_GRAPH)) {
				showGraph(null);
			}
			if (strCommand.equals(SAVE_GRAPH)) {
				saveGraph();
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Paints only graphPanel, not the button bar, into an RGB image the size of that panel. ".jpg"
	 * is always appended, so choosing "a.jpg" writes "a.jpg.jpg". Write errors are only printed.
	 */
	private void saveGraph() {
		if (graphPanel == null) {
			JOptionPane.showMessageDialog(this, "No graph available");
		} else {
			// selecting the file chooser
			JFileChooser chooser = new JFileChooser();
			// selecting the filter - only jpeg & jpg are valid
			FileNameExtensionFilter filter = new FileNameExtensionFilter(
					"JPEG file", "jpg", "jpeg");
			chooser.setFileFilter(filter);
			int retrival = chooser.showSaveDialog(this);

			if (retrival == JFileChooser.APPROVE_OPTION) {
				try {
					Dimension size = graphPanel.getSize();
					BufferedImage image = new BufferedImage(size.width,
							size.height, BufferedImage.TYPE_INT_RGB);
					Graphics2D g2 = image.createGraphics();

					graphPanel.paint(g2);

					// writing the image
					try {
						ImageIO.write(image, "jpg",
								new File(chooser.getSelectedFile() + ".jpg"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * The graph has multiple edges between two nodes. Looks for an edge
	 * between the same two nodes whose date is not after the given date; if
	 * none is found, the given edge is returned.
	 * 
	 * @param graph
	 * @param edge
	 * @param date
	 * @return
	 */
	private Edge getSimilarEdge(Graph graph, Edge edge, Date date) {
		Node source = edge.getSourceNode();
		Node target = edge.getTargetNode();

		Iterator edges = graph.edges();
		while (edges.hasNext()) {
			Edge next = (Edge) edges.next();
			Node nextSource = next.getSourceNode();
			Node nextTarget = next.getTargetNode();
			Date nextDate = next.getDate(GarviVikDocumentGraph.DATE);

			if (((source == nextSource) && (target == nextTarget))
					|| ((source == nextTarget) && (target == nextSource))) {

				if (nextDate.before(date)) {
					return next;
				} else {
					if (nextDate.equals(date)) {
						return next;
					}
				}

			}
		}
		return edge;
	}

	/**
	 * The edge width is based on the number of times the edge has appeared in
	 * all previous time slices.
	 * 
	 * @param graph
	 * @param currentDate
	 * @param dslider
	 */
	private void updateEdgeCounter(Graph graph, int currentDate,
			DateSlider dslider) {

		Iterator edges = graph.edges();
		while (edges.hasNext()) {
			Edge edge = (Edge) edges.next();
			edge.setInt(GarviVikDocumentGraph.EDGE_COUNT, initialEdgeWidth);
		}

		edges = graph.edges();
		while (edges.hasNext()) {
			Edge edge = (Edge) edges.next();
			Date edgeDate = edge.getDate(GarviVikDocumentGraph.DATE);
			int thisDate = dslider.getInt(edgeDate);

			if (thisDate <= currentDate) {
				Edge toUpdate = getSimilarEdge(graph, edge, dslider
						.getDate(currentDate));
				int count = toUpdate.getInt(GarviVikDocumentGraph.EDGE_COUNT) + 10;
				toUpdate.setInt(GarviVikDocumentGraph.EDGE_COUNT, count);
			}
		}
	}

	/**
	 * The slider range is based on the nodes' lowest and highest dates. We use
	 * this dates to construct the dslider and then update the integer range
	 * associated with the edges based on this slider range
	 * 
	 * @param tuples
	 * @return Date[] lohi
	 */
	private Date[] getLowestHighestDate(TupleSet tuples) {
		Date[] lohi = { null, null };

		Iterator it = tuples.tuples();
		if (it.hasNext()) {
			Tuple tup = (Tuple) it.next();
			Date date = ((Date) tup.get(GarviVikDocumentGraph.DATE));

			lohi[0] = date;
			lohi[1] = date;
		}
		while (it.hasNext()) {
			Tuple tup = (Tuple) it.next();
			Date date = ((Date) tup.get(GarviVikDocumentGraph.DATE));
			if (date.before(lohi[0])) {
				lohi[0] = date;
			} else {
				if (date.after(lohi[1])) {
					lohi[1] = date;
				}
			}
		}

		return lohi;
	}

	/**
	 * Given the date, make visible those nodes whose date index is not after
	 * it and hide the others.
	 * 
	 * @param graph
	 * @param vis
	 * @param date
	 */
	private void setVisibleNodes(Graph graph, Visualization vis, int date) {

		Iterator nodes = graph.nodes();
		while (nodes.hasNext()) {
			Node node = (Node) nodes.next();
			int nodeDate = (Integer) node
					.get(UnderlyingGraph.NUM_DATE_NODES);

			VisualItem visualNode = vis.getVisualItem("graph.nodes", node);
			if (nodeDate <= date) {
				visualNode.setVisible(true);
			} else {
				visualNode.setVisible(false);
			}
		}

	}

	/**
	 * Only draw those edges whose count exceeds the initial edge width.
	 * 
	 * @param graph
	 * @param vis
	 * 
	 */
	private void setVisibleEdges(Graph graph, Visualization vis) {

		Iterator edges = graph.edges();
		while (edges.hasNext()) {
			Edge edge = (Edge) edges.next();

			VisualItem visualEdge = vis.getVisualItem("graph.edges", edge);
			int edge_count = edge.getInt(GarviVikDocumentGraph.EDGE_COUNT);
			if (edge_count > initialEdgeWidth) {
				visualEdge.setVisible(true);
			} else {
				visualEdge.setVisible(false);
			}
		}
	}

	private Visualization getGraphVisualization(Graph graph) {
		// -- set up visualization --
		Visualization vis = new Visualization();
		vis.add("graph", graph);
		vis.setInteractive("graph.edges", null, false);
		return vis;
	}

	/**
	 * The size ActionList is built but never registered, so only COLOR and LAYOUT are stored here.
	 * The layout bounds copy the panel's geometry at this moment; componentResized updates the
	 * same rectangle later.
	 */
	private Visualization setGraphVisualizationParams(Visualization vis) {
		// -- set up renderers --
		LabelRenderer r = new LabelRenderer(NAME);
		r.setRoundedCorner(8, 8); // round the corners

		DefaultRendererFactory rf = new DefaultRendererFactory();
		rf.setDefaultEdgeRenderer(new EdgeRenderer(Constants.EDGE_TYPE_CURVE));
		rf.setDefaultRenderer(r);
		vis.setRendererFactory(rf);

		// -- set up processing actions --

		// colors
		ColorAction fill = new ColorAction("graph.nodes",
				VisualItem.FILLCOLOR, ColorLib.rgb(190, 190, 255));
		ColorAction text = new ColorAction("graph.nodes",
				VisualItem.TEXTCOLOR, ColorLib.gray(0));
		ColorAction edges = new ColorAction("graph.edges",
				VisualItem.STROKECOLOR, ColorLib.gray(200));

		ActionList color = new ActionList();
		color.add(fill);
		color.add(text);
		color.add(edges);

		// continuously running layout
		ActionList layout = new ActionList(Activity.INFINITY);

		MyForceDirectedLayout fdl = new MyForceDirectedLayout("graph", true);

		rectangle = getRectangle();
		fdl.setLayoutBounds(rectangle);

		layout.add(fdl);
		layout.add(new RepaintAction());

		ActionList size = new ActionList();
		size.add(new SizeAction("graph.edges", 0));
		size.add(new SizeAction("graph.nodes", 1));
		vis.putAction(COLOR, color);
		vis.putAction(LAYOUT, layout);

		return vis;
	}

	/**
	 * Shows graph_visualization, the field, and not the vis parameter. The two are the same object
	 * only because showGraph assigns the field before this call.
	 */
	private Display getGraphDisplay(Visualization vis) {
		// -- set up display to show graph --
		Display d = new Display(graph_visualization);
		d.setSize(720, 500); // set display size
		d.setBounds(getVisibleRect());
		d.addControlListener(new DragControl()); // drag items around
		d.addControlListener(new PanControl()); // pan with background left-drag
		d.addControlListener(new ZoomControl()); // zoom with vertical right-drag
		d.addControlListener(new WheelZoomControl());
		d.addControlListener(new MyControlAdapter(vis));

		return d;
	}

	private Rectangle2D getRectangle() {
		Rectangle2D.Double rectangle = new Rectangle2D.Double();
		int width = getWidth();
		int height = getHeight();
		int x = getX();
		int y = getY();
		rectangle.setRect(x, y, width, height);
		return rectangle;
	}

	/**
	 * Writes into the given rectangle in place, so the force layout holding the same reference
	 * sees the new bounds. Once graphPanel exists, it uses the display's bounds rather than this
	 * panel's.
	 */
	private void updateRectangle(Rectangle2D rectangle) {

		int width = getWidth();
		int height = getHeight();
		int x = getX();
		int y = getY();
		if (rectangle != null) {
			if (graphPanel != null) {
				BorderLayout graphLayout = ((BorderLayout) graphPanel
						.getLayout());
				Component graphDisplay = graphLayout
						.getLayoutComponent(BorderLayout.CENTER);
				rectangle.setFrame(graphDisplay.getBounds());
			} else
				rectangle.setRect(x, y, width, height);
		}
	}

	/**
	 * Each call builds a fresh visualization and display and drops the old graphPanel content. The
	 * run(COLOR/LAYOUT/UPDATE) calls at the end must come after the actions are registered.
	 */
	private void showGraph(List<GarviVikDocument> documents) {
		graph = getGraph(documents);
		if (graph == null) {
			JOptionPane.showMessageDialog(null, "Graph not available");
		} else {
			// visualization
			graph_visualization = getGraphVisualization(graph);
			graph_visualization = setGraphVisualizationParams(graph_visualization);

			if (display != null) {
				graphPanel.remove(display);
				remove(graphPanel);
			}
			
			if(slider != null){
				graphPanel.remove(slider);
			}

			// display
			display = getGraphDisplay(graph_visualization);
			// edge filter bound to the slider's date range
			AndPredicate dateFilter = new AndPredicate();
			RangeQueryBinding edgeQ_date;
			// RangeQueryBinding is skipped for a graph with no edges. Then the filter stays an
			// empty AndPredicate and slider moves touch only node visibility.
			TupleSet e = graph.getEdges();
			if (e.getTupleCount() != 0) {
				edgeQ_date = new RangeQueryBinding(e,
						UnderlyingGraph.NUM_DATE_EDGES);
				dateFilter = new AndPredicate(edgeQ_date.getPredicate());
			} else
				edgeQ_date = null;
			UpdateListener lstnr = new UpdateListener() {

				public void update(Object src) {
					graph_visualization.run(UPDATE);
				}

			};

			dateFilter.addExpressionListener(lstnr);

			ActionList update = new ActionList();
			update.add(new VisibilityFilter("graph.edges", dateFilter));
			update.add(new DataSizeAction("graph.edges",
					GarviVikDocumentGraph.EDGE_COUNT));

			graph_visualization.putAction(UPDATE, update);

			// timeline
			Date[] lohiDates = getLowestHighestDate(graph.getNodes());

			// assigns each node and edge the slider index of its date
			DateSlider dslider = new DateSlider(lohiDates);
			// Slider indexes have to be written before the first updateEdgeCounter and before the
			// range binding reads NUM_DATE_EDGES.
			graph = UnderlyingGraph.updateGraphDate(graph, dslider);

			slider = dslider.getSlider();

			updateEdgeCounter(graph, dslider
					.getInt(lohiDates[1]), dslider);

			slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					JSlider source = (JSlider) e.getSource();

					int date = source.getValue();

					setVisibleNodes(graph, graph_visualization, date);

					if (edgeQ_date != null) {
						NumberRangeModel edge_nrm_date = edgeQ_date
								.getNumberModel();
						// Shows edges with indexes from the slider minimum to the current value.
						// Changing the range fires the predicate listener, which runs UPDATE so
						// that widths from updateEdgeCounter take effect.
						edge_nrm_date.setValueRange(source.getMinimum(), date,
								source.getMinimum(), date);

						updateEdgeCounter(graph, date, dslider);

					}

					if (!source.getValueIsAdjusting()) {
					}
				}
			});

			// The initial range covers the whole slider, matching the counter computed at the
			// highest date.
			if (edgeQ_date != null) {
				NumberRangeModel edge_nrm_date = edgeQ_date.getNumberModel();
				edge_nrm_date.setValueRange(slider.getMinimum(), slider
						.getMaximum(), slider.getMinimum(), slider.getMaximum());
			}

			// using a new "GraphPanel", the save button helps to
			// capture
			// the graph only instead of the everything displayed
			// within the
			// visualization tab.
			graphPanel = new JPanel(new BorderLayout());
			graphPanel.add(slider, BorderLayout.PAGE_END);
			graphPanel.add(display, BorderLayout.CENTER);
			graphPanel.setBorder(BorderFactory.createEtchedBorder(
					EtchedBorder.LOWERED));
			graphPanel.addComponentListener(this);					

			add(graphPanel, BorderLayout.CENTER);

			setVisible(true);
			save_button.setEnabled(true);

			// because of the recent graph changes - needs re-painting
			graph_visualization.run(COLOR);
			graph_visualization.run(LAYOUT);
			graph_visualization.run(UPDATE);
			// important for re-render
			revalidate();
		}
	}


	public void componentResized(ComponentEvent e) {
		updateRectangle(rectangle);
	}


	public void componentMoved(ComponentEvent e) {
	}


	public void componentShown(ComponentEvent e) {
	}


	public void componentHidden(ComponentEvent e) {
	}
}
