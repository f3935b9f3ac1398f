package org.garvivik.util.swing;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

/**
 * Swing helpers of GarviVik.
 */
public class SwingUtilz
{
	/**
	 * Packs the internal frame that holds the component, else its window; nothing if there is neither.
	 */
	public static void packWindowAncestorOf(Component component)
	{
		// The internal frame is checked first, because a component inside one also has the
		// desktop's window as an ancestor, and packing that window would resize all of it.
		JInternalFrame internalFrame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, component);
		if (internalFrame != null)
		{
			internalFrame.pack();
			return;
		}
		Window window = SwingUtilities.getWindowAncestor(component);
		if (window != null)
			window.pack();
	}
}
