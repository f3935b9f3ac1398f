/*
 * Puts an icon in the desktop system tray that opens a small borderless popup with a search field
 * and a GO button, and sends the typed text to a searching view in the main application frame.
 * Calling run() installs the icon. Each tray click opens the popup or closes it, depending on
 * whether m_frame2Type is null. GO, or Enter through the default button, runs the search via
 * startGarviVikSearch and then closes the popup. The panel and field are built once and reused by
 * every popup, so the last query is kept and is fully selected when the popup gets focus.
 */
package org.garvivik.search;

import de.dfki.inquisitor.exceptions.ExceptionUtils;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.garvivik.index.LuceneIndexSet;
import org.garvivik.search.pull.ConfigurableSearchingView;
import org.garvivik.search.pull.attrepresentation.AutoCompleteKeyListener;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.ui.KafkaRCP;

public class GarviVikSystemTray
	implements Runnable, ActionListener
{
	protected JPanel    m_contentPane   = new JPanel();
	protected JTextField m_field2Type   = new JTextField();
	/**
	 * Null while no popup is shown. The tray click toggle and closeFrame both depend on this.
	 */
	protected JFrame    m_frame2Type;
	protected JButton   m_goButton      = new JButton("GO");
	
	
	public GarviVikSystemTray()
	{
		// actionPerformed matches this command string. The same button also fires on Enter,
		// because createAndShowNewFrame makes it the root pane's default button.
		m_goButton.setActionCommand("GO");
		m_goButton.addActionListener(this);
		m_goButton.setMargin(new Insets(0,0,0,0));
		
		
        // Index attributes whose terms the auto-completion listener offers while the user types.
        List<String> lAtts4CompletionTerms = Arrays.asList(new String[] {"body", "source", "title", "creator"});
        // the index set is resolved lazily on each key stroke
        m_field2Type.addKeyListener(new MyAutoCompleteKeyListener(null, lAtts4CompletionTerms, m_field2Type, false ));
		
		
        // fill the frame with content:
		double[] columns = {177, -2};
		// In TableLayout, -2 means preferred size. So the field column is a fixed 177 pixels, and
		// the button column and the single row take their preferred sizes.
		double[] rows =	{-2};
		TableLayout panelLayout = new TableLayout(columns, rows);
		m_contentPane.setLayout(panelLayout);
		// Cell "0, 0, f, f" puts the field in column 0, row 0, filling the cell both ways. The
		// button sits centered in column 1.
		m_contentPane.add(m_field2Type, "0, 0, f, f");
		m_contentPane.add(m_goButton, "1, 0, c, c");
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String strCommand = e.getActionCommand();
		if (strCommand.equals("GO"))
		{
			startGarviVikSearch();
			// The popup is closed only after the search has been handed to the main frame, so the
			// field text is still available while it is read.
			closeFrame();
		}
	}
	
	
	void closeFrame()
	{
		// With no popup open this returns at once, so a second call is a no-op.
		if (m_frame2Type == null) return;
		
		m_frame2Type.setVisible(false);
		m_frame2Type.dispose();
		// Clearing the reference lets the next tray click build a fresh frame.
		m_frame2Type = null;
	}
	
	void createAndShowNewFrame(int iMouseEventX, int iMouseEventY)
	{
		// Create and set up the window.
		m_frame2Type = new JFrame();
		m_frame2Type.setContentPane(m_contentPane);
		m_frame2Type.getRootPane().setDefaultButton(m_goButton);
		m_frame2Type.setUndecorated(true);
		m_frame2Type.addWindowFocusListener(new MyWindowAdapter());
		// Display the window.
		m_frame2Type.pack();
		
        m_field2Type.requestFocusInWindow();
		
		// Places the popup to the left of and above the click point. For example, a click at
		// (1000, 800) with a 220x30 frame gives (780, 740): one width left and two heights up.
		m_frame2Type.setLocation(iMouseEventX-m_frame2Type.getWidth(), iMouseEventY-m_frame2Type.getHeight()*2);
		
		m_frame2Type.requestFocus();
		
		m_frame2Type.setVisible(true);
		
		// Clears the global focus owner and then asks for focus again after the frame is visible.
		// Gaining focus runs MyWindowAdapter, which selects the field text.
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        focusManager.clearGlobalFocusOwner();
		
        m_frame2Type.requestFocus();
	}

	@Override
	public void run()
	{
		try
		{
			// On platforms without tray support this only logs, and no popup can ever be opened.
			if (SystemTray .isSupported() )
			{
				SystemTray tray = SystemTray.getSystemTray();
				Image image = Toolkit.getDefaultToolkit().getImage(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./resource/garviVikIconQuad_transp.png"));
				TrayIcon trayIcon = new TrayIcon(image, "GarviVik - click to search");
				trayIcon.setImageAutoSize(true);
				trayIcon.addMouseListener(new MyMouseAdapter());
				// Any Throwable from loading the image or adding the icon goes to the catch below.
				// The catch logs a warning, plus the full stack trace at fine level.
				tray.add(trayIcon);

				Logger.getLogger(getClass().getPackage().getName()).info("SystemTray plugin ready");
			}
			else
				Logger.getLogger(getClass().getPackage().getName()).info("SystemTray capabilities seems to be unsupported");
			Thread.sleep(0L);
		}
		catch (Throwable th)
		{
			Logger.getLogger(getClass().getName()).warning("Error during SystemTray initialisation. Maybe you don't use Java 6 or higher?" +
							                               "\nSet log level to 'fine' to recieve the origin error message");
			Logger.getLogger(getClass().getName()).fine(ExceptionUtils.createStackTraceString(th));
		}
	}

	
	
	
	
	// MyMouseAdapter .........................................................
	class MyMouseAdapter extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			super.mouseClicked(e);
			// One click opens the popup, and the next click closes it.
			if (m_frame2Type == null)
				createAndShowNewFrame(e.getX(), e.getY());
			else
				closeFrame();
		}
	}

	// MyWindowAdapter ......................................................
	class MyWindowAdapter extends WindowAdapter
	{
		@Override
		public void windowGainedFocus(WindowEvent e)
		{
			m_field2Type.requestFocusInWindow();
			// Selecting the whole previous query means new typing replaces it, while Enter repeats
			// it.
			m_field2Type.setSelectionStart(0);
			m_field2Type.setSelectionEnd(m_field2Type.getText().length());
		}
		
		@Override
		public void windowLostFocus(WindowEvent e)
		{
			super.windowLostFocus(e);
			// Clicking anywhere outside the popup closes it.
			closeFrame();
		}
	}

	// MyAutoCompleteKeyListener ............................................
	class MyAutoCompleteKeyListener extends AutoCompleteKeyListener
	{	
		/**
		 * Built with a null index set; keyTyped supplies the current one before completion runs.
		 */
		MyAutoCompleteKeyListener(LuceneIndexSet luceneIndexSet,
                List<String> indexAttNames4TermCompletion,
                JTextComponent textComponent4Listening, boolean alignToTag)
						{
							super(luceneIndexSet, indexAttNames4TermCompletion,
				              textComponent4Listening, alignToTag);
						}
		
		@Override
		public void keyTyped(KeyEvent e)
		{
			LuceneIndexSet luceneIndexSet;
			// The default index set is looked up on every keystroke. If the lookup fails, the
			// keystroke is not passed to completion, and only a severe log entry records it.
			try { luceneIndexSet = LuceneIndexSet.getServiceDefaultIndexSet(); }
			catch (Exception e1)
			{
				Logger.getLogger(getClass().getPackage().getName()).severe("luceneIndexSet not found. Can not search over Systray");
				return;
			}
			setluceneIndexSet(luceneIndexSet);	
			super.keyTyped(e);
		}
	}
	
	// -------------------------------------------------------------------------------------
	/**
	 * This starts as well the 'FacetedSearch' view as also the main frame.
	 */
	protected void startGarviVikSearch()
	{
		// With no application object count the main frame is not used, so the search is silently
		// skipped.
		if (KafkaRCP.getKafkaRCPObjectCount() == 0) return;
		
		KafkaRCP.getMainFrame().setVisible(true);
		
		Container lContentPane = KafkaRCP.getMainFrame().getContentPane();
		// Only JTabbedPane children are examined. The selected tab's component is taken as a
		// JDesktopPane holding the internal frames.
		for (Component lComponent : lContentPane.getComponents())
		{
			if (lComponent instanceof JTabbedPane)
			{
				JTabbedPane lTabbedPane = (JTabbedPane) lComponent;
				JDesktopPane lJDesktopPane 	= (JDesktopPane) lTabbedPane.getSelectedComponent();
				for (JInternalFrame lJInternalFrame : lJDesktopPane.getAllFrames())
				{
					// The first internal frame whose content pane is a ConfigurableSearchingView
					// is reused. It is reset, given the typed text, searched, and its UI state
					// rebuilt from the last query, and then the method returns.
					if (!(lJInternalFrame.getContentPane() instanceof org.garvivik.search.pull.ConfigurableSearchingView)) continue; // GarviVik specific!
					{
						ConfigurableSearchingView lConfigurableSearchingView = (ConfigurableSearchingView) lJInternalFrame.getContentPane();
						lConfigurableSearchingView.reset();
						lConfigurableSearchingView.m_userQueryTermsPanel.m_userQueryTextField.setText(m_field2Type.getText());
						try
						{
							lConfigurableSearchingView.search();
							Logger.getLogger(getClass().getName()).fine("   refresh SearchingView");
							// Syncs the view's controls with the query that was just run, then
							// refreshes the look of its sections panel.
							lConfigurableSearchingView.setStateOutOfQuery(lConfigurableSearchingView.getLastSearchQuery());
							SwingUtilities.updateComponentTreeUI(lConfigurableSearchingView.m_sectionsContainerPanel);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						return; // because I found the <lJInternalFrame>
					}
				}
				// no searching view found, open a new faceted search view
				try
				{
					// If the selected tab has no searching view, the faceted search view is opened
					// and filled in the same way. Its view object is taken as component 0 of the
					// frame's layered pane.
					JInternalFrame lJInternalFrame = KafkaRCP.showView("plugins/views/Search/Faceted search", null);
						ConfigurableSearchingView lConfigurableSearchingView = (ConfigurableSearchingView) lJInternalFrame.getLayeredPane().getComponent(0);
						lConfigurableSearchingView.m_userQueryTermsPanel.m_userQueryTextField.setText(m_field2Type.getText());
						lConfigurableSearchingView.search();
						Logger.getLogger(getClass().getName()).fine("   refresh SearchingView");
						lConfigurableSearchingView.setStateOutOfQuery(lConfigurableSearchingView.getLastSearchQuery());
						SwingUtilities.updateComponentTreeUI(lConfigurableSearchingView.m_sectionsContainerPanel);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}		
	}

}
