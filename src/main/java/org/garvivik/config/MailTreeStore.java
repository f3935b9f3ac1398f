package org.garvivik.config;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.swing.JOptionPane;

import org.kafkaRCP.core.KafkaRCPConstants;

public class MailTreeStore {

	private String host;
	private String m_strUserdefinedServerDir;
	private int port;
	/**
	 * These are the JVM-wide system properties, so the trust store settings affect every SSL
	 * connection in the process.
	 */
	private java.util.Properties props = System.getProperties();
	private String protocol;
	private Session session;
	private Store store;
	private boolean useSSL;

	public MailTreeStore(String protocol, String host, int port, boolean useSSL) {
		if (useSSL) {
			props.setProperty("javax.net.ssl.trustStore", KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/sslTrustStore"));
			props.setProperty("javax.net.ssl.trustStorePassword", "<truststore-password>");
		}
		session = Session.getInstance(props);
		this.host = host;
		this.port = port;
		this.useSSL = useSSL;

		// For example, "imap" becomes "imaps", the JavaMail protocol name for IMAP over SSL.
		if (this.useSSL)
			this.protocol = protocol + "s";
		else
			this.protocol = protocol;
	}

	public void connect(String user, String password) throws MessagingException {
		URLName urln = new URLName(protocol, host, port, "", user, password);
		store = session.getStore(urln);
			store.connect();
	}

	public void disconnect() throws MessagingException {
		store.close();
	}

	/** Returns the top folders of this store
	 *
	 * @param mainFolder name of the user's main folder, or an empty string to ask for it
	 * @return INBOX and the main folder, all folders of the default folder if the user
	 * leaves the main folder empty, or null if the user cancels the dialog
	 */
	public Folder[] getFolders(String mainFolder) throws MessagingException {
		m_strUserdefinedServerDir = mainFolder;
		// Slot 0 is always INBOX and slot 1 the main folder, unless the user falls back to the
		// folders listed under the default folder.
		Folder result[] = new Folder[2];
		Folder root = store.getDefaultFolder();
		result[0] = root.getFolder("INBOX");
		if (!mainFolder.equals(""))
			result[1] = root.getFolder(mainFolder);
		// The loop ends when slot 1 exists, when the dialog is cancelled (which returns null), or
		// when an empty answer replaces the result with root.list().
		while ((result != null) && ((result[1] == null) || (!result[1].exists()))) {
			// get a new userdefined folder until the user cancels the dialog
			String strSpecifiedRootFolder = JOptionPane.showInputDialog(null,
					"<html>Please specify your main folder (e.g. 'mail') or <br> leave it empty to take the root/imap default folder.</html>",
			"Customized Dialog", JOptionPane.INFORMATION_MESSAGE);
			if (strSpecifiedRootFolder == null) // dialog cancelled by user
				result = null;
			else  {
				if (strSpecifiedRootFolder.equals("")) {
					result = root.list();
					break;
				}
				result[1] = store.getFolder(strSpecifiedRootFolder);
				// Each name the user enters is remembered, even before its existence has been
				// checked.
				m_strUserdefinedServerDir = strSpecifiedRootFolder;
			}
		}
		return result;
	}

	/**
	 * Returns the "mainFolder" specified by the user (an empty string in case 
	 * not specified)
	 *
	 * @return the "mainFolder" specified by the user (an empty string in case 
	 * not specified)
	 */
	public String getUserdefinedServerDir() {
		return m_strUserdefinedServerDir;
	}


}
