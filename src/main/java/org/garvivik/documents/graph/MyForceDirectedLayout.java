package org.garvivik.documents.graph;

import prefuse.action.layout.graph.ForceDirectedLayout;

/**
 * The force-directed layout of the document graph: prefuse's force simulation over the nodes and
 * edges of the given group, kept inside the layout bounds if asked to.
 */
public class MyForceDirectedLayout extends ForceDirectedLayout
{

	/**
	 * @param strGroup the data group of the graph to lay out
	 * @param bEnforceBounds true: the nodes are kept inside the layout bounds
	 */
	public MyForceDirectedLayout(String strGroup, boolean bEnforceBounds)
	{
		// Both arguments go straight to prefuse's ForceDirectedLayout; this subclass changes
		// nothing else.
		super(strGroup, bEnforceBounds);
	}
}
