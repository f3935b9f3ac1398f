/*
 * Starts the program once for the whole class in a fresh temporary working dir, which it sets as
 * the platform's base dir. The tests then check the files prepared there, the visible main frame
 * and its menu, and the registered runnable plugins. They also answer the first-start question
 * with Yes, expecting the home folder stored as an indexer source, and open a view from its list
 * path. All tests share that one started program.
 */
package org.garvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.inquisitor.collections.MultiValueConfiguration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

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
		// The property is set before main so the platform uses the fresh dir.
		System.setProperty("kafkaRCP.baseDir", s_workingDir.getPath());
		GarviVik.main(new String[0]);
	}

	@Test
	public void startPreparesWorkingDirAndShowsMainFrame() throws Exception
	{
		assertTrue(new File(s_workingDir, "config/views.list").exists());
		assertTrue(new File(s_workingDir, "config/logging.properties").exists());
		// This path is relative, so it resolves against the process's current directory, not the
		// working dir.
		assertTrue(new File("weavedClasses/org/apache/lucene/search/Query.class").exists());
		JFrame mainFrame = KafkaRCP.getMainFrame();
		assertTrue(mainFrame.isVisible());
		assertTrue(mainFrame.getJMenuBar().getMenu(0).getItemCount() > 0);
		assertTrue(KafkaRCP.getRunnablePlugins().keySet().containsAll(Arrays.asList("org.garvivik.core.StartupRunnablePlugin",
				"org.garvivik.index.CyclicIndexerRunnable", "org.garvivik.index.PostProcessingRunnable")));
	}

	@Test
	public void firstStartAsksToAddTheHomeFolderAndStoresTheAnswer() throws Exception
	{
		AbstractButton yes = null;
		// Polls up to 300 times, 100 ms apart, for a showing dialog that holds a "Yes" button.
		for (int i = 0; i < 300 && yes == null; i++, Thread.sleep(100))
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing()) yes = findButton(window, "Yes");
		SwingUtilities.invokeAndWait(yes::doClick);
		MultiValueConfiguration sources = new MultiValueConfiguration();
		// Reloads the sources file up to 100 times, 100 ms apart, until it has a directory entry.
		for (int i = 0; i < 100 && !sources.containsKey("directory"); i++, Thread.sleep(100))
			sources.loadFromFile(new File(s_workingDir, "config/indexerSources.conf"));
		assertEquals(System.getProperty("user.home"), sources.getFirstAsString("directory"));
	}

	static AbstractButton findButton(Container container, String strText)
	{
		for (Component component : container.getComponents())
		{
			// The search is depth first, and the first match wins.
			if (component instanceof AbstractButton && strText.equals(((AbstractButton) component).getText())) return (AbstractButton) component;
			AbstractButton button = component instanceof Container ? findButton((Container) component, strText) : null;
			if (button != null) return button;
		}
		return null;
	}

	@Test
	public void listedViewOpensInAnInternalFrameOfTheMainFrame() throws Exception
	{
		JInternalFrame frame = KafkaRCP.showView("./plugins/views/Documents/simpleIndexEntryView", null);
		assertEquals("org.garvivik.documents.GarviVikSimpleIndexEntryView", frame.getContentPane().getClass().getName());
		// The frame must be among the frames of the perspective its view belongs to.
		assertTrue(KafkaRCP.getPerspectivePluginFrames(KafkaRCP.getViewPerspectiveIndex(frame.getContentPane())).contains(frame));
	}
}
