package org.garvivik.topics;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.SwingUtilities;

import org.garvivik.GarviVik;
import org.garvivik.webservice.GarviVikServer;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * A started program whose index holds nine reports with authors and dates, indexed through its service; the first three
 * are the shortest.
 */
public class AuthoredDocs
{
	/** title | dc:creator | date (also the file's modification date) */
	static final String[] DOCS = { "Neuronale Netze in der Medizin|Anna Berg, Carl Dorn|20190315",
			"Neuronale Netze für Einsteiger|Anna Berg and Eva Falk|20190620", "Neuronale Netze übersetzen Texte|Carl Dorn, Eva Falk|20200110",
			"Klimawandel lässt Gletscher schmelzen|Gero Hahn, Ina Jost|20210203", "Klimawandel und steigender Meeresspiegel|Ina Jost|20210408",
			"Klimawandel in den Alpen|Gero Hahn|20210909", "Fußball Bundesliga Spieltag|Karl Lang, Lea Mohr|20200901",
			"Fußball Bundesliga Transfers|Lea Mohr|20201012", "Fußball Bundesliga Saisonende|Karl Lang|20211101" };

	public static void start() throws Exception
	{
		File dir = Files.createTempDirectory("authoredDocs").toFile();
		System.setProperty("kafkaRCP.baseDir", dir.getPath());
		new File(dir, "config").mkdirs();
		// only the service runs: post-processing would rewrite the documents under the searches
		Files.writeString(new File(dir, "config/runnablePlugins.list").toPath(), "org.garvivik.webservice.GarviVikServer\n");
		try (InputStream in = AuthoredDocs.class.getResourceAsStream("/garvivikWorkingDirContent/config/garvivikService.conf.reference");
				ServerSocket socket = new ServerSocket(0))
		{
			Files.writeString(new File(dir, "config/garvivikService.conf").toPath(), new String(in.readAllBytes(),
					StandardCharsets.UTF_8).replace("port = 55555", "port = " + socket.getLocalPort()));
		}
		File docs = new File(dir, "docs");
		docs.mkdirs();
		for (int i = 0; i < DOCS.length; i++)
		{
			String[] doc = DOCS[i].split("\\|");
			File file = new File(docs, "doc" + i + ".html");
			Files.writeString(file.toPath(), "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><title>" + doc[0]
					+ "</title><meta name=\"dc:creator\" content=\"" + doc[1] + "\"><meta name=\"date\" content=\"" + doc[2]
					+ "\"></head><body>Ein Bericht" + (i < 3 ? "." : " aus dem Sport und dem Klima.") + "</body></html>");
			file.setLastModified(new SimpleDateFormat("yyyyMMdd").parse(doc[2]).getTime());
		}
		GarviVik.main(new String[0]);
		while (!KafkaRCP.getRunnablePlugins().containsKey(GarviVikServer.class.getName()))
			Thread.sleep(100);
		((GarviVikServer) KafkaRCP.getRunnablePlugins().get(GarviVikServer.class.getName())).index(docs.getPath(), 1, new HashMap<>(),
				"defaultIndexSet");
	}

	public static <T> List<T> find(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component compo : container.getComponents())
		{
			if (type.isInstance(compo)) found.add(type.cast(compo));
			if (compo instanceof Container) found.addAll(find((Container) compo, type));
		}
		return found;
	}

	public interface SwingWork
	{
		void run() throws Exception;
	}

	/** Runs the work on the event thread, as the user's actions run. */
	public static void onEdt(SwingWork work) throws Exception
	{
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				work.run();
			}
			catch (Exception e)
			{
				failure[0] = e;
			}
		});
		if (failure[0] != null) throw failure[0];
	}
}
