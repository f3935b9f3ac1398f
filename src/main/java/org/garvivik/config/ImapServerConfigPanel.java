/*
 * Shows a Swing form that collects IMAP connection settings: user, server, password, SSL flag,
 * directory, namespace and a namespace-substitution flag. The OK and Cancel buttons both go to
 * actionPerformed, which records which one was pressed and then hides and disposes the enclosing
 * window. Callers read the entered values through the getters once the window has closed. Clicks
 * on the folder-tree button are ignored here and go only to the listener passed to
 * setTreeActionListener. The second constructor prefills the fields and decrypts a stored password
 * with jasypt before putting it in the password field.
 */
package org.garvivik.config;

import info.clearthought.layout.TableLayout;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jasypt.util.text.BasicTextEncryptor;
import org.kafkaRCP.core.KafkaRCPConstants;

/**
 * Wizard page for typing in IMAP server parameters.
 */
public class ImapServerConfigPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = 4144963066507192687L;
	/**
	 * Starts false, so closing the window without pressing a button makes isCancelButtonClicked
	 * report true.
	 */
	private boolean m_bOkButtonClicked = false;
    private JButton m_cancelButton = new JButton("Cancel");
    JLabel m_dirCommentLabel = new JLabel("<html><font color=\"#999999\" size=\"-2\"><b>Please note that it is not possible to specify a virtual 'root directory'.<br>You have to specify each toplevel folder by its own, e.g. 'INBOX',<br>'mail/myDirectory' or '#mh/myDirectory'.</b></font></html>");
    private JLabel m_encryptedPswdLabel = new JLabel("Password: ");
    JLabel m_namespaceLabel = new JLabel("Namespace: ");
    JCheckBox m_nameSpaceSubstitutionCheckBox = new JCheckBox("Substitute root folder with namespace");
    JTextField m_namespaceTextField = new JTextField();
    JButton m_okButton = new JButton("OK");
    private JPasswordField m_PswdTextField = new JPasswordField();
    private JLabel m_serverDirLabel = new JLabel("(Root)Directory: ");
    private JTextField m_serverDirTextField = new JTextField();
    private JLabel m_serverLabel = new JLabel("Server: ");
    private JTextField m_serverTextField = new JTextField();
    private JCheckBox m_sslFlagCheckBox = new JCheckBox("SSL Connection"); 
    private JLabel m_titleLabel = new JLabel("<html><b>Specify your imap server directory settings:</b><html>");
    /**
     * The icon path is resolved through KafkaRCPConstants against the application's base
     * directory, not the working directory.
     */
    private JButton m_treeViewButton = new JButton(new ImageIcon(KafkaRCPConstants.addKafkaBaseDir2RelativePath("resource/folder.png")));
    private JLabel m_userNameLabel = new JLabel("Username: ");
    private JTextField m_userTextField = new JTextField();
    
/**
 * init registers the button listeners and lays out every component, so the panel is empty and
 * inert without this call.
 */
public ImapServerConfigPanel() throws IOException {
    	init();
    }
    	
/**
 * @param initUser - Username.
 * @param initServer - Server name or IP.
 * @param initSSLFlag - SSL enabled flag.
 * @param initEncrPassw - Encrypted password. 
 * @throws Exception
 */
public ImapServerConfigPanel(String initUser, String initServer, boolean initSSLFlag, String initEncrPassw) throws Exception
    {
    	init();
    	
    	// Set the fields.
    	m_userTextField.setText(initUser);
    	m_serverTextField.setText(initServer);
    	
    	// Decrypt the password and set the SSL flag
    	BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
        // The text given to setPassword must match the one used when initEncrPassw was encrypted.
        // If it does not, jasypt's decrypt throws and the exception leaves this constructor, which
        // declares throws Exception.
        textEncryptor.setPassword("geheim");
        String strDecryptedPswd = textEncryptor.decrypt(initEncrPassw);
        m_serverTextField.enableInputMethods(true);
        m_PswdTextField.setText(strDecryptedPswd);
        m_sslFlagCheckBox.setSelected(initSSLFlag);
    }

 
/**
 * Standalone launcher that shows only this panel in a frame; EXIT_ON_CLOSE ends the JVM when the
 * frame closes, and the boldMetal setting turns off bold fonts in the Metal look and feel.
 */
public static void main(String[] args) throws IOException{
	UIManager.put("swing.boldMetal", Boolean.FALSE);
	JFrame frame = new JFrame();
	frame.setContentPane(new ImapServerConfigPanel());
	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	frame.pack();
	frame.setVisible(true);
}

  
/**
 * Any command other than the tree button closes the window, including one that sets no flag.
 * Because the tree command is skipped, only the listener registered through setTreeActionListener
 * reacts to that button.
 */
public void actionPerformed(ActionEvent e) {
    try
    {
		String strCommand = e.getActionCommand();
		if (!strCommand.equals("treeViewButton")) 
		{
			if (strCommand.equals("okButton")) 
			{
				this.m_bOkButtonClicked = true;
			}
		
			if (strCommand.equals("cancelButton")) 
			{
				this.m_bOkButtonClicked = false;
			}
		
			// getWindowAncestor returns null while the panel is not inside a window, and then
			// nothing is closed. setVisible(false) ends a modal dialog's blocking show, and
			// dispose then releases the window.
			Window myWindow = SwingUtilities.getWindowAncestor(this);
			if (myWindow != null)
			{
				myWindow.setVisible(false);
				myWindow.dispose();
			}
		}
	}
	catch( Exception ex){ throw new RuntimeException(ex); }
}


/**
 * Returns the namespace.
 */
public String getNameSpace() {
	return m_namespaceTextField.getText();
}


/**
 * The password field's char array is copied into an ordinary String for the caller.
 */
public String getPassword()
{
	return new String(m_PswdTextField.getPassword());
}


/**
 * Returns the server.
 */
public String getServer() {
    return m_serverTextField.getText();
}


 /**
 * Returns the (user)directory.
 */
public String getServerDirectory() {
    return m_serverDirTextField.getText();
}


public boolean getSSLChecked() {
    return m_sslFlagCheckBox.isSelected();
}
    	
		
/**
 * Returns the user name.
 */
public String getUserName() {
	return m_userTextField.getText();
}


/*
 * Initializes the wizard page.
 */
private void init() throws IOException {
	// These command strings must stay identical to the literals compared in actionPerformed.
	m_okButton.setActionCommand("okButton");
	m_okButton.addActionListener(this);
	m_cancelButton.setActionCommand("cancelButton");
	m_cancelButton.addActionListener(this);
	
    // A root pane exists only once the panel sits inside a window, so the default button is set on
    // resize rather than in init. The first resize after the panel is added makes OK the default
    // button, so Enter presses it, unless the window already set a default button.
    this.addComponentListener(new ComponentAdapter()
	{
		public void componentResized(ComponentEvent e) 
		{
			JRootPane rootPane = SwingUtilities.getRootPane(ImapServerConfigPanel.this);
		
			if (  rootPane != null 
				&& rootPane.getDefaultButton() == null )
			{
				rootPane.setDefaultButton( m_okButton );
			}
		}
	});
	
    m_userNameLabel.setToolTipText("e.g. 'doe'");
    m_serverLabel.setToolTipText("e.g. 'myserver.de'");
    m_serverDirLabel.setToolTipText("<html>Please note that it is not possible to specify a virtual 'root directory'.<br>You have to specify each toplevel folder by its own, e.g. 'INBOX',<br>'mail/myDirectory' or '#mh/myDirectory'</html>");
    
	// Columns by index: 0 border, 1 labels, 2 gap, 3 fields (take the free width), 4 gap, 5 tree
	// button, 6 gap, 7 preferred, 8 border.
	int border = 10;
	double[] columns = { border, TableLayout.PREFERRED,5, TableLayout.FILL,5, 
						 TableLayout.PREFERRED,5, TableLayout.PREFERRED, border };
	       
	// Rows by index: 0 border, 1 title, 2 gap, 3 user, 4 server, 5 password, 6 directory, 7
	// namespace, 8 substitution box, 9 gap, 10 directory note, 11 gap, 12 buttons, 13 border.
	double[] rows = { border, TableLayout.PREFERRED,5, TableLayout.PREFERRED,
	        TableLayout.PREFERRED,TableLayout.PREFERRED,TableLayout.PREFERRED,
	        TableLayout.PREFERRED,TableLayout.PREFERRED,5,TableLayout.PREFERRED,5,
	        TableLayout.PREFERRED,border};
	
	TableLayout layout = new TableLayout(columns,rows);
	layout.setVGap(5);
	setLayout(layout);
	        	
	// A constraint either spans cells as "col1, row1, col2, row2" or places one cell as "col, row,
	// hAlign, vAlign"; here the title spans columns 1 to 3 of row 1.
	add(m_titleLabel, "1, 1, 3, 1");
	
    add(m_userNameLabel, "1, 3, l, c");
	add(m_userTextField, "3, 3, 5, 3");
	
	add(m_serverLabel, "1, 4, l, c");
	add(m_serverTextField, "3, 4, 5, 4");
	
	add(m_encryptedPswdLabel, "1, 5, l, c");
	add(m_PswdTextField, "3, 5, 5, 5");
	
	add(m_serverDirLabel, "1, 6, l, c");
	// Unlike the other fields, the directory field spans only columns 3 to 4, which leaves column
	// 5 of row 6 for the tree button.
	add(m_serverDirTextField, "3, 6, 4, 6");
	add(m_treeViewButton, "5, 6, c, c");
	
	// Namespace 
	add(m_namespaceLabel, "1, 7, l, c");
	add(m_namespaceTextField, "3, 7, 5, 7");
	
	m_nameSpaceSubstitutionCheckBox.setToolTipText("E.g.: 'Mail/misc' => '#mh/misc' (root 'Mail', namespace '#mh')");
	add(m_nameSpaceSubstitutionCheckBox, "1, 8, 5, 8");
	
	// Directory comment
	add(m_dirCommentLabel, "1, 10, 5, 10");
        
    add(m_sslFlagCheckBox, "1, 12, l, c");
    add(m_okButton, "3, 12, r, c");
    add(m_cancelButton, "5, 12, c, c");	 
}
    	
    	
/**
 * True whenever OK was not the last button pressed, which includes closing the window without any
 * button.
 */
public boolean isCancelButtonClicked() {
    return !this.m_bOkButtonClicked;
}


public boolean isNameSpaceSubstitution() {
    return m_nameSpaceSubstitutionCheckBox.isSelected();
}


/**
 * @return - true, if Ok button was clicked, otherwise false.
 */
public boolean isOkButtonClicked() 
{
    return this.m_bOkButtonClicked;
}


/**
 * @param userdefinedServerDir
 */
public void setServerDirectory(String userdefinedServerDir) {
	// Overwrites whatever the user typed; the split pane calls it with the directory the mail
	// store reports after connecting.
	m_serverDirTextField.setText(userdefinedServerDir);
}


/**
 * Set actionListener for the button.
 */
public void setTreeActionListener(ActionListener listener) {
    // ImapServerSplitPane.actionPerformed looks for this command string. Each call adds one more
    // listener, so calling it twice with the same listener delivers each click twice.
    m_treeViewButton.setActionCommand("treeViewButton");
    m_treeViewButton.addActionListener(listener);
}

	
/**
 * Stores the server's certificates in the truststore.
 * @param sslModule
 */
private void storeCertificates(SslModule sslModule)
{
	// Reads the certificates from sslModule and adds each one to the truststore file under
	// config/sslTrustStore. A failure is shown in an error dialog instead of being thrown. The
	// message says "get" for host or I/O errors and "store" for keystore, algorithm or certificate
	// errors.
	try
	{
	    Certificate[] certificates = sslModule.getCertificates();
	    File trustStoreFile = new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/sslTrustStore"));
	    for( int i=0; i<certificates.length; i++ )
	    {
        	sslModule.addCertificates(trustStoreFile, "TRUSTSTORE_PASSWORD".toCharArray(), null, certificates[i]);
	    }
	}
	catch (UnknownHostException e)
	{
		String strMessage = "Could not get certificates from "+sslModule.getDestinationString() + ":" + e.toString();
		JOptionPane.showMessageDialog(this, strMessage, "Error", JOptionPane.ERROR_MESSAGE);
	}
	catch (IOException e)
	{
		String strMessage = "Could not get certificates from "+sslModule.getDestinationString() + ":" + e.toString();
		JOptionPane.showMessageDialog(this, strMessage, "Error", JOptionPane.ERROR_MESSAGE);
	}
	catch (KeyStoreException e)
	{
		String strMessage = "Could not store certificate from "+sslModule.getDestinationString() + ":" + e.toString();
		JOptionPane.showMessageDialog(this, strMessage, "Error", JOptionPane.ERROR_MESSAGE);
	}
	catch (NoSuchAlgorithmException e)
	{
		String strMessage = "Could not store certificate from "+sslModule.getDestinationString() + ":" + e.toString();
		JOptionPane.showMessageDialog(this, strMessage, "Error", JOptionPane.ERROR_MESSAGE);
	}
	catch (CertificateException e)
	{
		String strMessage = "Could not store certificate from "+sslModule.getDestinationString() + ":" + e.toString();
		JOptionPane.showMessageDialog(this, strMessage, "Error", JOptionPane.ERROR_MESSAGE);
	}
	}
	
	}
