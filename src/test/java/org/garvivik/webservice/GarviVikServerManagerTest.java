/*
 * Starts the server manager on a background thread in ask-for-shutdown mode and finds it through
 * multicast DNS bound to loopback. The test checks that the service answers, then writes a newline
 * into the replaced System.in. Once the manager thread ends, or after 30 seconds, any call to the
 * service must fail with a RuntimeException.
 */
package org.garvivik.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/**
 * The service started to ask for its shutdown: visible in the network, it is found by getGarviVikServices() (multicast
 * DNS on this machine's loopback only), and <enter> shuts it down.
 */
public class GarviVikServerManagerTest
{
	@Test
	public void serviceIsFoundInTheNetworkAndShutDownOnEnter() throws Exception
	{
		File workingDir = Files.createTempDirectory("garvivikDiscovery").toFile();
		System.setProperty("kafkaRCP.baseDir", workingDir.getPath());
		System.setProperty("delight.mdns.address", "127.0.0.1");
		new File(workingDir, "config").mkdirs();
		// The config names the default index set and makes the service visible beyond localhost,
		// which lets discovery list it.
		Files.writeString(new File(workingDir, "config/garvivikService.conf").toPath(),
				"port = -1\nonlyLocalhostVisible = false\nindexSet = defaultIndexSet {\n\tdefaultIndexUriOrPath = luceneIndex\n\tenableRemoteAccess = false\n}\n");
		PipedOutputStream keyboard = new PipedOutputStream();
		// Replaces System.in with a pipe, so the test can type the enter the manager waits for.
		System.setIn(new PipedInputStream(keyboard));
		Thread manager = new Thread(() -> {
			try
			{
				GarviVikServerManager.main(new String[] { "-startAsServerAsk4Shutdown", "0" });
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		manager.start();

		Map<URL, GarviVikService> services = Map.of();
		// Retries discovery up to ten times and stops at the first non-empty result.
		for (int i = 0; i < 10 && services.isEmpty(); i++)
			services = GarviVikServiceUtils.getGarviVikServices();
		assertEquals(1, services.size());
		GarviVikService service = services.values().iterator().next();
		assertEquals(7, service.simpleAliveTest(7));

		keyboard.write('\n');
		keyboard.flush();
		// Waits at most 30 seconds. The call after it must then throw, because an answer means the
		// server is still up.
		manager.join(30000);
		try
		{
			service.simpleAliveTest(7);
			fail("service still answers after <enter>");
		}
		catch (RuntimeException e)
		{
			// the server is down
		}
	}
}
