package org.garvivik.project_specific.theseus_medico;

import static org.junit.Assert.assertEquals;

import de.dfki.util.xmlrpc.XmlRpc;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;

import org.garvivik.GarviVik;
import org.garvivik.webservice.GarviVikServer;
import org.junit.Test;
import org.kafkaRCP.ui.KafkaRCP;

/** The remote control plugin of the started program drives its pull search. */
public class RemoteControlPluginTest
{
	@Test
	public void remoteSearchTermsAreSearchedInThePullSearch() throws Exception
	{
		File dir = Files.createTempDirectory("remoteControl").toFile();
		System.setProperty("kafkaRCP.baseDir", dir.getPath());
		new File(dir, "config").mkdirs();
		Files.writeString(new File(dir, "config/runnablePlugins.list").toPath(),
				GarviVikServer.class.getName() + "\n" + RemoteControl.class.getName() + "\n");
		int iPort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			iPort = socket.getLocalPort();
		}
		Files.writeString(new File(dir, "config/garvivikService.conf").toPath(), "port = " + iPort
				+ "\nonlyLocalhostVisible = true\nindexSet = defaultIndexSet {\n\tdefaultIndexUriOrPath = luceneIndex\n\tenableRemoteAccess = false\n}\n");
		File docs = new File(dir, "docs");
		docs.mkdirs();
		Files.writeString(new File(docs, "fox.txt").toPath(), "The quick brown fox.");
		Files.writeString(new File(docs, "foxes.txt").toPath(), "Foxes and a fox den.");
		Files.writeString(new File(docs, "fruit.txt").toPath(), "Apples and oranges.");
		GarviVik.main(new String[0]);
		while (!KafkaRCP.getRunnablePlugins().containsKey(GarviVikServer.class.getName()))
			Thread.sleep(100);
		((GarviVikServer) KafkaRCP.getRunnablePlugins().get(GarviVikServer.class.getName())).index(docs.getPath(), 1, new HashMap<>(),
				"defaultIndexSet");

		RemoteControlInterface remoteControl = XmlRpc.createClient(RemoteControlInterface.class, "garvivikRemoteControl", "127.0.0.1", iPort);
		remoteControl.setSearchTerms("fox");
		remoteControl.search();
		assertEquals(2, remoteControl.getCurrentResultCount());
	}
}
