package org.garvivik.util.swing;

import de.dfki.inquisitor.ui.SwingUtils;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Keeps the width of a panel fixed and adapts its preferred height to its layout when it is resized.
 */
public class FixWidthDynamicHeigthComponentAdapter extends ComponentAdapter
{
	protected boolean m_bAutoPack4Ancestor = true;	

	/**
	 * constructor. With "true", the internal frame or window containing the panel is packed on mouse release
	 * after the panel's preferred height changed.
	 */
    public FixWidthDynamicHeigthComponentAdapter( boolean bAutoPack4Ancestor )
    {
    	setAutoPack4Ancestor(bAutoPack4Ancestor);
    }

    @Override
    public void componentResized(ComponentEvent e)
    {    	
    	// The adapter must only be registered on a JPanel, or this cast throws.
    	JPanel panel = (JPanel)e.getComponent();    	
		LayoutManager myLayout = panel.getLayout();
		// Positive when the layout wants more height than the panel has, for example 240 wanted
		// minus 200 shown gives 40.
		int iHeightDiff = myLayout.preferredLayoutSize(panel).height - panel.getSize().height;
		// Keeps the current width and takes only the height from the layout.
		panel.setPreferredSize(new Dimension(panel.getSize().width ,myLayout.preferredLayoutSize(panel).height));

		if(!m_bAutoPack4Ancestor)
		{
			//component "panel" is located as normal inside an ordinary java internal frame/dialog/window ...
			// user has to pack the window/frame manually
			return;
		}

		if( iHeightDiff != 0 ) 
		{
	    	JInternalFrame internalFrameAncestor = (JInternalFrame)SwingUtilities.getAncestorOfClass( JInternalFrame.class , panel );
	    	if( internalFrameAncestor != null)
	    	{
	    		// is this "panel" located anywhere within a javax.swing.JInternalFrame ?
	    		
	    		MyMouseAdapter  [] myMouseAdapters = internalFrameAncestor.getListeners(MyMouseAdapter.class);
	    		
	    		// Only one packing listener per ancestor, so repeated resizes do not stack
	    		// listeners.
	    		if(myMouseAdapters == null || myMouseAdapters.length == 0
					)
	    		{
	    			//add a mouse listener that packs the internal frame on mouse release,
	    			// unless one is already attached
	    			internalFrameAncestor.addMouseListener(new MyMouseAdapter(panel));    			
	    		}

	    	}
	    	else
	    	{
			    // is this "panel" located anywhere within a java.awt.Dialog/Frame ?

				Window  window = SwingUtilities.getWindowAncestor(panel);
				MyMouseAdapter  [] myMouseAdapters = window.getListeners(MyMouseAdapter.class);
	    		
	    		if( myMouseAdapters == null || myMouseAdapters.length == 0) 
	    		{
	    			//MyMouseAdapter is not yet attached to the this top level container
	    			//add MyMouseAdapter to pack the window on mouse release
	    			// same as above at the internalFrame...	
	    			window.addMouseListener(new MyMouseAdapter(panel));	    			
	    		}
	    		
	    	}

		}
    }
    
    /**
     * Stays attached to the ancestor and always packs around the panel it was created for.
     */
    class MyMouseAdapter extends MouseAdapter
    {
    	private JPanel m_panel;
    	
    	public MyMouseAdapter(JPanel panel)
    	{
    		m_panel = panel;
    	}

    	@Override
    	public void mouseReleased(MouseEvent e)
    	{
    		// Packing waits for mouse release, so a drag-resize is not repacked on every step.
    		SwingUtils.packWindowAncestorOf(m_panel);
    	}
    }

	/**
	 * If true, the ancestor of the panel is packed on mouse release after the panel's preferred height changed;
	 * otherwise nothing is packed.
	 */
    public void setAutoPack4Ancestor(boolean bAutoPack4Ancestor) 
    {
		this.m_bAutoPack4Ancestor = bAutoPack4Ancestor;
	}

}
