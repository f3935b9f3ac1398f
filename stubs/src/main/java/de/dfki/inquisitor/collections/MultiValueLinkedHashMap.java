// Stand-in for de.dfki.inquisitor (not served): a map from a key to several values that keeps the keys in insertion order.
package de.dfki.inquisitor.collections;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class MultiValueLinkedHashMap<K, V> extends MultiValueMap<K, V>
{
	private static final long serialVersionUID = 1L;



	/** Values of a key kept in a LinkedList. */
	public MultiValueLinkedHashMap()
	{
		this((Class<? extends Collection>) null);
	}



	/** Values of a key kept in a new collection of collectionType (e.g. LinkedList.class, LinkedHashSet.class). */
	public MultiValueLinkedHashMap(Class<? extends Collection> collectionType)
	{
		super(new LinkedHashMap<K, Collection<V>>(), collectionType);
	}



	/** A copy of a plain map from a key to its values. */
	public MultiValueLinkedHashMap(Map<? extends K, ? extends Collection<? extends V>> map, Class<? extends Collection> collectionType)
	{
		this(collectionType);
		addAll(map);
	}
}
