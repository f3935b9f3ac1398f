// Stand-in for de.dfki.inquisitor.ui (not served): Swing helpers, as the project calls them.
package de.dfki.inquisitor.ui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

public class SwingUtils
{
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
