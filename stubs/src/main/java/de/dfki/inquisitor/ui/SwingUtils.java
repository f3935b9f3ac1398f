// Stand-in for de.dfki.inquisitor.ui (not served): Swing helpers, as the project calls them.
package de.dfki.inquisitor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

public class SwingUtils
{
	/** The internal frame that holds the component, else its window; null if there is neither. */
	public static Container getWindowInternalFrameAncestor(Component component)
	{
		Container frame = SwingUtilities.getAncestorOfClass(JInternalFrame.class, component);
		return frame != null ? frame : SwingUtilities.getWindowAncestor(component);
	}

	/** Later on the event thread: renews the look of the component and all below it, then lays it out and repaints it. */
	public static void updateComponentTreeUILater(Component component)
	{
		SwingUtilities.invokeLater(() -> SwingUtilities.updateComponentTreeUI(component));
	}

	/** Packs the window or internal frame that holds the component, if there is one. */
	public static void packWindowAncestorOf(Component component)
	{
		JInternalFrame frame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, component);
		if (frame != null)
			frame.pack();
		else
		{
			Window window = SwingUtilities.getWindowAncestor(component);
			if (window != null) window.pack();
		}
	}
}
