/*
 * Starts the desktop program once, in a temporary working directory whose config points the
 * indexer at a temporary folder. That folder holds a text file, an HTML file and a 400×300 PNG,
 * and cyclic indexing is set to start after 0 minutes. A listener records every platform message
 * ID in s_messages. start blocks until "Postprocessing runnable finished" arrives or about 120 s
 * pass. The tests then check message order, hits in the default index through the service plugin,
 * the thumbnail from post-processing, and post-processing after a stop request, all on the shared
 * program and message list.
 */
package org.garvivik.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.garvivik.GarviVik;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.webservice.GarviVikServer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kafkaRCP.ui.KafkaRCP;

/** The desktop program's start with a folder of files as indexer source and the cyclic indexing's wait set to 0. */
public class IndexPluginsTest
{
	static File s_sources;

	/**
	 * A copy-on-write list lets the listener append from whichever thread fires messages while the
	 * test thread searches and counts.
	 */
	static final List<String> s_messages = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void start() throws Exception
	{
		File workingDir = Files.createTempDirectory("garvivik").toFile();
		s_sources = Files.createTempDirectory("sources").toFile();
		Files.writeString(new File(s_sources, "note.txt").toPath(), "A zebra note.");
		Files.writeString(new File(s_sources, "page.html").toPath(), "<html><body>Zebra page</body></html>");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(s_sources, "pic.png"));
		new File(workingDir, "config").mkdirs();
		Files.writeString(new File(workingDir, "config/indexer.conf").toPath(), "minutes2StartCyclicIndexing = 0\n");
		Files.writeString(new File(workingDir, "config/indexerSources.conf").toPath(), "directory = " + s_sources + "\n");
		// Defines the index set defaultIndexSet with remote access, and the service search below
		// addresses it by that name.
		Files.writeString(new File(workingDir, "config/garvivikService.conf").toPath(),
				"port = -1\nindexSet = defaultIndexSet {\ndefaultIndexUriOrPath = luceneIndex\nenableRemoteAccess = true\n}\n");
		// Set before main so the platform reads this working directory's config.
		System.setProperty("kafkaRCP.baseDir", workingDir.getPath());
		// Registered before main so no message fired during start is missed.
		KafkaRCP.addGlobalPlatformMessageListener((strMessageID, hsMetadata) -> s_messages.add(strMessageID));
		GarviVik.main(new String[0]);
		// 1200 polls at 100 ms allow at most 120 s.
		for (int i = 0; i < 1200 && !s_messages.contains("Postprocessing runnable finished"); i++)
			Thread.sleep(100);
	}

	@Test
	public void cyclicIndexingFiresItsMessagesAndFillsTheDefaultIndex() throws Exception
	{
		int iStarting = s_messages.indexOf("Cyclic indexing starting");
		// indexOf gives -1 when a message is absent. The check therefore fails if starting is
		// missing or if finished is missing or came first.
		assertTrue(iStarting >= 0 && iStarting < s_messages.indexOf("Cyclic indexing finished"));
		GarviVikServer service = (GarviVikServer) KafkaRCP.getRunnablePlugins().get(GarviVikServer.class.getName());
		// Two hits: note.txt and page.html contain "zebra", and the PNG has no such text.
		assertEquals(2, service.search("zebra", null, null, 0f, null, "defaultIndexSet").getNumberOfHits().intValue());
	}

	@Test
	public void postProcessingWritesAThumbnailForTheImage() throws Exception
	{
		String strIndexPath = LuceneIndexSet.getServiceDefaultIndexSet().getDefaultIndexPath();
		// The thumbnail path comes from the file URI and the index path. ImageIO.read fails on a
		// missing file and returns null for an undecodable one, so this asserts a readable image
		// exists.
		assertNotNull(ImageIO.read(GarviVikDocument.getThumbNailFile(new File(s_sources, "pic.png").toURI().toString(), strIndexPath)));
		assertFalse(GarviVikDocument.getThumbNailFile(new File(s_sources, "note.txt").toURI().toString(), strIndexPath).exists());
	}

	@Test
	public void aStoppedPassLeavesTheNextNotificationItsPass() throws Exception
	{
		PostProcessingRunnable postProcessing = (PostProcessingRunnable) KafkaRCP.getRunnablePlugins().get(PostProcessingRunnable.class.getName());
		// Counts taken before the notifications, so the checks below measure only the new
		// messages.
		int iFinished = Collections.frequency(s_messages, "Postprocessing runnable finished");
		int iStarting = Collections.frequency(s_messages, "Postprocessing runnable starting");
		// Asks post-processing to stop its next pass. The first notification is then followed by a
		// wait of up to 5 s for a new finished message.
		postProcessing.stopNext();
		Thread.sleep(500);
		KafkaRCP.fireGlobalPlatformMessage("GarviVik indexing finished", new Hashtable<Object, Object>());
		for (int i = 0; i < 50 && Collections.frequency(s_messages, "Postprocessing runnable finished") == iFinished; i++)
			Thread.sleep(100);
		Thread.sleep(500);
		KafkaRCP.fireGlobalPlatformMessage("GarviVik indexing finished", new Hashtable<Object, Object>());
		for (int i = 0; i < 200 && Collections.frequency(s_messages, "Postprocessing runnable starting") == iStarting; i++)
			Thread.sleep(100);
		// Across both notifications the starting count must rise by exactly one.
		assertEquals(iStarting + 1, Collections.frequency(s_messages, "Postprocessing runnable starting"));
	}
}
