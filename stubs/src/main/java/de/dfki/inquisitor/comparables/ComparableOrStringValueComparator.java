// Stand-in for de.dfki.inquisitor (not served): compares values by their natural order where possible, else by their strings.
package de.dfki.inquisitor.comparables;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares two values by their natural order if they are Comparable to each other (e.g. two Floats), otherwise by their
 * toString(). Null comes first. With bAscending false the order is reversed (largest first).
 */
public class ComparableOrStringValueComparator implements Comparator<Object>, Serializable
{
	private static final long serialVersionUID = 1L;

	protected final boolean m_bAscending;



	public ComparableOrStringValueComparator(boolean bAscending)
	{
		m_bAscending = bAscending;
	}



	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(Object o1, Object o2)
	{
		int iResult;
		if (o1 == null || o2 == null)
			iResult = o1 == o2 ? 0 : o1 == null ? -1 : 1;
		else if (o1 instanceof Comparable && (o1.getClass().isInstance(o2) || o2.getClass().isInstance(o1)))
			iResult = ((Comparable) o1).compareTo(o2);
		else
			iResult = o1.toString().compareTo(o2.toString());
		return m_bAscending ? iResult : -Integer.signum(iResult);
	}
}
