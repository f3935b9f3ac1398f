package org.garvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;

import org.junit.BeforeClass;
import org.junit.Test;
import org.kafkaRCP.ui.KafkaRCP;

/** Runs the desktop program's start in a fresh working dir (needs a display, e.g. Xvfb). */
public class GarviVikTest
{
	static File s_workingDir;

	@BeforeClass
	public static void start() throws Exception
	{
		s_workingDir = Files.createTempDirectory("garvivik").toFile();
		System.setProperty("kafkaRCP.baseDir", s_workingDir.getPath());
		GarviVik.main(new String[0]);
	}

	@Test
	public void startPreparesWorkingDirAndShowsMainFrame() throws Exception
	{
		assertTrue(new File(s_workingDir, "config/views.list").exists());
		assertTrue(new File(s_workingDir, "config/logging.properties").exists());
		assertTrue(new File("weavedClasses/org/apache/lucene/search/Query.class").exists());
		JFrame mainFrame = KafkaRCP.getMainFrame();
		assertTrue(mainFrame.isVisible());
		assertTrue(mainFrame.getJMenuBar().getMenu(0).getItemCount() > 0);
	}

	@Test
	public void listedViewOpensInAnInternalFrameOfTheMainFrame() throws Exception
	{
		JInternalFrame frame = KafkaRCP.showView("./plugins/views/Documents/simpleIndexEntryView", null);
		assertEquals("org.garvivik.documents.GarviVikSimpleIndexEntryView", frame.getContentPane().getClass().getName());
		assertTrue(KafkaRCP.getPerspectivePluginFrames(KafkaRCP.getViewPerspectiveIndex(frame.getContentPane())).contains(frame));
	}
}
