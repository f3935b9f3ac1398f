/*
 * Builds a settings panel that lets the user turn on an external mail client and enter its launch
 * path and communication port, seeded from a properties file. The widgets that hold the settings
 * live in static fields, so the static getters read the most recently constructed panel, or fall
 * back to re-reading the file when no panel has been built yet. Toggling the checkbox enables or
 * disables every other control. Clicking the bold link label opens a web page in the system
 * browser.
 */
package org.garvivik.config;

import info.clearthought.layout.TableLayout;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.kafkaRCP.core.KafkaRCPConstants;

public class NativeThunderbirdConfigPanel extends JPanel implements MouseListener, ItemListener {

	private static final long serialVersionUID = 7497323989810529557L;
	/**
	 * Shared by every instance and by the static getters; each new panel overwrites these, so only
	 * the latest panel's widgets are seen.
	 */
	static Properties m_propThunderbirdConfig;
	protected static JCheckBox m_useThunderbirdCheckBox;
	protected static JTextField m_thunderbirdPathTextField;
	protected static JTextField m_thunderbirdPortTextField;
	protected JLabel m_thunderbirdPathDescriptionLabel = new JLabel("Please specifiy your thunderbird installation here:");
	protected JLabel m_thunderbirdPathExampleLabel = new JLabel("(e.g.: \"C:\\Program Files\\Mozilla Thunderbird\\thunderbird.exe\")");
	protected JLabel m_thunderbirdExtensionDescritpionLabelTop = new JLabel("Please make sure you have the");
	protected JLabel m_thunderbirdExtensionDescritpionLabelLink = new JLabel("GarviVik-Extension");
	protected JLabel m_thunderbirdExtensionDescritpionLabelBottom = new JLabel("for Mozilla Thunderbird installed");
	protected JLabel m_thunderbirdPortDescriptionLabelTop = new JLabel("Here you can specify the port on which GarviVik");
	protected JLabel m_thunderbirdPortDescriptionLabelBottom = new JLabel("communicates with your Mozilla Thunderbird (default=10802):");

	/**
	 * Relative path; it is resolved against the application base directory before being opened.
	 */
	protected static String propertiesFile4ThunderbirdConfig = "./config/thunderbirdConfig.conf";
	protected TableLayout m_PanelLayout;

	public NativeThunderbirdConfigPanel() throws FileNotFoundException, IOException{
		init();
	}
	
	/**
	 * Returns null both when no panel has been built and when the checkbox is cleared; otherwise
	 * it joins the two fields, e.g. path "C:\tb\tb.exe" and port "10802" give
	 * "C:\tb\tb.exe:10802".
	 */
	public static String getEmailConfig() {
		String result = null;
		
		if (m_useThunderbirdCheckBox == null){
			return result;
		}
		
		if(m_useThunderbirdCheckBox.isSelected()){
			result = m_thunderbirdPathTextField.getText() + ":" + m_thunderbirdPortTextField.getText();
		}
		return result;
	}

	/**
	 * Replaces the shared Properties with a fresh copy loaded from disk; a missing file surfaces
	 * to the caller as FileNotFoundException.
	 */
	private static Properties loadThunderbirdConfig() throws FileNotFoundException, IOException {
	     m_propThunderbirdConfig = new Properties();
	        FileInputStream fis;
	        fis = new FileInputStream(
	                KafkaRCPConstants.addKafkaBaseDir2RelativePath(propertiesFile4ThunderbirdConfig));
	        m_propThunderbirdConfig.load(fis);
		return m_propThunderbirdConfig;
	}
	
	/**
	 * Without a panel the saved file is the only source; with one, the current on-screen values
	 * win, stored under the same three keys the file uses.
	 */
	public static Properties getThunderbirdConfig() throws FileNotFoundException, IOException{
		if (m_useThunderbirdCheckBox == null){
			return loadThunderbirdConfig();
		}else{
			m_propThunderbirdConfig = new Properties();
			m_propThunderbirdConfig.setProperty("useThunderbird", String.valueOf(m_useThunderbirdCheckBox.isSelected()));
			m_propThunderbirdConfig.setProperty("thunderbirdCommand", m_thunderbirdPathTextField.getText());
			m_propThunderbirdConfig.setProperty("thunderbirdPort", m_thunderbirdPortTextField.getText());
			
			return m_propThunderbirdConfig;
		}
	}

	private void init() throws FileNotFoundException, IOException{
		
		m_propThunderbirdConfig = loadThunderbirdConfig();
		// Boolean.parseBoolean yields false for a null or unrecognised value, so a missing key
		// starts with the checkbox cleared.
		boolean useThunderbird = Boolean.parseBoolean((String) m_propThunderbirdConfig.get("useThunderbird"));
	
		m_useThunderbirdCheckBox = new JCheckBox("Use Thunderbird to show Emails", useThunderbird);
		m_useThunderbirdCheckBox.addItemListener(this);
		
		// A missing key passes null, which JTextField shows as an empty field; 28 and 4 are column
		// widths, not length limits.
		m_thunderbirdPathTextField = new JTextField((String) m_propThunderbirdConfig.get("thunderbirdCommand"), 28);
		m_thunderbirdPortTextField = new JTextField((String) m_propThunderbirdConfig.get("thunderbirdPort"), 4);
		
		m_thunderbirdExtensionDescritpionLabelLink.addMouseListener(this);
		m_thunderbirdExtensionDescritpionLabelLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
		
		Font font = m_thunderbirdPathExampleLabel.getFont();
		// Shrinks the example text by two points, e.g. 12pt becomes 10pt.
		m_thunderbirdPathExampleLabel.setFont(font.deriveFont(font.getSize2D()-2f));
		Font font2 = m_thunderbirdExtensionDescritpionLabelLink.getFont();
		font2 = font2.deriveFont(Font.BOLD);
		m_thunderbirdExtensionDescritpionLabelLink.setFont(font2);
		
		// Must run after both text fields exist, because it calls setEnabled on them.
		setComponentsEnabled(useThunderbird);
		
		int border = 10;
		// Three columns (border, content, border) and fourteen rows; the two FILL rows at indexes
		// 5 and 9 take up spare height as spacers between the path, link and port groups.
		double size[][] =
		    {{border, TableLayout.PREFERRED, border},
		     // rows
			 {border, TableLayout.PREFERRED,
			 		  TableLayout.PREFERRED,
			 		  TableLayout.PREFERRED,
			 		  TableLayout.PREFERRED,
			 		  TableLayout.FILL,
			 		  TableLayout.PREFERRED,
			 		  TableLayout.PREFERRED,
			 		  TableLayout.PREFERRED,
			 		  TableLayout.FILL,
			 		  TableLayout.PREFERRED,
			 		  TableLayout.PREFERRED,
			 		  TableLayout.PREFERRED,
			 		  border}};
		
		this.m_PanelLayout = new TableLayout(size);
		m_PanelLayout.setHGap(5);
		m_PanelLayout.setVGap(5);
		this.setLayout(m_PanelLayout);
		
		// Constraint reads column, row, horizontal alignment, vertical alignment; all content sits
		// in column 1.
		this.add(m_useThunderbirdCheckBox, "1,1,l,c");
		this.add(m_thunderbirdPathDescriptionLabel, "1,2,l,c");
		this.add(m_thunderbirdPathTextField, "1,3,l,c");
		this.add(m_thunderbirdPathExampleLabel, "1,4,l,c");
		this.add(m_thunderbirdExtensionDescritpionLabelTop, "1,6,c,c");
		this.add(m_thunderbirdExtensionDescritpionLabelLink, "1,7,c,c");
		this.add(m_thunderbirdExtensionDescritpionLabelBottom, "1,8,c,c");
		this.add(m_thunderbirdPortDescriptionLabelTop, "1,10,l,c");
		this.add(m_thunderbirdPortDescriptionLabelBottom, "1,11,l,c");
		this.add(m_thunderbirdPortTextField, "1,12,l,c");
	}
		

	/**
	 * The checkbox itself is left out so the user can always turn the other controls back on.
	 */
	private void setComponentsEnabled(boolean state) {
		m_thunderbirdPathTextField.setEnabled(state);
		m_thunderbirdPortTextField.setEnabled(state);
		m_thunderbirdPathDescriptionLabel.setEnabled(state);
		m_thunderbirdPathExampleLabel.setEnabled(state);
		m_thunderbirdExtensionDescritpionLabelTop.setEnabled(state);
		m_thunderbirdExtensionDescritpionLabelLink.setEnabled(state);
		m_thunderbirdExtensionDescritpionLabelBottom.setEnabled(state);
		m_thunderbirdPortDescriptionLabelTop.setEnabled(state);
		m_thunderbirdPortDescriptionLabelBottom.setEnabled(state);
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		// Only acts while the link is enabled, i.e. while the checkbox is selected; a
		// URISyntaxException or IOException is swallowed, so a failed attempt does nothing
		// visible.
		if(me.getComponent().isEnabled()){
		    try {
		        URI uri = new URI("http://www.google.de");
		        if (Desktop.isDesktopSupported()) {
		            Desktop.getDesktop().browse(uri);
		        }
		    }
		    catch (URISyntaxException  e) {
		    }
			catch (IOException e) {
		    }
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// SELECTED enables the controls; DESELECTED disables them.
		setComponentsEnabled(e.getStateChange() == ItemEvent.SELECTED);
	}
}
