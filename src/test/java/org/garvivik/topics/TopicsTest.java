/*
 * Drives the Swing views of a started program on the event thread, using only the example
 * documents. A query typed into the pull search view is loaded into the topics view as a named
 * context. That context then narrows a second search, is edited back into the search view, is
 * drawn as a per-year timeline and is saved to a plugin state file. All steps share one onEdt
 * block and must run in this order, because each step reuses the topic row and the views opened
 * earlier.
 */
package org.garvivik.topics;

import static org.garvivik.TestProgram.find;
import static org.garvivik.TestProgram.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBox;

import org.garvivik.core.Context;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.search.pull.ConfigurableSearchingView;
import org.jfree.chart.ChartPanel;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.Year;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.ui.KafkaRCP;

import de.dfki.inquisitor.file.FileUtilz;

/** A search snapshot into the topics view of a started program, used as context and shown over time. */
public class TopicsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Starts the program once for the class with its example documents, so the fixed hit
		// counts below hold.
		AuthoredDocs.start();
	}

	/**
	 * Reads the title of each result in list order, so the assertions can check both rank and
	 * count.
	 */
	static List<String> titles(ConfigurableSearchingView view) throws Exception
	{
		List<String> titles = new ArrayList<>();
		for (GarviVikDocument doc : view.getAssociatedResultView().getResultList())
			titles.add(doc.getAttributeValue("title"));
		return titles;
	}

	@Test
	public void topicOfASearchContextualisesTheNextSearchAndShowsItsTimeline() throws Exception
	{
		onEdt(() -> {
			ConfigurableSearchingView search = (ConfigurableSearchingView) KafkaRCP.showView("plugins/views/Search/Pull search", null).getContentPane();
			search.m_userQueryTermsPanel.m_userQueryTextField.setText("Bundesliga");
			TopicsView topics = (TopicsView) KafkaRCP.showView("plugins/views/Topics/Topics", null).getContentPane();
			topics.m_loadQueryJButton.doClick();
			// Row 0 is the entry made by the load just above. Renaming it through its text field
			// changes the name read back from the static context list.
			TopicsView.QueryContextListEntryComponent row = topics.m_contextCompoList.getEntryComponent(0);
			row.m_contextNameJTextField.setText("Bundesliga");
			Context topic = TopicsView.getContextListStatic().get(0);
			assertEquals("Bundesliga", topic.getContextName());
			assertEquals(3, topic.getGarviVikQuery().calculateResult().getHitCount());

			// a new search, first without and then with the topic as context
			search.reset();
			search.m_userQueryTermsPanel.m_userQueryTextField.setText("Bericht");
			search.search();
			assertTrue(titles(search).get(0).startsWith("Neuronale Netze"));
			// Adding the topic gives the search view a check box labelled with the topic name.
			// Selecting it reranks the nine results so that the three topic documents come first.
			row.m_add2ActiveQueryContextualizationsButton.doClick();
			find(search, JCheckBox.class).stream().filter(box -> "Bundesliga".equals(box.getText())).findFirst().get().setSelected(true);
			assertEquals(9, titles(search).size());
			for (String strTitle : titles(search).subList(0, 3))
				assertTrue(strTitle.startsWith("Fußball Bundesliga"));

			// editing the topic puts its query back into the search view
			row.m_editButton.doClick();
			assertEquals("Bundesliga", search.m_userQueryTermsPanel.m_userQueryTextField.getText());
			topics.m_cancelEditJButton.doClick();

			// the topic's result counts per year
			row.m_timelineButton.doClick();
			// Per-year values 2 and 1 add up to the topic's 3 hits.
			topics.m_showTimeLinesButton.doClick();
			TopicTimelinePanel timeline = find(KafkaRCP.getMainFrame().getContentPane(), TopicTimelinePanel.class).get(0);
			TimeSeries series = ((TimeSeriesCollection) ((ChartPanel) timeline.m_timeSeriesPanel).getChart().getXYPlot().getDataset()).getSeries(0);
			assertEquals("Bundesliga", series.getKey());
			assertEquals(2, series.getValue(new Year(2020)).intValue());
			assertEquals(1, series.getValue(new Year(2021)).intValue());

			// the topic list is kept with its query
			topics.savePersistentData();
			// Reads the saved list back as JSON from the base dir. This checks that the query is
			// stored with the name and still finds 3 hits.
			@SuppressWarnings("unchecked")
			LinkedList<Context> kept = (LinkedList<Context>) FileUtilz.file2ObjectJsonIO(
					KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/pluginStates/contextualization/topicsView/topicList"));
			assertEquals("Bundesliga", kept.get(0).getContextName());
			assertEquals(3, kept.get(0).getGarviVikQuery().calculateResult().getHitCount());

			// a renamed topic is saved again
			row.m_contextNameJTextField.setText("Fußball");
			topics.savePersistentData();
			@SuppressWarnings("unchecked")
			LinkedList<Context> renamed = (LinkedList<Context>) FileUtilz.file2ObjectJsonIO(
					KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/pluginStates/contextualization/topicsView/topicList"));
			assertEquals("Fußball", renamed.get(0).getContextName());
		});
	}
}
