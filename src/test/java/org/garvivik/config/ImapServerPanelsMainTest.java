/*
 * Calls the main of both IMAP server panels, then collects the content pane class of every showing
 * frame and expects the list to name exactly those two panels, in that order.
 */
package org.garvivik.config;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The mains of ImapServerConfigPanel and ImapServerSplitPane each open their panel alone in a frame. */
public class ImapServerPanelsMainTest
{
	@Test
	public void mainsOpenTheirPanels() throws Exception
	{
		ImapServerConfigPanel.main(new String[0]);
		ImapServerSplitPane.main(new String[0]);
		List<String> alShown = new ArrayList<String>();
		// invokeAndWait runs after the events already queued on the dispatch thread, and it keeps
		// these Swing reads on that thread.
		SwingUtilities.invokeAndWait(() -> {
			for (Frame frame : Frame.getFrames())
				if (frame.isShowing()) alShown.add(((JFrame) frame).getContentPane().getClass().getSimpleName());
		});
		assertEquals("[ImapServerConfigPanel, ImapServerSplitPane]", alShown.toString());
	}
}
