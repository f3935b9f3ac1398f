/*
 * Starts a program over four small files with fixed modification dates and exercises the pull
 * search view. The steps cover a term search, a title filter, a required expansion term, term
 * weight sliders, a context document, a named query context, and a date range that is first typed
 * and then dragged. A last test runs the quick search of the system tray. Each onEdt block runs on
 * the event dispatch thread, and each later block finds the view again in the main frame.
 */
package org.garvivik.search;

import static org.garvivik.TestProgram.find;
import static org.garvivik.TestProgram.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.garvivik.TestProgram;
import org.garvivik.core.Context;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.config.QueryContextConfigView;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.search.pull.ConfigurableSearchingView;
import org.garvivik.search.pull.attrepresentation.DnDAttributeTextField;
import org.garvivik.search.pull.sections.QueryContextContextualizationPanel;
import org.garvivik.search.pull.sections.QueryExpansionPanel;
import org.garvivik.util.swing.DoubleSlider;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kafkaRCP.ui.KafkaRCP;

/** Searches an index of four files through the pull search view and the system tray of a started program. */
public class PullSearchTest
{
	@BeforeClass
	public static void startAndIndex() throws Exception
	{
		File dir = TestProgram.workingDir("pullSearch");
		File docs = new File(dir, "docs");
		docs.mkdirs();
		Files.writeString(new File(docs, "fox.txt").toPath(), "The quick brown fox jumps over the lazy dog.");
		Files.writeString(new File(docs, "fruit.txt").toPath(), "Apples and oranges are fruit. A fox likes no fruit.");
		Files.writeString(new File(docs, "notes.html").toPath(),
				"<html><head><title>Lucene notes</title></head><body>Lucene is a search library about the fox and the dog.</body></html>");
		Files.writeString(new File(docs, "garden.txt").toPath(), "Garden vegetables: carrots, beans and peas.");
		// Only fox.txt lies in 2019; fruit.txt and garden.txt lie in 2020, and notes.html in 2021.
		String[][] dates = { { "fox.txt", "2019-03-01" }, { "fruit.txt", "2020-01-15" }, { "notes.html", "2021-05-31" },
				{ "garden.txt", "2020-06-01" } };
		for (String[] nameAndDate : dates)
			new File(docs, nameAndDate[0]).setLastModified(java.sql.Timestamp.valueOf(nameAndDate[1] + " 12:00:00").getTime());
		TestProgram.startAndIndex(docs);
	}

	/**
	 * Titles in result list order: the .txt files carry their file name as title, and the HTML
	 * file carries its title element.
	 */
	static List<String> titles(ConfigurableSearchingView view) throws Exception
	{
		List<String> titles = new ArrayList<>();
		for (GarviVikDocument doc : view.getAssociatedResultView().getResultList())
			titles.add(doc.getAttributeValue("title"));
		return titles;
	}

	/** The x of a value on a date slider (whose days start at 0). */
	static int x(DoubleSlider slider, double dValue)
	{
		// Pure arithmetic on the slider: 3 pixels right of the left inset, scaled over the width
		// less both insets and 7. For example, with width 407, zero insets and maximum 1000, value
		// 500 maps to 3 + round(0.5·400) = 203.
		Insets insets = slider.getInsets();
		return insets.left + 3 + (int) Math.round(dValue / slider.getAbsoluteMaximum() * (slider.getWidth() - insets.left - insets.right - 7));
	}

	@Test
	public void pullSearchFiltersExpandsWeightsAndContextualises() throws Exception
	{
		onEdt(() -> {
		ConfigurableSearchingView view = (ConfigurableSearchingView) KafkaRCP.showView("plugins/views/Search/Pull search", null)
				.getContentPane();
		view.m_userQueryTermsPanel.m_userQueryTextField.setText("fox");
		view.search();
		// "fox" occurs in fox.txt, fruit.txt and notes.html, but never in garden.txt.
		assertEquals(3, titles(view).size());
		assertTrue(!titles(view).contains("garden.txt"));

		// The first attribute text field filters on titles; "fruit" leaves only fruit.txt, and the
		// field is cleared again for the next steps.
		DnDAttributeTextField titleFilter = find(view, DnDAttributeTextField.class).get(0);
		titleFilter.setText("fruit");
		view.search();
		assertEquals(List.of("fruit.txt"), titles(view));
		titleFilter.setText("");

		// The last attribute section is the query expansion. The leading + makes "lazy" a required
		// term, and only fox.txt contains it.
		QueryExpansionPanel expansion = (QueryExpansionPanel) view.m_sectionsContainerPanel.getAttributeSectionPanels().getLast();
		expansion.insertSelectedClusterterm("+lazy");
		});
		onEdt(() -> { // the selected terms' pane has laid out the new term meanwhile
		ConfigurableSearchingView view = find(KafkaRCP.getMainFrame().getContentPane(), ConfigurableSearchingView.class).get(0);
		QueryExpansionPanel expansion = (QueryExpansionPanel) view.m_sectionsContainerPanel.getAttributeSectionPanels().getLast();
		view.search();
		assertEquals(List.of("fox.txt"), titles(view));
		// The reset removes the inserted term before the next block.
		expansion.reset();
		});
		onEdt(() -> {
		ConfigurableSearchingView view = find(KafkaRCP.getMainFrame().getContentPane(), ConfigurableSearchingView.class).get(0);

		view.m_userQueryTermsPanel.m_userQueryTextField.setText("dog fruit");
		view.search();
		// The term sliders are rebuilt from the last query, one per term, hence two for "dog
		// fruit".
		view.setStateOutOfQuery(view.getLastSearchQuery());
		List<JSlider> sliders = find(view.m_sectionsContainerPanel.getTermSliderzPanel(), JSlider.class);
		assertEquals(2, sliders.size());
		// The first boost key decides which slider belongs to "dog"; that slider goes to 200 and
		// the other to 0. The boosted dog hits, fox.txt and notes.html, then rank ahead of
		// fruit.txt.
		sliders.get(0).setValue(view.getLastSearchQuery().getTermBoosts().keySet().iterator().next().equals("dog") ? 200 : 0);
		sliders.get(1).setValue(sliders.get(0).getValue() == 200 ? 0 : 200);
		view.search();
		assertEquals("fruit.txt", titles(view).get(2));

		// The notes hit is taken from the current list and then added as text context for a fresh
		// fox search, which lifts it to first place.
		GarviVikDocument notes = view.getAssociatedResultView().getResultList().createScoredDoc(titles(view).indexOf("Lucene notes"));
		view.reset();
		view.m_userQueryTermsPanel.m_userQueryTextField.setText("fox");
		view.m_sectionsContainerPanel.getContextDocsPanel().addDocumentToTextContentContext(notes);
		view.search();
		assertEquals("Lucene notes", titles(view).get(0));

		view.reset();
		view.m_userQueryTermsPanel.m_userQueryTextField.setText("fox");
		// This named context's query searches "fruit" in the default index set. Registering it and
		// adding its slider to every instance gives the context panel a check box.
		Context context = new Context();
		context.setContextName("fruity");
		context.setGarviVikQuery(new GarviVikQuery("fruit", null, 1f, null, LuceneIndexSet.getServiceDefaultIndexSet()));
		QueryContextConfigView.getContextListStatic().add(context);
		QueryContextContextualizationPanel.addContextSliderAllInstances(context);
		// Ticking the box reruns the search by itself, so fruit.txt tops the fox results without a
		// search call.
		find(view.m_sectionsContainerPanel.getContextDocsPanel(), JCheckBox.class).get(0).setSelected(true);
		assertEquals("fruit.txt", titles(view).get(0));

		view.reset();
		view.search();
		// After a reset, a search finds no hits.
		assertEquals(0, view.getAssociatedResultView().getResultList().getHitCount());
		});
		onEdt(() -> { // a typed range and a slider move narrow the very search they trigger
		ConfigurableSearchingView view = find(KafkaRCP.getMainFrame().getContentPane(), ConfigurableSearchingView.class).get(0);
		view.m_userQueryTermsPanel.m_userQueryTextField.setText("fox");
		DoubleSlider dateSlider = find(view, DoubleSlider.class).get(0);
		// The typed range alone reruns the search, and only fox.txt falls in 2019.
		find(dateSlider.getParent(), JTextField.class).get(0).setText("01.01.2019-31.12.2019");
		assertEquals(List.of("fox.txt"), titles(view));
		int iMaxThumbX = x(dateSlider, dateSlider.getSelectedMaximum()); // the user drags the right thumb
		// The press lands on the right thumb; the drag and the release land 30 slider units before
		// the absolute maximum. The widened range now takes in fruit.txt but not notes.html, the
		// latest file.
		for (int iEvent : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED })
			dateSlider.dispatchEvent(new MouseEvent(dateSlider, iEvent, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
					iEvent == MouseEvent.MOUSE_PRESSED ? iMaxThumbX : x(dateSlider, dateSlider.getAbsoluteMaximum() - 30), 5, 1, false,
					MouseEvent.BUTTON1));
		assertEquals(Set.of("fox.txt", "fruit.txt"), new HashSet<>(titles(view)));
		view.reset();
		});
	}

	@Test
	public void quickSearchInTheTrayOpensTheFacetedSearch() throws Exception
	{
		onEdt(() -> {
		// Open internal frames are closed first, so that find returns the view the tray opens.
		for (JInternalFrame frame : KafkaRCP.getPerspectivePluginFrames(0))
			frame.dispose();
		GarviVikSystemTray tray = new GarviVikSystemTray();
		tray.m_field2Type.setText("dog");
		tray.startGarviVikSearch();
		ConfigurableSearchingView view = find(KafkaRCP.getMainFrame().getContentPane(), ConfigurableSearchingView.class).get(0);
		assertEquals("dog", view.m_userQueryTermsPanel.m_userQueryTextField.getText());
		// "dog" occurs in fox.txt and notes.html.
		assertEquals(2, titles(view).size());
		});
	}
}
