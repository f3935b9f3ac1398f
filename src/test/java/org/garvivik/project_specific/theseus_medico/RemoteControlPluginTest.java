/*
 * Starts the program with the web service and the remote control plugin in a fresh working dir,
 * and indexes four small documents. It then searches them over XML-RPC through the remote control
 * interface, first by term and then narrowed by a value of the Type menu.
 */
package org.garvivik.project_specific.theseus_medico;

import static org.junit.Assert.assertEquals;

import de.dfki.util.xmlrpc.XmlRpc;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.garvivik.TestProgram;
import org.garvivik.webservice.GarviVikServer;
import org.junit.Test;

/** The remote control plugin of the started program drives its pull search. */
public class RemoteControlPluginTest
{
	@Test
	public void remoteSearchTermsAndMenuValuesAreSearchedInThePullSearch() throws Exception
	{
		File dir = TestProgram.workingDir("remoteControl", GarviVikServer.class.getName(), RemoteControl.class.getName());
		File docs = new File(dir, "docs");
		docs.mkdirs();
		Files.writeString(new File(docs, "fox.txt").toPath(), "The quick brown fox.");
		Files.writeString(new File(docs, "foxes.txt").toPath(), "Foxes and a fox den.");
		Files.writeString(new File(docs, "fruit.txt").toPath(), "Apples and oranges.");
		Files.writeString(new File(docs, "den.html").toPath(), "<html><body>A fox in its den.</body></html>");
		TestProgram.startAndIndex(docs);

		// The client talks to the garvivikRemoteControl handler at the port where TestProgram's
		// service listens.
		RemoteControlInterface remoteControl = XmlRpc.createClient(RemoteControlInterface.class, "garvivikRemoteControl", "127.0.0.1", TestProgram.s_iServicePort);
		remoteControl.setSearchTerms("fox");
		remoteControl.search();
		// fox.txt, foxes.txt and den.html hit "fox", while fruit.txt does not.
		assertEquals(3, remoteControl.getCurrentResultCount());
		remoteControl.selectMenuValues("Type", Set.of("text/plain"), true);
		// Selecting text/plain in the Type menu drops den.html, leaving the two .txt files.
		assertEquals(2, remoteControl.getCurrentResultCount());
	}
}
