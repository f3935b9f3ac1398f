package org.garvivik.documents;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.util.Hashtable;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.kafkaRCP.core.RCPGlobalMessageListener;

/**
 * A simple view that just shows the body and title of a document 
 * with no fancy linking or views
 * */
public class GarviVikSimpleIndexEntryView extends JPanel implements RCPGlobalMessageListener
{
    /**
     * Use this as default to serialize this class
     * */
    private static final long serialVersionUID = 8997898742399953038L;
    
    /**
     * The editor field
     * */
    JTextArea m_bodyTextArea = new JTextArea();
    /**
     * A reference to the internal frame that holds this view
     * */
    JInternalFrame m_myFrame;
    
    /**
     * Creates a new instance of GarviVikSimpleIndexEntryView
     * */
    public GarviVikSimpleIndexEntryView()
    {
        super();        
        init();
    }
    
    /**
     * Remembers the internal frame that holds this view once it is opened
     * */
    public void getGlobalPlatformMessage(String strMessageID, Hashtable <Object, Object> hsMessageMetadata) 
    {
	// Only the frame-opened message for this panel is kept. The metadata must contain a "panel"
	// entry, because equals is called on it.
	if (strMessageID.equals("Platform: internalPluginFrame opened")
		&& hsMessageMetadata.get("panel").equals(this))
	{
	    // from this we have to save the frame that contains this so it can be renamed
	    m_myFrame = (JInternalFrame)hsMessageMetadata.get("frame");	    	    	    
	}	
    }
    
    /**
     * Creates the view
     * */
    private void init()
    {        
        //stop the user from making changes and make the text wrap
        m_bodyTextArea.setEditable(false);
        // Lines wrap at word boundaries, so the horizontal scrollbar is rarely needed.
        m_bodyTextArea.setLineWrap(true);
        m_bodyTextArea.setWrapStyleWord(true);
        
        //Create a scrollpane that contains the body-editor
        JScrollPane bodyEditorScrollPane = new JScrollPane(
        	    m_bodyTextArea,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        
        //layout the editor
        double columns[] = {TableLayout.FILL};
        double rows[] = {TableLayout.FILL};
        // A single fill cell lets the scroll pane take the whole panel.
        TableLayout layout = new TableLayout(columns, rows);
        this.setLayout(layout);
        
        //add the editor
        this.add(bodyEditorScrollPane, "0, 0, f, f");
        // 600 by 450 is only the preferred size and is used when the frame packs.
        this.setPreferredSize(new Dimension(600, 450));
    }
    
    /**
     * Sets the text 
     * */
    public void setText2View(String strText2View)
    {
        m_bodyTextArea.setText(strText2View);
        //scroll back to the top after setting the text
        EventQueue.invokeLater(new Runnable() {
            
            public void run(){
                // Deferred with invokeLater so that it runs after the updates from setText and the
                // view ends at the top.
                m_bodyTextArea.scrollRectToVisible(new Rectangle(0,0,1,1));
            }
        });
                
    }
    
    /**
     * Sets the title of this view
     * */
    public void setTitle(String strTitle)
    {        
        // This needs the frame-opened message to have arrived first, because m_myFrame is null
        // until then.
        m_myFrame.setTitle(strTitle);
    }
}
