// Stand-in for de.dfki.inquisitor.ui.table (not served): table helpers, as the project calls them.
package de.dfki.inquisitor.ui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableUtils
{
	/** Sets the preferred width of the column to the widest of its header and cells, plus iMargin on each side. */
	public static void packColumn(JTable table, int iColumnIndex, int iMargin)
	{
		TableColumn column = table.getColumnModel().getColumn(iColumnIndex);
		TableCellRenderer renderer = column.getHeaderRenderer();
		if (renderer == null)
			renderer = table.getTableHeader().getDefaultRenderer();
		Component comp = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, 0, 0);
		int iWidth = comp.getPreferredSize().width;
		for (int iRow = 0; iRow < table.getRowCount(); iRow++)
		{
			comp = table.prepareRenderer(table.getCellRenderer(iRow, iColumnIndex), iRow, iColumnIndex);
			iWidth = Math.max(iWidth, comp.getPreferredSize().width);
		}
		column.setPreferredWidth(iWidth + 2 * iMargin);
	}
}
