package org.garvivik.documents.graph;

import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import prefuse.Visualization;
import prefuse.controls.ControlAdapter;
import prefuse.data.Edge;
import prefuse.data.Node;
import prefuse.data.Tuple;
import prefuse.util.ColorLib;
import prefuse.visual.VisualItem;

/**
 * Highlights a hovered node in red and its visible neighbours in light red, then puts back the
 * default fill on exit.
 */
public class MyControlAdapter extends ControlAdapter {
	Visualization vis;

	public MyControlAdapter(Visualization vis) {
		this.vis = vis;
	}

	@Override
	public void itemEntered(VisualItem item, MouseEvent e) {
		setItemEntered(item);
	}

	@Override
	public void itemExited(VisualItem item, MouseEvent e) {

		setItemExisted(item);
	}

	/**
	 * @param node
	 * @return a list of nodes that refers to the adjacent nodes that were
	 *         changed; including node which is the source
	 */
	public List<Node> setItemEntered(Node node) {
		VisualItem item = vis.getVisualItem("graph.nodes", node);
		return setItemEntered(item);
	}

	/**
	 * @param item
	 * @return a list of nodes that refers to the adjacent nodes that were
	 *         changed; including node which is the source
	 */
	public List<Node> setItemEntered(VisualItem item) {
		Tuple sourceData = item.getSourceTuple();
		List<Node> nodeList = new LinkedList<Node>();

		if (sourceData instanceof Node){
			Node node = (Node) sourceData;
			nodeList.add(node);

			Visualization vis = item.getVisualization();
			item.setFillColor(ColorLib.rgb(255, 0, 0));// red
			Iterator edges = node.edges();
			Node source, target;
			List<Node> neighbors = new LinkedList<Node>();
			while (edges.hasNext()) {
				Edge edge = (Edge) edges.next();
				VisualItem visualEdge = vis
						.getVisualItem("graph.edges", edge);
				if (visualEdge.isVisible()) {
					source = edge.getSourceNode();
					target = edge.getTargetNode();

					if (source == node) {
						neighbors.add(target);
						nodeList.add(target);
					} else {
						neighbors.add(source);
						nodeList.add(source);
					}
				}
			}

			for (Node neighbor : neighbors) {
				VisualItem visualNeighbor = vis
						.getVisualItem("graph.nodes", neighbor);
				if (visualNeighbor.isVisible()) {
					visualNeighbor.setFillColor(ColorLib.rgb(255, 180, 180));// light red
				}
			}
		}
		return nodeList;
	}

	/**
	 * @param node
	 * @return a list of nodes that refers to the adjacent nodes that were
	 *         changed; including node which is the source
	 */
	public List<Node> setItemExisted(Node node) {
		VisualItem item = vis.getVisualItem("graph.nodes", node);
		return setItemExisted(item);
	}

	/**
	 * @param item
	 * @return a list of nodes that refers to the adjacent nodes that were
	 *         changed; including node which is the source
	 */
	public List<Node> setItemExisted(VisualItem item) {
		List<Node> nodeList = new LinkedList<Node>();
		item.setFillColor(ColorLib.rgb(190, 190, 255));
		Tuple sourceData = item.getSourceTuple();
		if (sourceData instanceof Node) {
			Node node = (Node) sourceData;
			nodeList.add(node);
			Visualization vis = item.getVisualization();
			Iterator neighbors = node.neighbors();
			while (neighbors.hasNext()) {
				Node neighbor = (Node) neighbors.next();
				VisualItem visualNeighbor = vis
						.getVisualItem("graph.nodes", neighbor);
				if (visualNeighbor.isVisible()) {
					visualNeighbor.setFillColor(ColorLib.rgb(190, 190, 255));
					nodeList.add(neighbor);
				}
			}
		}
		return nodeList;
	}
}
