/*
 * Places the IMAP settings form on the left and a folder checkbox tree, built on demand, on the
 * right. The form's tree button reaches actionPerformed, which shows or hides the tree. Showing it
 * connects through MailTreeStore with the form's credentials, lists the folders under the entered
 * directory, and builds a JCheckTree. In that tree, the directories stored in indexerSources.conf
 * for the same user, server and SSL flag are marked. Most getters delegate to the form, while
 * getFolder, getTreeRootFolder and getNotExistingFolders read the tree, which exists only after it
 * has been shown successfully.
 */
package org.garvivik.config;

import de.dfki.inquisitor.collections.MultiValueConfiguration;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.kafkaRCP.core.KafkaRCPConstants;

public class ImapServerSplitPane extends JSplitPane implements ActionListener
{
    private static final long serialVersionUID = -4452129533013366439L;
    
    /**
     * Rebuilt on every fillDirectoryList call for the current user, server and SSL flag.
     */
    private ArrayList<String> alImapDirNames = new ArrayList<String>();
    /**
     * The window size from before the tree was shown, used to restore the window when the tree is
     * hidden again.
     */
    private int initalHeight, initalWidth;
    private JCheckTree m_checktree;
    private ImapServerConfigPanel m_serverPanel;
    private JScrollPane m_treePane;

    /**
     * Pixels added to the window width when the tree appears, and the minimum width of the right
     * component.
     */
    private final int TREEPANEL_WIDTH = 200;

    public ImapServerSplitPane() throws IOException
    {
    	// The form must exist before init, because init wires its tree button to this pane and
    	// sizes the layout from it.
    	m_serverPanel = new ImapServerConfigPanel();
    	init();
    }

    public ImapServerSplitPane(
        String initUser, 
        String initServer, 
        boolean initSSLFlag, 
        String initEncrPassw) throws Exception
    {
    	m_serverPanel = new ImapServerConfigPanel( 
        	initUser, initServer, initSSLFlag, initEncrPassw);
    	init();
    }
 
  	
    public static void main(String[] args) throws IOException
    {
       	UIManager.put("swing.boldMetal", Boolean.FALSE);
      	JFrame frame = new JFrame();
       	frame.setContentPane(new ImapServerSplitPane());
       	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      	frame.pack();
       	frame.setVisible(true);
    }
    
    
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            String strCommand = e.getActionCommand();
            // Only the form's tree button is wired to this listener, through setTreeActionListener
            // in init.
            if (strCommand.equals("treeViewButton")) 
            {
            	showAndHideTree();
            }
        }
        catch( Exception ex )
        { 
        // The IOException from showAndHideTree is wrapped because actionPerformed cannot declare
        // checked exceptions.
        throw new RuntimeException(ex); 
        }
    }

    
	/**
	 * Rebuilds the list from every imap_directory entry in the config file. An entry counts only
	 * if its username, server and SSL value all equal the form's current values. For example, an
	 * entry with username=doe, server=myserver.de and SSL=true is taken only when the SSL box is
	 * ticked, since String.valueOf(true) is "true".
	 */
	private void fillDirectoryList() throws IOException {
		alImapDirNames = new ArrayList<String>();
		MultiValueConfiguration sourceProps = new MultiValueConfiguration();
        sourceProps.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/indexerSources.conf"));
        for(MultiValueConfiguration imapDirData : sourceProps.getAllAsConfiguration("imap_directory"))
        {
        	String  strUser = imapDirData.getFirstAsString("username");
        	String  strServer = imapDirData.getFirstAsString("server");
        	String  strDirectory = imapDirData.getFirstAsString("directory");
            String  strSSLFlag = imapDirData.getFirstAsString("SSL");
            if( strUser.equals(getUserName())
                && strServer.equals(getServer())
                && strSSLFlag.equals( String.valueOf( getSSLChecked() )))
            alImapDirNames.add(strDirectory);
        }
	}
    

    /**
     * Returns null when the tree reports no checked nodes. Otherwise each checked node is cast to
     * a javax.mail Folder and its full IMAP name is returned. The tree must already have been
     * built by showAndHideTree.
     */
    public String[] getFolder()
    {
        String[] folderNames = null;
        Object[] folders = m_checktree.getCheckedNodes();
        if(folders!=null)
        {
            folderNames = new String[folders.length];
            for (int i = 0; i < folders.length; i++)
            {
                 folderNames[i] = ((Folder)folders[i]).getFullName();
            }
        }
        return folderNames;
    }

    
    /**
     * Removes at most one trailing slash and then at most one trailing backslash. For example,
     * "#mh/" becomes "#mh", "ns\/" becomes "ns", but "ns/\" becomes only "ns/" because the slash
     * check runs first.
     */
    public String getNameSpace() {
    	String strNameSpace = m_serverPanel.getNameSpace();
        if(strNameSpace.endsWith("/"))
        {
        	strNameSpace = strNameSpace.substring(0, strNameSpace.length() -1);
        }
        if(strNameSpace.endsWith("\\"))
        {
        	strNameSpace = strNameSpace.substring(0, strNameSpace.length() -1);
        }
        return strNameSpace;
    }

    
    public HashSet<String> getNotExistingFolders()
    {    	
    	// Before the tree has been shown, the result is an empty set, so callers can iterate it
    	// without a null check.
    	if(m_checktree!=null)
    	{
    		return m_checktree.getNotExistingFolders();
    	}
    	else
    	{
    		return new HashSet<String>();
    	}
    }

    
    public String getPassword()
    {
        return m_serverPanel.getPassword();
    }

    
    public String getServer()
    {
        return m_serverPanel.getServer();
    }

    
    public String getServerDirectory()
    {
        return m_serverPanel.getServerDirectory();
    }

    
    public boolean getSSLChecked() 
    {
        return m_serverPanel.getSSLChecked();
    }

    
    /**
     * Uses each root node object's toString, so the text depends on the node type JCheckTree
     * stores.
     */
    public String[] getTreeRootFolder()
    {
    	Object[] rootNodes = m_checktree.getRootNodesObjects();
    	String[] result = new String[rootNodes.length];
    	for(int i = 0; i < rootNodes.length; i++)
    	{
    		result[i] = rootNodes[i].toString();
    	}
    	return result;
    }

    public String getUserName()
    {
        return m_serverPanel.getUserName();
    }

    
    private void init() throws IOException
    {
        m_serverPanel.setTreeActionListener(this);
        m_treePane = new JScrollPane();
        this.setOrientation(HORIZONTAL_SPLIT);
        this.setOneTouchExpandable(true);
        this.setLeftComponent(m_serverPanel);
        // Setting the form's minimum size to its preferred size keeps the divider from squeezing
        // the form.
        getLeftComponent().setMinimumSize(getLeftComponent().getPreferredSize());
        this.setRightComponent(m_treePane);
        // The tree pane starts hidden; showAndHideTree toggles it by checking this visibility.
        getRightComponent().setVisible(false);
        getRightComponent().setMinimumSize(new Dimension(TREEPANEL_WIDTH, getLeftComponent().getPreferredSize().height));
        this.setDividerSize(3);
        this.setOneTouchExpandable(false);
        this.setSize(getLeftComponent().getMinimumSize());
    }
    

    public boolean isCancelButtonClicked() 
    {
        return m_serverPanel.isCancelButtonClicked();
    }

    public boolean isNameSpaceSubstitution() 
    {
        return m_serverPanel.isNameSpaceSubstitution();
    }

    
    /**
     * @return - true, if Ok button was clicked, otherwise false.
     */
    public boolean isOkButtonClicked() 
    {
    	return m_serverPanel.isOkButtonClicked();
    }

    
    public void showAndHideTree() throws IOException
    {
    	// The config file is read again on every call, including calls that only hide the tree.
    	fillDirectoryList();
    	
    	Window myWindow = SwingUtilities.getWindowAncestor(this);

        if(this.getRightComponent().isVisible())
        {
            this.getRightComponent().setVisible(false);
            myWindow.setSize(initalWidth, initalHeight);
        }
        else
        {           
        	MailTreeStore store = new MailTreeStore("imap",getServer(),-1,getSSLChecked());

            try 
            {
            	// Saved before connecting, so hiding the tree later returns the window to this
            	// size.
            	initalWidth = myWindow.getWidth();
                initalHeight = myWindow.getHeight();

            	store.connect(getUserName(), getPassword());
                            
                // Get the 'folders'
                Folder[] rootFolders = store.getFolders(m_serverPanel.getServerDirectory());
                
                // The form's directory field is overwritten with the value the store reports after
                // getFolders.
                m_serverPanel.setServerDirectory(store.getUserdefinedServerDir());
                

                if(rootFolders== null)
            	{
                	// With no folder array, the tree stays hidden and the window keeps its size.
                	return;
            	} 
                
                // Show a duplicated root folder only once
                	if(rootFolders.length==2 && rootFolders[0].getFullName().equals(rootFolders[1].getFullName()))
                {
                	// When exactly two roots have the same full name, only the first one is kept,
                	// so the folder appears once.
                	Folder[] newRootFolders = new Folder[1];
                	newRootFolders[0]=rootFolders[0];

                	m_checktree = new JCheckTree(getUserName()+"@"+getServer(), newRootFolders, alImapDirNames);
                }
                else
                {
                	m_checktree = new JCheckTree(getUserName()+"@"+getServer(), rootFolders, alImapDirNames);
                }

                JScrollPane treeView = new JScrollPane(m_checktree);
                // The window grows by TREEPANEL_WIDTH, 200 pixels, to make room for the tree.
                myWindow.setSize(myWindow.getWidth() + TREEPANEL_WIDTH, myWindow.getHeight());
                // Each time the tree is shown, a new scroll pane replaces the right component that
                // was there before.
                setRightComponent(treeView);
                repaint();
                getRightComponent().setVisible(true);
        	}            
	 		catch (MessagingException me)
	 		{
	 			// A connection or folder error is logged and shown in a dialog, and the tree stays
	 			// hidden.
	 			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Error while connecting server", me);
	 			JOptionPane.showMessageDialog(this,"Connection not successful! Please check your data.", "Sorry", JOptionPane.ERROR_MESSAGE);
	 		}
        }
    }
}
