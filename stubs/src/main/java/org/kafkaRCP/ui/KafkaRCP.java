// Stand-in for the org.kafkaRCP platform (not served): keeps the main frame with its perspectives (the
// tabs of a JTabbedPane, each a JDesktopPane), opens the views of the view list in internal frames,
// runs the runnable plugins of the runnable-plugin list, passes global platform messages on, and
// saves the state of open persistent views at exit to restore them at the next start.
package org.kafkaRCP.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.core.RCPGlobalMessageListener;
import org.kafkaRCP.core.RCPPersistentPlugin;

public class KafkaRCP
{
	/** Lines "view path=class name" of the views the platform can open. */
	public static final String VIEW_LIST = "config/views.list";
	/** Lines "class name" of the runnable plugins started with the platform. */
	public static final String RUNNABLE_PLUGIN_LIST = "config/runnablePlugins.list";
	/** Lines "view path\tpersistence ID" of the persistent views open at the last exit. */
	public static final String OPEN_VIEWS_FILE = "config/openViews.list";

	private static final Logger log = Logger.getLogger(KafkaRCP.class.getName());

	private static KafkaRCP s_instance;
	private static int s_iObjectCount = 0;
	private static final Map<String, Object> s_runnablePlugins = Collections.synchronizedMap(new LinkedHashMap<>());
	private static final List<RCPGlobalMessageListener> s_listeners = new CopyOnWriteArrayList<>();

	private final JFrame m_mainFrame;
	private final JTabbedPane m_perspectives = new JTabbedPane();
	private final Map<String, String> m_viewPath2ClassName = new LinkedHashMap<>();

	public KafkaRCP(String strTitle) throws IOException
	{
		for (String strLine : readLines(VIEW_LIST))
		{
			int iEq = strLine.indexOf('=');
			if (iEq > 0) m_viewPath2ClassName.put(normalize(strLine.substring(0, iEq).trim()), strLine.substring(iEq + 1).trim());
		}
		m_mainFrame = new JFrame(strTitle);
		m_perspectives.addTab("Default", new JDesktopPane());
		m_mainFrame.getContentPane().add(m_perspectives);

		JMenu viewMenu = new JMenu("Views");
		for (String strViewPath : m_viewPath2ClassName.keySet())
		{
			JMenuItem item = new JMenuItem(strViewPath.replaceFirst("^plugins/views/", ""));
			item.addActionListener(e -> showView(strViewPath, null));
			viewMenu.add(item);
		}
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(viewMenu);
		m_mainFrame.setJMenuBar(menuBar);
		m_mainFrame.setSize(1200, 800);
		m_mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		m_mainFrame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				savePersistentState();
				System.exit(0);
			}
		});
		s_instance = this;
		s_iObjectCount++;
	}

	/** Shows the main frame and reopens the persistent views of the last exit in it. */
	public void show()
	{
		// shown first, so that the reopened views are laid out when they load their state
		m_mainFrame.setVisible(true);
		for (String strLine : readLines(OPEN_VIEWS_FILE))
		{
			String[] parts = strLine.split("\t", 2);
			try
			{
				Container view = showView(parts[0], null).getContentPane();
				if (parts.length > 1 && view instanceof RCPPersistentPlugin) ((RCPPersistentPlugin) view).loadPersistentData(parts[1]);
			}
			catch (Exception e)
			{
				log.log(Level.WARNING, "Could not restore view " + parts[0], e);
			}
		}
		fireGlobalPlatformMessage("Platform: persistent state load finished", new Hashtable<>());
	}

	/** Instantiates and starts each plugin of the runnable-plugin list, in its own thread. */
	public static void startRunnablePlugins()
	{
		for (String strClassName : readLines(RUNNABLE_PLUGIN_LIST))
		{
			try
			{
				log.info("Starting runnable plugin " + strClassName);
				Object plugin = Class.forName(strClassName).getDeclaredConstructor().newInstance();
				s_runnablePlugins.put(strClassName, plugin);
				if (plugin instanceof RCPGlobalMessageListener) addGlobalPlatformMessageListener((RCPGlobalMessageListener) plugin);
				if (plugin instanceof Runnable) new Thread((Runnable) plugin, strClassName).start();
			}
			catch (Exception e)
			{
				log.log(Level.SEVERE, "Could not start runnable plugin " + strClassName, e);
			}
		}
	}

	/** Saves the state of each open persistent view of the view list. */
	public static void savePersistentState()
	{
		if (s_instance == null) return;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s_instance.m_perspectives.getTabCount(); i++)
			for (JInternalFrame frame : getPerspectivePluginFrames(i))
			{
				if (!(frame instanceof RCPInternalFrame) || ((RCPInternalFrame) frame).m_strViewPath == null) continue;
				String strID = "";
				try
				{
					if (frame.getContentPane() instanceof RCPPersistentPlugin)
						strID = ((RCPPersistentPlugin) frame.getContentPane()).savePersistentData();
				}
				catch (Exception e)
				{
					log.log(Level.WARNING, "Could not save view " + frame.getTitle(), e);
				}
				sb.append(((RCPInternalFrame) frame).m_strViewPath).append('\t').append(strID).append('\n');
			}
		try
		{
			Files.write(new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath(OPEN_VIEWS_FILE)).toPath(),
					sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			log.log(Level.WARNING, "Could not save the open views", e);
		}
	}

	public static JFrame getMainFrame()
	{
		return s_instance == null ? null : s_instance.m_mainFrame;
	}

	public static int getKafkaRCPObjectCount()
	{
		return s_iObjectCount;
	}

	/** The running runnable plugins, keyed by class name. */
	public static Map<String, Object> getRunnablePlugins()
	{
		return s_runnablePlugins;
	}

	/**
	 * Opens the view of the view list at strViewPath (a leading "./" is ignored) in a new internal
	 * frame of the given perspective (null: the selected one); the frame's content pane is the view.
	 */
	public static JInternalFrame showView(String strViewPath, Integer iPerspectiveIndex)
	{
		String strClassName = s_instance.m_viewPath2ClassName.get(normalize(strViewPath));
		if (strClassName == null) throw new IllegalArgumentException("No view at " + strViewPath);
		try
		{
			Container view = (Container) Class.forName(strClassName).getDeclaredConstructor().newInstance();
			RCPInternalFrame frame = showView(new File(normalize(strViewPath)).getName(), view, iPerspectiveIndex);
			frame.m_strViewPath = normalize(strViewPath);
			return frame;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Could not open view " + strViewPath, e);
		}
	}

	/** Shows the given panel as a view in a new internal frame of the given perspective (null: the selected one). */
	public static RCPInternalFrame showView(String strTitle, Container view, Integer iPerspectiveIndex)
	{
		JTabbedPane perspectives = s_instance.m_perspectives;
		JDesktopPane desktop = (JDesktopPane) (iPerspectiveIndex == null ? perspectives.getSelectedComponent()
				: perspectives.getComponentAt(iPerspectiveIndex));
		RCPInternalFrame frame = new RCPInternalFrame(strTitle);
		frame.setContentPane(view);
		frame.pack();
		int iOffset = 20 * (desktop.getAllFrames().length % 10);
		frame.setBounds(iOffset, iOffset, Math.max(600, frame.getWidth()), Math.max(400, frame.getHeight()));
		desktop.add(frame);
		frame.setVisible(true);
		if (view instanceof RCPGlobalMessageListener) addGlobalPlatformMessageListener((RCPGlobalMessageListener) view);
		Hashtable<Object, Object> hsMetadata = new Hashtable<>();
		hsMetadata.put("panel", view);
		hsMetadata.put("frame", frame);
		fireGlobalPlatformMessage("Platform: internalPluginFrame opened", hsMetadata);
		return frame;
	}

	public static void addGlobalPlatformMessageListener(RCPGlobalMessageListener listener)
	{
		if (!s_listeners.contains(listener)) s_listeners.add(listener);
	}

	public static void fireGlobalPlatformMessage(String strMessageID, Hashtable<Object, Object> hsMessageMetadata)
	{
		log.fine("Global platform message: " + strMessageID);
		for (RCPGlobalMessageListener listener : s_listeners)
			try
			{
				listener.getGlobalPlatformMessage(strMessageID, hsMessageMetadata);
			}
			catch (RuntimeException e)
			{
				log.log(Level.WARNING, "Listener failed on message " + strMessageID, e);
			}
	}

	/** The index of the perspective that holds the component, -1 if none does. */
	public static int getViewPerspectiveIndex(Component component)
	{
		if (s_instance == null) return -1;
		JDesktopPane desktop = (JDesktopPane) SwingUtilities.getAncestorOfClass(JDesktopPane.class, component);
		return desktop == null ? -1 : s_instance.m_perspectives.indexOfComponent(desktop);
	}

	public static List<JInternalFrame> getPerspectivePluginFrames(int iPerspectiveIndex)
	{
		List<JInternalFrame> frames = new ArrayList<>();
		if (s_instance == null || iPerspectiveIndex < 0) return frames;
		Collections.addAll(frames, ((JDesktopPane) s_instance.m_perspectives.getComponentAt(iPerspectiveIndex)).getAllFrames());
		return frames;
	}

	/** Creates each missing config file of the dir from the "*.reference" file beside it. */
	public static void copyReferenceConfigFiles(File configDir) throws IOException
	{
		File[] files = configDir.listFiles((dir, name) -> name.endsWith(".reference"));
		if (files == null) return;
		for (File reference : files)
		{
			File target = new File(configDir, reference.getName().substring(0, reference.getName().length() - ".reference".length()));
			if (!target.exists()) Files.copy(reference.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		}
	}

	private static String normalize(String strViewPath)
	{
		return strViewPath.startsWith("./") ? strViewPath.substring(2) : strViewPath;
	}

	private static List<String> readLines(String strRelativePath)
	{
		List<String> lines = new ArrayList<>();
		File file = new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath(strRelativePath));
		if (!file.exists()) return lines;
		try
		{
			for (String strLine : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				if (!strLine.trim().isEmpty() && !strLine.trim().startsWith("#")) lines.add(strLine.trim());
		}
		catch (IOException e)
		{
			log.log(Level.WARNING, "Could not read " + file, e);
		}
		return lines;
	}
}
