package org.garvivik.topics;

import static org.garvivik.TestProgram.find;
import static org.garvivik.TestProgram.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import org.garvivik.documents.clustering.GarviVikClusterMapPanel;
import org.junit.Test;

/** The mains of the topics view, the topic timeline and the cluster map each open their panel. */
public class PanelMainsTest
{
	/**
	 * Only visible JFrames are searched; hidden frames and other kinds of Frame are skipped.
	 */
	static <T> List<T> inFrames(Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Frame frame : Frame.getFrames())
			if (frame instanceof JFrame && frame.isVisible()) found.addAll(find(frame, type));
		return found;
	}

	@Test
	public void mainsOpenTheirPanels() throws Exception
	{
		// Set before any main runs, so the panels' config goes to a fresh temp dir.
		System.setProperty("kafkaRCP.baseDir", Files.createTempDirectory("panelMains").toString());
		// one after the other on the event thread, so no frame is laid out while a main switches the look and feel
		onEdt(() -> TopicsView.main(new String[0]));
		onEdt(() -> TopicTimelinePanel.main(new String[0]));
		onEdt(() -> GarviVikClusterMapPanel.main(new String[0]));
		onEdt(() -> {
			assertEquals(1, inFrames(TopicsView.class).size());
			assertEquals(1, inFrames(TopicTimelinePanel.class).size());
			// the map of the example documents' clusters
			String strTitle = ((TitledBorder) find(inFrames(GarviVikClusterMapPanel.class).get(0), JScrollPane.class).get(0).getBorder()).getTitle();
			// At least two clusters: "(2)" or "(12)" match, "(0)" and "(1)" do not.
			assertTrue(strTitle, strTitle.matches("Document clusters \\(([2-9]|\\d\\d+)\\)"));
		});
	}
}
