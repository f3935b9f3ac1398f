// Stand-in for the org.kafkaRCP platform (not served): the internal frame in which the platform shows a view.
package org.kafkaRCP.ui;

import javax.swing.JInternalFrame;

public class RCPInternalFrame extends JInternalFrame
{
	private static final long serialVersionUID = 1L;

	/** The path of the view in the view list, null for a view that was handed in as a panel. */
	String m_strViewPath;

	public RCPInternalFrame(String strTitle)
	{
		super(strTitle, true, true, true, true);
	}
}
