package org.garvivik.config;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.table.DefaultTableModel;

import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.core.RCPGlobalMessageListener;
import org.kafkaRCP.core.RCPPersistentPlugin;

/** Manages the loading and the saving of mapping from mimetype to native applications.
 * 
 * This file describes with which native applications the virtual links are 
 * processed, depending on their type.
 *
 */
public class NativeAppsConfigView extends JPanel implements RCPPersistentPlugin, RCPGlobalMessageListener {
	
	/**
	 * The flag is static, so only one view can be open at a time across all perspectives in the
	 * JVM.
	 */
	static boolean m_bViewAlreadyOpened = false;
	protected static DefaultTableModel m_tableModel;
	
	/** Returns the mapping from identifier patterns to native applications
	 * 
	 * @return the mapping Properties 
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static Properties getMimetype2ViewerAppMap() throws FileNotFoundException, IOException {
		return NativeAppsConfigPanel.getMimetype2ViewerAppMap();
	}

	
	public static void main(String args[]) throws IOException {

		// Light Look and Feel with no bold font
	    UIManager.put("swing.boldMetal", Boolean.FALSE);

	    final JFrame frame = new JFrame();
	    
	    final NativeAppsConfigView panel = new NativeAppsConfigView();

	    frame.setContentPane(panel);
	    // In this standalone frame no internal-frame message arrives, so closing it exits without
	    // saving.
	    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    frame.pack();
	    frame.setVisible(true);
	}
	
	
	/** Nothing to restore; the configuration is read from its conf files */
	public void loadPersistentData(String strPersistenceID) throws Exception {
	}
	
    protected static final long serialVersionUID = 2401543246966365822L;
	
	protected JInternalFrame m_myInternalFrame;
	
	protected JTabbedPane m_NativeAppsTabbedPane = new JTabbedPane();
	protected TableLayout m_PanelLayout;
	/**
	 * Field initializers run before the constructor body. These panels therefore read the conf
	 * file before init, and their IOException leaves the constructor.
	 */
	protected NativeAppsConfigPanel m_NativeAppsConfigPanel = new NativeAppsConfigPanel();
	protected NativeThunderbirdConfigPanel m_NativeThunderbirdConfigPanel = new NativeThunderbirdConfigPanel();

	/** Paths of the configuration files */
	protected static String propertiesFile4NativeApps = "./config/mimeType2ViewerApp.conf";
	protected static String propertiesFile4ThunderbirdConfig = "./config/thunderbirdConfig.conf";
	
	/** Constructs a new view */
	public NativeAppsConfigView() throws FileNotFoundException, IOException {
		super();
	    init();
	}
	
  	public void getGlobalPlatformMessage(String strMessageID, Hashtable<Object, Object> hsMessageMetadata) {
		try {
			if (strMessageID.equals("Platform: internalPluginFrame opened") && (hsMessageMetadata.get("panel").equals(this))) {
		  		// Enable the mechanism which enables only to open the table view once
				
				// initialize my internal frame
				m_myInternalFrame = (JInternalFrame)hsMessageMetadata.get("frame");

				// if the view is already open, popup message and close the new one
				if (m_bViewAlreadyOpened) {
					JOptionPane.showMessageDialog(this,
							"This view can only opened once.\nMaybe you have one opened in another perspective?",
							"Sorry", JOptionPane.WARNING_MESSAGE);
					m_myInternalFrame.setVisible(false);
					// setClosed may throw a PropertyVetoException, which is rethrown wrapped in a
					// RuntimeException.
					m_myInternalFrame.setClosed(true);
				} else
					{
					// Only the first frame gets this listener. Closing a rejected duplicate
					// therefore neither saves nor resets the flag.
					m_myInternalFrame.addInternalFrameListener(new MyInternalFrameListener());
					m_bViewAlreadyOpened = true;
					} 
				}
			}
			catch(Exception ex) { throw new RuntimeException(ex); }
	  	}
  	

	
	public String savePersistentData() throws Exception {
		persistMimeType2ViewerAppMap();
		// return persistence ID
		return "ConfigDefault";
	}

	void persistMimeType2ViewerAppMap() throws FileNotFoundException, IOException {
		// The map includes the message/rfc822 entry from the Thunderbird panel, so the conf file
		// keeps it even though the table hides it.
		Properties m_propMimetype2ViewerAppMap = getMimetype2ViewerAppMap();
		
		m_propMimetype2ViewerAppMap.store(new FileOutputStream(
						KafkaRCPConstants.addKafkaBaseDir2RelativePath(
										propertiesFile4NativeApps)), null);
		
		Properties m_propThunderbirdConfig = NativeThunderbirdConfigPanel.getThunderbirdConfig();
		m_propThunderbirdConfig.store(new FileOutputStream(
				KafkaRCPConstants.addKafkaBaseDir2RelativePath(
								propertiesFile4ThunderbirdConfig)), null);

		
	}



	
	
	
	/** Private inner class for listening to my special frame events
	 */
	class MyInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameClosing(InternalFrameEvent e){
			try {
				persistMimeType2ViewerAppMap();
				
				// allow the next opening
				m_bViewAlreadyOpened = false;
			}
			catch(Exception ex) { throw new RuntimeException(ex); }
		}
	}
	


	/** Initializes and builds the GUI */
	private void init() throws FileNotFoundException, IOException {

		m_NativeAppsTabbedPane.add("Native Applications", m_NativeAppsConfigPanel);
		m_NativeAppsTabbedPane.add("E-Mail View", m_NativeThunderbirdConfigPanel);
		this.add(m_NativeAppsTabbedPane);
		
		this.setPreferredSize(new Dimension(400, 350));
	}
}
