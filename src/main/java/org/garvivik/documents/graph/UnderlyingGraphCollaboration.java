/*
 * Builds a co-authorship graph from a list of documents: each distinct author becomes a node, and
 * each pair of authors named on the same document gets an edge. The constructor stores the list,
 * then calls createGraph and then populateGraph. populateGraph reads each document's first creator
 * and date values, splits the creator string with parseAuthors, and keys nodes in the shared
 * attributeMap by lower-cased, trimmed name. Each node keeps the earliest parsed date seen for its
 * author and a degree that counts its co-author pairings.
 */
package org.garvivik.documents.graph;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.garvivik.core.GarviVikDocument;

import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.Tuple;

public class UnderlyingGraphCollaboration extends UnderlyingGraph {
	private List<GarviVikDocument> docList;
	static final String CREATOR = "dc:creator";

	public UnderlyingGraphCollaboration(List<GarviVikDocument> documentList) {
		docList = documentList;
		// createGraph has to run first because populateGraph adds nodes and edges to graph.
		createGraph();
		populateGraph();
	}

	@Override
	void populateGraph() {
		for (GarviVikDocument doc : docList) {
			List<String> creators = doc.getAttributeValues(CREATOR);
			List<String> dates = doc.getAttributeValues("date");
			if (creators != null && creators.size() > 0) {
				// Only the first creator value is used, and it may hold several names joined by
				// commas or "and".
				creators = parseAuthors(creators.get(0));
				cleanList(creators);
				Date date = null;
				if (dates != null && dates.size() > 0) {
					String sdate = dates.get(0);
					date = getDateFromString(sdate);
				}
				for (String authorName : creators) {
					String pAuthorName = authorName.toLowerCase().trim();
					// The key ignores case and outer whitespace, so "Ann" and " ann" share one
					// node, which keeps the spelling it was first created with.
					if (attributeMap.containsKey(pAuthorName)) {
						Node authorNode = attributeMap.get(pAuthorName);
						Date authorDate = authorNode.getDate("date");
						if (date != null) {
							// Keeps the earliest date: an older date from a later document
							// overwrites the stored one, and a missing date never clears it.
							if (authorDate == null || date.before(authorDate)) {
								authorNode.setDate("date", date);
							}
						}
					} else {
						Node authorNode = graph.addNode();
						authorNode.setString("name", authorName);
						authorNode.setInt("degree", 0);
						if (date != null)
							authorNode.setDate("date", date);
						attributeMap.put(pAuthorName, authorNode);
					}
				}
				// Visits each unordered pair once; with three authors the pairs are (0,1), (0,2)
				// and (1,2), so each degree rises by 2 and three edges are added. A name repeated
				// in one string pairs the node with itself and adds 2 to its degree.
				if (creators.size() > 1) {
					for (int i = 0; i < creators.size() - 1; i++) {
						String author1name = creators.get(i);
						Node author1 = attributeMap.get(author1name.toLowerCase().trim());
						for (int j = i + 1; j < creators.size(); j++) {
							String author2name = creators.get(j);
							Node author2 = attributeMap.get(author2name.toLowerCase().trim());
							// update degree for nodes
							author1.setInt("degree", 
									author1.getInt("degree") + 1);
							author2.setInt("degree", 
									author2.getInt("degree") + 1);
							addEdgeToGraph(graph, author1, author2, date);
						}
					}
				}
			}
		}
	}

	private Graph rebuildGraph(Graph graph) {
		Graph ng = new Graph();
		ng.addColumn("name", String.class);
		ng.addColumn("degree", int.class);
		ng.addColumn("date", Date.class);
		ng.addColumn("edge_count", int.class);
		Iterator nodes = graph.getNodes().tuples();
		while (nodes.hasNext()) {
			Tuple node = (Tuple) nodes.next();
			String author = node.getString("name");
			if (author != null && !author.equals("null") && author.length() > 0) {
				int degree = node.getInt("degree");
				Date date = node.getDate("date");
				Node newNode = addNodeToGraph(ng, author, degree, date);
				attributeMap.put(author, newNode);
			}
		}
		Iterator edges = graph.edges();
		while (edges.hasNext()) {
			Edge edge = (Edge) (Tuple) edges.next();
			Node source = edge.getSourceNode();
			Node target = edge.getTargetNode();
			String sourceAuthor = source.getString("name");
			String targetAuthor = target.getString("name");
			Node nSource = attributeMap.get(sourceAuthor);
			Node nTarget = attributeMap.get(targetAuthor);
			Edge newEdge = ng.addEdge(nSource, nTarget);
			newEdge.setInt("edge_count", 0);
		}
		return ng;
	}

	private Date getDateFromString(String sdate) {
		// Expects a yyyyMMdd prefix, so "20050317" gives year 2005, month 3 and day 17; shorter
		// strings or non-digits (NumberFormatException from valueOf) give null.
		if (sdate == null || sdate.length() < 8) {
			return null;
		}
		String syear = sdate.substring(0, 4);
		String smonth = sdate.substring(4, 6);
		String sday = sdate.substring(6, 8);
		try {
			int year = Integer.valueOf(syear);
			int month = Integer.valueOf(smonth);
			int day = Integer.valueOf(sday);
			// set(year, month, day) leaves the time-of-day fields at the current time, so two
			// documents with the same day can still compare as before or after each other.
			Calendar calendar = new GregorianCalendar();
			// Calendar months are zero-based
			calendar.set(year, month - 1, day);
			return calendar.getTime();
		} catch (Exception e) {
			return null;
		}
	}

	private List<String> parseAuthors(String allAuthors) {
		// Splits on "and" in any case with whitespace on both sides, or on a comma, so "Ann, Bob
		// AND Cy" yields "Ann", " Bob" and "Cy".
		String[] authorArray = allAuthors.split("\\s[aA][nN][dD]\\s|,");
		List<String> list = new LinkedList<String>();
		for (String author : authorArray) {
			// Fragments of one character or fewer are dropped, including the empty piece between
			// two adjacent commas.
			if (author.length() > 1) {
				if (author.startsWith(" ")) {
					// Removes only the first whitespace character; any remaining outer spaces stay
					// in the stored name but are trimmed for lookups.
					list.add(author.replaceFirst("\\s", ""));
				} else {
					list.add(author);
				}
			}
		}

		return list;
	}

	private void cleanList(List<String> list) {
		// Each remove(null) call removes a single occurrence, so the loop repeats until no null is
		// left.
		boolean wasRemoved = list.remove(null);
		while (wasRemoved) {
			wasRemoved = list.remove(null);
		}
	}
}
