// Stand-in for de.dfki.inquisitor.ui.tablelayout (not served): builds TableLayouts row by row. A component
// added with addCompo goes into the first free column of the last row (a new column of the given size when
// all columns of that row are taken); hideColumnOfCompo/hideRowOfCompo set the size of the component's
// column/row to 0 and showColumnOfCompo/showRowOfCompo give it back its former size.
package de.dfki.inquisitor.ui.tablelayout;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.awt.Container;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class TableLayoutUtil
{
	protected static int s_iHGap = 0;
	protected static int s_iVGap = 0;

	/** The size a hidden column had before, per layout and column index. */
	protected static final WeakHashMap<TableLayout, java.util.HashMap<Integer, Double>> s_hiddenColumns = new WeakHashMap<>();
	/** The size a hidden row had before, per layout and row index. */
	protected static final WeakHashMap<TableLayout, java.util.HashMap<Integer, Double>> s_hiddenRows = new WeakHashMap<>();

	/** The gaps of the layouts created from now on by addTableLayout without gaps. */
	public static void setHVGap(int iHGap, int iVGap)
	{
		s_iHGap = iHGap;
		s_iVGap = iVGap;
	}

	/** Gives the container a new TableLayout with the rows of the spec (e.g. "p", "f,3,p"; "" for none). */
	public static TableLayout addTableLayout(Container container, String strRowSpec)
	{
		return addTableLayout(container, strRowSpec, s_iHGap, s_iVGap);
	}

	public static TableLayout addTableLayout(Container container, String strRowSpec, int iHGap, int iVGap)
	{
		TableLayout layout = new TableLayout();
		layout.setHGap(iHGap);
		layout.setVGap(iVGap);
		container.setLayout(layout);
		appendRows(container, strRowSpec);
		return layout;
	}

	/** Appends one row per entry of the comma-separated spec. */
	public static void appendRows(Container container, String strRowSpec)
	{
		TableLayout layout = (TableLayout) container.getLayout();
		for (String strSize : strRowSpec.split(","))
			if (!strSize.trim().isEmpty()) layout.insertRow(layout.getNumRow(), parseSize(strSize));
	}

	/** Appends a preferred-height row holding a separator across all columns. */
	public static void appendSeparatorRow(Container container)
	{
		TableLayout layout = (TableLayout) container.getLayout();
		if (layout.getNumColumn() == 0) layout.insertColumn(0, TableLayoutConstants.FILL);
		layout.insertRow(layout.getNumRow(), TableLayoutConstants.PREFERRED);
		container.add(new JSeparator(), new TableLayoutConstraints(0, layout.getNumRow() - 1, layout.getNumColumn() - 1,
				layout.getNumRow() - 1, TableLayoutConstants.FULL, TableLayoutConstants.CENTER));
	}

	/**
	 * Appends a row of the given size holding a new panel across all columns; the panel gets a TableLayout with
	 * the rows of strSubPanelRowSpec.
	 */
	public static JPanel appendSubPanelRow(Container container, String strRowSize, String strSubPanelRowSpec)
	{
		TableLayout layout = (TableLayout) container.getLayout();
		if (layout.getNumColumn() == 0) layout.insertColumn(0, TableLayoutConstants.FILL);
		layout.insertRow(layout.getNumRow(), parseSize(strRowSize));
		JPanel subPanel = new JPanel();
		addTableLayout(subPanel, strSubPanelRowSpec);
		container.add(subPanel, new TableLayoutConstraints(0, layout.getNumRow() - 1, layout.getNumColumn() - 1,
				layout.getNumRow() - 1, TableLayoutConstants.FULL, TableLayoutConstants.FULL));
		return subPanel;
	}

	/** As appendSubPanelRow, the sub panel's TableLayout with the given gaps. */
	public static JPanel appendSubPanelRow(Container container, String strRowSize, String strSubPanelRowSpec, int iHGap, int iVGap)
	{
		JPanel subPanel = appendSubPanelRow(container, strRowSize, strSubPanelRowSpec);
		((TableLayout) subPanel.getLayout()).setHGap(iHGap);
		((TableLayout) subPanel.getLayout()).setVGap(iVGap);
		return subPanel;
	}

	/**
	 * Appends a column of the given size holding a new panel across all rows; the panel gets a TableLayout with
	 * the rows of strSubPanelRowSpec and the given gaps.
	 */
	public static JPanel appendSubPanelColumn(Container container, String strColumnSize, String strSubPanelRowSpec, int iHGap,
			int iVGap)
	{
		TableLayout layout = (TableLayout) container.getLayout();
		if (layout.getNumRow() == 0) layout.insertRow(0, TableLayoutConstants.FILL);
		layout.insertColumn(layout.getNumColumn(), parseSize(strColumnSize));
		JPanel subPanel = new JPanel();
		addTableLayout(subPanel, strSubPanelRowSpec, iHGap, iVGap);
		container.add(subPanel, new TableLayoutConstraints(layout.getNumColumn() - 1, 0, layout.getNumColumn() - 1,
				layout.getNumRow() - 1, TableLayoutConstants.FULL, TableLayoutConstants.FULL));
		return subPanel;
	}

	/** Puts the new component in the place (the cells and alignment) of the old one, which is taken out. */
	public static void replaceCompo(Component oldCompo, Component newCompo)
	{
		Container parent = oldCompo.getParent();
		TableLayoutConstraints constraints = ((TableLayout) parent.getLayout()).getConstraints(oldCompo);
		parent.remove(oldCompo);
		parent.add(newCompo, constraints);
		relayout(newCompo);
	}

	/** Appends an empty row of the given height. */
	public static void appendGapRow(Container container, int iHeight)
	{
		appendRows(container, String.valueOf(iHeight));
	}

	/** As addCompo, into a new last row: the rows of strRowsBefore (e.g. a gap, "" for none), then one of strRowSize. */
	public static void addCompo(Container container, Component compo, String strAlignment, String strColumnSize,
			String strRowsBefore, String strRowSize)
	{
		appendRows(container, strRowsBefore);
		appendRows(container, strRowSize);
		addCompo(container, compo, strAlignment, strColumnSize);
	}

	/** As addCompo, the component with the given preferred width and height. */
	public static void addCompo(Container container, Component compo, int iWidth, int iHeight, String strAlignment,
			String strColumnSize)
	{
		compo.setPreferredSize(new java.awt.Dimension(iWidth, iHeight));
		addCompo(container, compo, strAlignment, strColumnSize);
	}

	/**
	 * Adds the component to the first free column of the last row; a new column of size strColumnSize is
	 * appended when there is none. strAlignment is "h,v" with l/c/r/f and t/c/b/f.
	 */
	public static void addCompo(Container container, Component compo, String strAlignment, String strColumnSize)
	{
		TableLayout layout = (TableLayout) container.getLayout();
		if (layout.getNumRow() == 0) layout.insertRow(0, TableLayoutConstants.PREFERRED);
		int iRow = layout.getNumRow() - 1;
		int iColumn = 0;
		for (Component other : container.getComponents())
		{
			TableLayoutConstraints constraints = layout.getConstraints(other);
			if (constraints != null && constraints.row1 <= iRow && iRow <= constraints.row2)
				iColumn = Math.max(iColumn, constraints.col2 + 1);
		}
		if (iColumn >= layout.getNumColumn()) layout.insertColumn(layout.getNumColumn(), parseSize(strColumnSize));
		String[] straAlign = strAlignment.split(",");
		// "re": the component spans the rest of the row's columns
		boolean bRest = straAlign[0].trim().equals("re");
		container.add(compo, new TableLayoutConstraints(iColumn, iRow, bRest ? layout.getNumColumn() - 1 : iColumn, iRow,
				bRest ? TableLayoutConstants.FULL : parseAlignment(straAlign[0]), parseAlignment(straAlign[1])));
	}

	public static void hideColumnOfCompo(Component compo)
	{
		TableLayout layout = layoutOf(compo);
		if (layout == null) return;
		int iColumn = layout.getConstraints(compo).col1;
		java.util.HashMap<Integer, Double> hsHidden = s_hiddenColumns.computeIfAbsent(layout, l -> new java.util.HashMap<>());
		if (!hsHidden.containsKey(iColumn)) hsHidden.put(iColumn, layout.getColumn(iColumn));
		layout.setColumn(iColumn, 0);
		relayout(compo);
	}

	public static void showColumnOfCompo(Component compo)
	{
		TableLayout layout = layoutOf(compo);
		if (layout == null) return;
		int iColumn = layout.getConstraints(compo).col1;
		java.util.HashMap<Integer, Double> hsHidden = s_hiddenColumns.get(layout);
		if (hsHidden == null || !hsHidden.containsKey(iColumn)) return;
		layout.setColumn(iColumn, hsHidden.remove(iColumn));
		relayout(compo);
	}

	public static void hideRowOfCompo(Component compo)
	{
		TableLayout layout = layoutOf(compo);
		if (layout == null) return;
		int iRow = layout.getConstraints(compo).row1;
		java.util.HashMap<Integer, Double> hsHidden = s_hiddenRows.computeIfAbsent(layout, l -> new java.util.HashMap<>());
		if (!hsHidden.containsKey(iRow)) hsHidden.put(iRow, layout.getRow(iRow));
		layout.setRow(iRow, 0);
		relayout(compo);
	}

	public static void showRowOfCompo(Component compo)
	{
		TableLayout layout = layoutOf(compo);
		if (layout == null) return;
		int iRow = layout.getConstraints(compo).row1;
		java.util.HashMap<Integer, Double> hsHidden = s_hiddenRows.get(layout);
		if (hsHidden == null || !hsHidden.containsKey(iRow)) return;
		layout.setRow(iRow, hsHidden.remove(iRow));
		relayout(compo);
	}

	protected static TableLayout layoutOf(Component compo)
	{
		Container parent = compo.getParent();
		return parent != null && parent.getLayout() instanceof TableLayout ? (TableLayout) parent.getLayout() : null;
	}

	protected static void relayout(Component compo)
	{
		Container parent = compo.getParent();
		if (parent instanceof JComponent) ((JComponent) parent).revalidate();
		else parent.invalidate();
		parent.repaint();
	}

	protected static double parseSize(String strSize)
	{
		strSize = strSize.trim();
		if (strSize.equals("p")) return TableLayoutConstants.PREFERRED;
		if (strSize.equals("f")) return TableLayoutConstants.FILL;
		if (strSize.equals("m")) return TableLayoutConstants.MINIMUM;
		return Double.parseDouble(strSize);
	}

	protected static int parseAlignment(String strAlign)
	{
		switch (strAlign.trim())
		{
			case "l":
			case "t":
				return TableLayoutConstants.LEFT;
			case "r":
			case "b":
				return TableLayoutConstants.RIGHT;
			case "f":
				return TableLayoutConstants.FULL;
			default:
				return TableLayoutConstants.CENTER;
		}
	}
}
