package org.garvivik;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.SwingUtilities;

import org.garvivik.webservice.GarviVikServer;
import org.kafkaRCP.ui.KafkaRCP;

/** The program as the tests start it (needs a display, e.g. Xvfb), and the Swing helpers of the tests. */
public class TestProgram
{
	/** The port of the service of the working dir made last. */
	public static int s_iServicePort;

	/**
	 * A new working dir, the platform's base dir from now on, whose program starts only the given runnable plugins (default:
	 * the service; post-processing would rewrite the documents under the searches) and serves on a free port of this machine.
	 */
	public static File workingDir(String strPrefix, String... straRunnablePlugins) throws Exception
	{
		File dir = Files.createTempDirectory(strPrefix).toFile();
		System.setProperty("kafkaRCP.baseDir", dir.getPath());
		new File(dir, "config").mkdirs();
		// One plugin class name per line, with a trailing newline.
		Files.writeString(new File(dir, "config/runnablePlugins.list").toPath(),
				(straRunnablePlugins.length == 0 ? GarviVikServer.class.getName() : String.join("\n", straRunnablePlugins)) + "\n");
		try (InputStream in = TestProgram.class.getResourceAsStream("/garvivikWorkingDirContent/config/garvivikService.conf.reference");
				ServerSocket socket = new ServerSocket(0))
		{
			s_iServicePort = socket.getLocalPort();
			Files.writeString(new File(dir, "config/garvivikService.conf").toPath(),
					new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("port = 55555", "port = " + s_iServicePort));
		}
		return dir;
	}

	/** Starts the program and indexes the folder through its service. */
	public static void startAndIndex(File docs) throws Exception
	{
		GarviVik.main(new String[0]);
		// Waits without a time limit until the service plugin is registered, since index can only
		// be called on it after that.
		while (!KafkaRCP.getRunnablePlugins().containsKey(GarviVikServer.class.getName()))
			Thread.sleep(100);
		((GarviVikServer) KafkaRCP.getRunnablePlugins().get(GarviVikServer.class.getName())).index(docs.getPath(), 1, new HashMap<>(),
				"defaultIndexSet");
	}

	/**
	 * Every component of the type, depth first, a parent before its children.
	 */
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
		// A checked exception cannot leave the Runnable, so it is kept here and rethrown unwrapped
		// on the calling thread.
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
