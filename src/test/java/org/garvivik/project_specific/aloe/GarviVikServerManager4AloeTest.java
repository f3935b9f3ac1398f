/*
 * Starts the ALOE server manager in this JVM on a free port and drives it two ways: through the
 * GarviVik service client and through a Delight proxy of AloeEventObserver. It inserts a document
 * keyed by leechId with resource id r1, sends an add-metadata event for that resource, and checks
 * that the tags are stored and searchable. It then adds a second index set, sends a new-file event
 * aimed at both sets, and polls each set until the file's text is found.
 */
package org.garvivik.project_specific.aloe;

import static org.junit.Assert.assertEquals;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfigFinder;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garvivik.webservice.GarviVikService;
import org.garvivik.webservice.GarviVikServiceUtils;
import org.junit.Test;

/** The service started by GarviVikServerManager4Aloe (in this test's own JVM) takes ALOE's events through its observer handler and searches. */
public class GarviVikServerManager4AloeTest
{
	@Test
	public void addedMetadataEventExtendsTheResourcesDocumentThatASearchFinds() throws Exception
	{
		System.setProperty("kafkaRCP.baseDir", Files.createTempDirectory("garvivikAloe").toString());
		int iPort;
		// Binding port 0 gets a free port from the OS. The socket closes when the try block ends,
		// so the server can take the port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			iPort = socket.getLocalPort();
		}
		GarviVikServerManager4Aloe.main(new String[] { "-startAsServer", String.valueOf(iPort) });
		String strUri = "http://127.0.0.1:" + iPort;
		GarviVikService service = GarviVikServiceUtils.getGarviVikService(new URI(strUri));
		service.insertDocument(Map.of("leechId", List.of("aloe:1"), "aloe_resourceId", List.of("r1")), "defaultIndexSet");

		AloeEventObserver observer = new Delight(DelightConfigFinder.getDefaultConfig()).connectingTo(strUri).usingApi("service",
				AloeEventObserver.class);
		// The JSON names resource r1, so the tags should land on the aloe:1 document. List.copyOf
		// keeps the collection's order, so red must come before green.
		observer.notifyAloeEvent(AloeEventObserver.EVENT_TYPE_ADD_METADATA_TO_RESOURCE, "{\"aloe_resourceId\": \"r1\", \"tag\": [\"red\", \"green\"]}",
				null, null);
		Map<String, Collection<String>> doc = service.getDocument("aloe:1", "defaultIndexSet");
		assertEquals(List.of("red", "green"), List.copyOf(doc.get("tag")));
		assertEquals(1, service.search("tag:green", null, null, 0f, null, "defaultIndexSet").getNumberOfHits().intValue());

		// a new file for two index sets is indexed with its content in both
		service.addIndexSet("second", Files.createTempDirectory("secondIndex").toString(), List.of(), false);
		observer.notifyAloeEvent(AloeEventObserver.EVENT_TYPE_NEW_FILE_RESOURCE, "{\"aloe_fileName\": \"zebra.txt\"}",
				new ByteArrayInputStream("A zebra note.".getBytes()), Set.of("defaultIndexSet", "second"));
		for (String strIndexSet : List.of("defaultIndexSet", "second"))
		{
			// Polls each index set for up to 10 s before asserting a single hit.
			for (int i = 0; i < 100 && service.search("zebra", null, null, 0f, null, strIndexSet).getNumberOfHits() == 0; i++)
				Thread.sleep(100);
			assertEquals(strIndexSet, 1, service.search("zebra", null, null, 0f, null, strIndexSet).getNumberOfHits().intValue());
		}
	}
}
