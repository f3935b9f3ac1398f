// Stand-in for de.dfki.inquisitor.ui.table (not served): orders the rows of a table model's data
// vector by the values of one column.
package de.dfki.inquisitor.ui.table;

import java.util.Comparator;
import java.util.List;

public class ComparableColumnComparator implements Comparator<Object>
{
	protected int m_iColumnIndex;
	protected boolean m_bAscending;

	public ComparableColumnComparator(int iColumnIndex, boolean bAscending)
	{
		m_iColumnIndex = iColumnIndex;
		m_bAscending = bAscending;
	}

	/** Compares two rows (lists of cell values); empty cells come first, values of different classes by their text. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(Object row1, Object row2)
	{
		Object o1 = ((List<?>) row1).get(m_iColumnIndex);
		Object o2 = ((List<?>) row2).get(m_iColumnIndex);
		int iResult;
		if (o1 == null || o2 == null)
			iResult = o1 == o2 ? 0 : (o1 == null ? -1 : 1);
		else if (o1 instanceof Comparable && o1.getClass() == o2.getClass())
			iResult = ((Comparable) o1).compareTo(o2);
		else
			iResult = o1.toString().compareTo(o2.toString());
		return m_bAscending ? iResult : -iResult;
	}
}
