// Stand-in for de.dfki.inquisitor (not served): a map from a key to several values that keeps the keys sorted.
package de.dfki.inquisitor.collections;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeMap;

@SuppressWarnings("rawtypes")
public class MultiValueTreeMap<K, V> extends MultiValueMap<K, V>
{
	private static final long serialVersionUID = 1L;



	/** Keys in their natural order, values of a key kept in a LinkedList. */
	public MultiValueTreeMap()
	{
		this((Class<? extends Collection>) null);
	}



	/** Keys in their natural order, values of a key kept in a new collection of collectionType. */
	public MultiValueTreeMap(Class<? extends Collection> collectionType)
	{
		super(new TreeMap<K, Collection<V>>(), collectionType);
	}



	/** Keys in the order of keyComparator, values of a key kept in a new collection of collectionType. */
	public MultiValueTreeMap(Comparator<? super K> keyComparator, Class<? extends Collection> collectionType)
	{
		super(new TreeMap<K, Collection<V>>(keyComparator), collectionType);
	}
}
