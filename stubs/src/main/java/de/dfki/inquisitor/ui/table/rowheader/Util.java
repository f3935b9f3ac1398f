// Stand-in for de.dfki.inquisitor.ui.table.rowheader (not served): a row header with the row numbers
// of a table, shown in the scroll pane that holds the table.
package de.dfki.inquisitor.ui.table.rowheader;

import java.awt.Component;
import java.awt.event.HierarchyEvent;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

public class Util
{
	/** Gives the table a row header now or, if it is not yet in a scroll pane, when it is put into one. */
	public static void setRowHeader(final JTable table)
	{
		final JList<Integer> rowHeader = createRowHeader(table);
		if (!installRowHeader(table, rowHeader))
			table.addHierarchyListener(e -> {
				if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0)
					installRowHeader(table, rowHeader);
			});
	}

	static boolean installRowHeader(JTable table, JList<Integer> rowHeader)
	{
		if (!(table.getParent() instanceof JViewport))
			return false;
		JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, table);
		if (scrollPane == null)
			return false;
		scrollPane.setRowHeaderView(rowHeader);
		return true;
	}

	/** The row numbers 1 .. row count of the table. */
	static class RowNumberModel extends AbstractListModel<Integer>
	{
		private static final long serialVersionUID = 1L;
		final JTable m_table;

		RowNumberModel(JTable table)
		{
			m_table = table;
		}

		public int getSize()
		{
			return m_table.getRowCount();
		}

		public Integer getElementAt(int index)
		{
			return index + 1;
		}

		void changed()
		{
			fireContentsChanged(this, 0, Math.max(0, getSize() - 1));
		}
	}

	static JList<Integer> createRowHeader(final JTable table)
	{
		final RowNumberModel model = new RowNumberModel(table);
		table.getModel().addTableModelListener(e -> model.changed());
		JList<Integer> rowHeader = new JList<Integer>(model);
		rowHeader.setFixedCellHeight(table.getRowHeight());
		rowHeader.setFixedCellWidth(30);
		final TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
		rowHeader.setCellRenderer(new ListCellRenderer<Integer>()
		{
			public Component getListCellRendererComponent(JList<? extends Integer> list, Integer value, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				return headerRenderer.getTableCellRendererComponent(table, value, false, false, -1, -1);
			}
		});
		return rowHeader;
	}
}
