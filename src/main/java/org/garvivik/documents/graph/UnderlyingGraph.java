/*
 * Builds a prefuse Graph whose nodes and edges share name, degree, date, date-index and edge-count
 * columns; subclasses fill it through populateGraph using addNodeToGraph and addEdgeToGraph.
 * createGraph must run first, since getGraph returns null until it does. Later, updateGraphDate
 * turns each stored date into an integer slider position.
 */
package org.garvivik.documents.graph;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.data.Node;

public abstract class UnderlyingGraph {
	Graph graph;

	Map<String,Node> attributeMap;

	static final String DATE = "date";

	static final String ATTRIBUTE = "name";

	static final String NUM_DATE_EDGES = "num_date_edges";

	static final String NUM_DATE_NODES = "num_date_nodes";

	static final String DEGREE = "degree";

	static final String EDGE_COUNT = "edge_count";

	void createGraph() {
		graph = new Graph();
		attributeMap = new HashMap<String,Node>();

		// Graph.addColumn adds each column to both the node table and the edge table, so nodes and
		// edges share one schema.
		graph.addColumn(UnderlyingGraph.ATTRIBUTE, java.lang.String.class);
		graph.addColumn(UnderlyingGraph.DEGREE, int.class);
		graph.addColumn(UnderlyingGraph.DATE, java.util.Date.class);
		// slider index of the edge's date
		graph.addColumn(UnderlyingGraph.NUM_DATE_EDGES, java.lang.Integer.TYPE);
		// slider index of the node's date
		graph.addColumn(UnderlyingGraph.NUM_DATE_NODES, java.lang.Integer.TYPE);

		graph.addColumn(UnderlyingGraph.EDGE_COUNT,java.lang.Integer.TYPE);
	}



	abstract void populateGraph();

	Edge addEdgeToGraph(Graph graph, Node source, Node target, Date date) {
		Edge edge = graph.addEdge(source, target);
		// A null date leaves the edge's date column at its default.
		if(date!=null) {
			edge.setDate(DATE, date);
		}
		return edge;
	}

	Node addNodeToGraph(Graph graph, String attribute, int degree, Date date) {
		Node node = graph.addNode();
		node.setString(ATTRIBUTE, attribute);
		node.setDate(DATE, date);
		node.setInt(DEGREE, degree);
		return node;
	}

	/**
	 * Add slider date to the graph
	 *
	 * @param graph
	 * @param slider
	 * @return
	 */
	public static Graph updateGraphDate(Graph graph, DateSlider slider) {
		// Writes each node's index to NUM_DATE_NODES, which setVisibleNodes reads, and each edge's
		// to NUM_DATE_EDGES, which the slider's range filter reads. The same graph instance is
		// returned.
		Iterator nodes = graph.nodes();
		Iterator edges = graph.edges();

		while (nodes.hasNext()) {
			Node node = (Node) nodes.next();
			Date date = node.getDate(UnderlyingGraph.DATE);

			int numDate = slider.getInt(date);
			node.setInt(UnderlyingGraph.NUM_DATE_NODES, numDate);
		}

		while (edges.hasNext()) {
			Edge edge = (Edge) edges.next();
			Date date = edge.getDate(UnderlyingGraph.DATE);
			int numDate = slider.getInt(date);
			edge.setInt(UnderlyingGraph.NUM_DATE_EDGES, numDate);
		}
		return graph;
	}

	public Graph getGraph() {
		return this.graph;
	}
}
