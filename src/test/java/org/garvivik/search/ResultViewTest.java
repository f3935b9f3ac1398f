/*
 * Starts the program in a fresh working dir, indexes three HTML files, computes the result of a
 * fox query and hands it to the Results view on the event dispatch thread. It then checks the
 * titles of the document nodes on the result canvas, and counts the bird's-eye overview rows that
 * carry a docIndex.
 */
package org.garvivik.search;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

import org.garvivik.TestProgram;
import org.garvivik.GarviVik;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.index.Indexer;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.search.ResultDocumentImageFactory.ResultDocumentPNode;
import org.junit.Test;
import org.kafkaRCP.ui.KafkaRCP;

import edu.umd.cs.piccolo.PNode;

/** A search result handed to the result view of a started program (needs a display, e.g. Xvfb). */
public class ResultViewTest
{
	@Test
	public void resultViewShowsTheHitsWithTheirTitlesAndNoOthers() throws Exception
	{
		File workingDir = TestProgram.workingDir("garvivikResults");
		GarviVik.main(new String[0]);
		File docs = new File(workingDir, "docs");
		docs.mkdirs();
		Files.writeString(new File(docs, "a.html").toPath(), "<html><head><title>Fox notes</title></head><body>The quick fox.</body></html>");
		Files.writeString(new File(docs, "b.html").toPath(), "<html><head><title>Fox tales</title></head><body>A fox and a crow.</body></html>");
		Files.writeString(new File(docs, "c.html").toPath(), "<html><head><title>Fruit</title></head><body>Apples and pears.</body></html>");
		Indexer.index(docs.getPath(), null, -1, null, false, LuceneIndexSet.getServiceDefaultIndexSet());

		// Only a.html and b.html contain "fox", so the list holds two hits.
		GarviVikResultList resultList = new GarviVikQuery("fox", null, 1f, null).calculateResult();
		ResultView view = (ResultView) KafkaRCP.showView("plugins/views/Search/Results", null).getContentPane();
		// setResultList throws checked exceptions, so they are wrapped to leave the Runnable;
		// invokeAndWait passes them on inside an InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				view.setResultList(resultList);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});

		Set<String> shownTitles = new TreeSet<>();
		// Every child of the canvas layer is cast to ResultDocumentPNode, so another node type
		// there makes the test fail.
		for (Object node : view.m_resultCanvas.getLayer().getChildrenReference())
			shownTitles.add(((ResultDocumentPNode) node).getGarviVikDocument().getAttributeValue("title"));
		assertEquals(Set.of("Fox notes", "Fox tales"), shownTitles);

		int iOverviewRows = 0;
		// Layer 1 of the overview camera also holds other nodes; only those with a docIndex
		// attribute stand for a hit, one per hit.
		for (Object node : view.getBirdsEyeResultView().getCamera().getLayer(1).getChildrenReference())
			if (((PNode) node).getAttribute("docIndex") != null)
				iOverviewRows++;
		assertEquals(2, iOverviewRows);
	}
}
