/*
 * Starts the program with the nine authored reports and searches "Bericht" in the pull search once
 * for all tests. It then drives the cluster map and the document graph views over that result
 * list. The cluster map must group the hits into two labelled clusters and list a cluster's
 * documents on a click. The document graph must show seven authors with five links, and hide the
 * later authors when its date slider is moved. Two further tests check the incremental clusterer
 * and the cluster documents' term blacklist without any view.
 */
package org.garvivik.documents.clustering;

import static org.garvivik.TestProgram.find;
import static org.garvivik.TestProgram.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

import org.garvivik.core.GarviVikDocument;
import org.garvivik.documents.graph.GarviVikDocumentGraph;
import org.garvivik.search.pull.ConfigurableSearchingView;
import org.garvivik.topics.AuthoredDocs;
import org.garvivik.util.clustering.DoublingIncrementalClusterer;
import org.garvivik.util.clustering.FeatureVector;
import org.graphstream.ui.geom.Point3;
import org.graphstream.ui.graphicGraph.GraphicElement;
import org.graphstream.ui.swing_viewer.DefaultView;
import org.graphstream.ui.view.util.InteractiveElement;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kafkaRCP.ui.KafkaRCP;

import prefuse.Display;
import prefuse.visual.VisualItem;

/** The cluster map and the document graph of a pull search's result list in a started program. */
public class ClusterMapAndGraphTest
{
	@BeforeClass
	public static void searchReports() throws Exception
	{
		// Every report body holds "Bericht", so the search below hits all nine.
		AuthoredDocs.start();
		onEdt(() -> {
			ConfigurableSearchingView search = (ConfigurableSearchingView) KafkaRCP.showView("plugins/views/Search/Pull search", null).getContentPane();
			search.m_userQueryTermsPanel.m_userQueryTextField.setText("Bericht");
			search.search();
			assertEquals(9, search.getAssociatedResultView().getResultList().getHitCount());
		});
	}

	/**
	 * Returns the first button below the view whose text equals strText; get throws if none
	 * matches.
	 */
	static JButton button(java.awt.Container view, String strText)
	{
		return find(view, JButton.class).stream().filter(button -> strText.equals(button.getText())).findFirst().get();
	}

	@Test
	public void clusterMapGroupsTheResultsIntoLabelledClusters() throws Exception
	{
		// A one-element array lets the lambda run on the dispatch thread hand the panel back to
		// the test thread.
		GarviVikClusterMapPanel[] map = new GarviVikClusterMapPanel[1];
		onEdt(() -> {
			map[0] = (GarviVikClusterMapPanel) KafkaRCP.showView("./plugins/views/Documents/Document Clusters", null).getContentPane();
			button(map[0], "Load result list").doClick();
		});
		// The border title carries the cluster count: two clusters are expected among the nine
		// hits.
		assertEquals("Document clusters (2)", ((TitledBorder) map[0].m_clusterPanelScrollPane.getBorder()).getTitle());
		DefaultView view = (DefaultView) map[0].m_clusterPanelScrollPane.getViewport().getView();
		List<GraphicElement> nodes = new ArrayList<>();
		// The graph's nodes show up over time, so the view is polled every 100 ms for at most 100
		// tries (about ten seconds) until two nodes appear. The area is made huge so that it takes
		// in every node.
		for (int i = 0; i < 100 && nodes.size() < 2; i++, Thread.sleep(100))
			nodes = new ArrayList<>(view.allGraphicElementsIn(EnumSet.of(InteractiveElement.NODE), -1e6, -1e6, 1e6, 1e6));
		Set<String> labels = new TreeSet<>();
		for (GraphicElement node : nodes)
		{
			// Each node carries its ClusterNode under the nodeObj attribute, and every document of
			// a cluster must have the label in its title, e.g. "Netze" in all three Neuronale
			// Netze reports.
			ClusterNode cluster = (ClusterNode) node.getAttribute(GarviVikClusterMapPanel.GraphNodeAttsOwn.nodeObj);
			labels.add(cluster.m_strLabel);
			for (ClusterDocument doc : cluster.m_hsId2Doc.values())
				assertTrue(doc.getTitle().contains(cluster.m_strLabel));
		}
		// Set.equals compares contents only, so the TreeSet matches the immutable set.
		assertEquals(Set.of("Fußball Bundesliga", "Netze"), labels);

		// clicking a cluster lists its documents
		Point3 px = view.getCamera().transformGuToPx(nodes.get(0).getX(), nodes.get(0).getY(), 0);
		// The first node's graph coordinates are turned into pixels, and a left button press is
		// dispatched there on the dispatch thread.
		onEdt(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, (int) px.x, (int) px.y, 1, false, MouseEvent.BUTTON1)));
		String strLabel = ((ClusterNode) nodes.get(0).getAttribute(GarviVikClusterMapPanel.GraphNodeAttsOwn.nodeObj)).m_strLabel;
		onEdt(() -> {
			// The click puts the cluster's label into the selected labels field and lists its
			// three reports in the doc list.
			assertEquals(strLabel, map[0].m_selectedClusterLabelsTextField.getText());
			List<GarviVikDocument> listed = find(map[0], org.garvivik.documents.GarviVikDocList.class).get(0).getDocuments();
			assertEquals(3, listed.size());
			for (GarviVikDocument doc : listed)
				assertTrue(doc.getAttributeValue("title").contains(strLabel));
		});
	}

	@Test
	public void identicalFirstVectorsDoNotStopTheMergingOfLaterOnes()
	{
		// the query expansion's term clusters: two equal documents first, then two distant ones
		DoublingIncrementalClusterer clusterer = new DoublingIncrementalClusterer(2);
		// Two identical vectors at the origin come first, then (10,10) and (30,30); after all
		// four, at most two clusters may remain.
		double[][] vectors = { { 0, 0 }, { 0, 0 }, { 10, 10 }, { 30, 30 } };
		for (int i = 0; i < vectors.length; i++)
			clusterer.add(new FeatureVector(String.valueOf(i), vectors[i]));
		assertTrue(clusterer.numberOfClusters() <= 2);
	}

	@Test
	public void blacklistRemovesWholeWordsAndKeepsUmlauts() throws Exception
	{
		// A document built from just a leechId is enough to use the blacklist methods.
		ClusterDocument doc = new ClusterDocument(new GarviVikDocument(Map.of("leechId", List.of("1"))));
		// an empty blacklist text area gives one empty term
		assertEquals("Übersetzung öffnen", doc.setTermBlackList(List.of("")).removeBlackListTerms("Übersetzung öffnen"));
		// The whole word "Foo" goes together with its comma, and the doubled space closes up, so
		// "a Foo, b" gives "a b".
		assertEquals("a b", doc.setTermBlackList(List.of("Foo")).removeBlackListTerms("a Foo, b"));
		// Matching ignores case, so "Neuronale" removes "neuronale", while the space before
		// "Netze" stays.
		assertEquals(" Netze", doc.setTermBlackList(List.of("Neuronale")).removeBlackListTerms("neuronale Netze"));
	}

	@Test
	public void documentGraphDrawsTheAuthorsAndTheirLinksUpToTheSliderDate() throws Exception
	{
		onEdt(() -> {
			// The graph is built from the result list searched in searchReports.
			GarviVikDocumentGraph graph = (GarviVikDocumentGraph) KafkaRCP.showView("plugins/views/Results/Document graph", null).getContentPane();
			button(graph, "Display graph").doClick();
			Display display = find(graph, Display.class).get(0);
			Set<String> authors = new TreeSet<>();
			// the running layout changes the items while it holds the visualization
			synchronized (display.getVisualization())
			{
				// One node per author across the reports' dc:creator values, read by the name
				// field of the graph.nodes group.
				for (Iterator<?> it = display.getVisualization().items("graph.nodes"); it.hasNext();)
					authors.add(((VisualItem) it.next()).getString("name"));
			}
			assertEquals(Set.of("Anna Berg", "Carl Dorn", "Eva Falk", "Gero Hahn", "Ina Jost", "Karl Lang", "Lea Mohr"), authors);
			// These are the five co-author pairs: Berg–Dorn, Berg–Falk, Dorn–Falk, Hahn–Jost and
			// Lang–Mohr. The pair from "Anna Berg and Eva Falk" shows that "and" also separates
			// authors.
			assertEquals(5, display.getVisualization().getGroup("graph.edges").getTupleCount());

			// the slider runs by months from 2019: up to the end of 2019 only the authors of 2019 are shown
			find(graph, JSlider.class).get(0).setValue(12);
			// Only items still visible after the slider move count. The two 2019 reports are by
			// Berg, Dorn and Falk, so those three remain.
			Set<String> shown = new TreeSet<>();
			synchronized (display.getVisualization())
			{
				for (Iterator<?> it = display.getVisualization().items("graph.nodes"); it.hasNext();)
				{
					VisualItem item = (VisualItem) it.next();
					if (item.isVisible()) shown.add(item.getString("name"));
				}
			}
			assertEquals(Set.of("Anna Berg", "Carl Dorn", "Eva Falk"), shown);
		});
	}
}
