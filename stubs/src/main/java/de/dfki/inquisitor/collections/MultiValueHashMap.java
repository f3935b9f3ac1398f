// Stand-in for de.dfki.inquisitor (not served): a map from a key to several values, backed by a HashMap.
package de.dfki.inquisitor.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class MultiValueHashMap<K, V> extends MultiValueMap<K, V>
{
	private static final long serialVersionUID = 1L;



	/** Values of a key kept in a LinkedList. */
	public MultiValueHashMap()
	{
		this((Class<? extends Collection>) null);
	}



	/** Values of a key kept in a new collection of collectionType (e.g. LinkedList.class, HashSet.class). */
	public MultiValueHashMap(Class<? extends Collection> collectionType)
	{
		super(new HashMap<K, Collection<V>>(), collectionType);
	}



	/** A copy of a plain map from a key to its values. */
	public MultiValueHashMap(Map<? extends K, ? extends Collection<? extends V>> map, Class<? extends Collection> collectionType)
	{
		this(collectionType);
		addAll(map);
	}



	@Override
	public HashMap<K, Collection<V>> internalHashMap()
	{
		return (HashMap<K, Collection<V>>) m_hsKey2Values;
	}
}
