// Stand-in for de.dfki.inquisitor (not served): the common part of the MultiValue maps, a map from a key to several values.
package de.dfki.inquisitor.collections;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from a key to several values. The values of a key are kept in a collection of the type given
 * to the constructor (LinkedList if none): a List keeps order and duplicates, a Set drops duplicates.
 * A key is only present while it has at least one value.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class MultiValueMap<K, V> implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected final Map<K, Collection<V>> m_hsKey2Values;

	protected final Class<? extends Collection> m_collectionType;



	protected MultiValueMap(Map<K, Collection<V>> emptyMap, Class<? extends Collection> collectionType)
	{
		m_hsKey2Values = emptyMap;
		m_collectionType = collectionType == null ? LinkedList.class : collectionType;
	}



	/** A new, empty value collection of this map's collection type. */
	protected Collection<V> newValueCollection()
	{
		try
		{
			return m_collectionType.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("collection type needs a public no-arg constructor: " + m_collectionType.getName(), e);
		}
	}



	/** Adds one value to the values of key. */
	public void add(K key, V value)
	{
		Collection<V> colValues = m_hsKey2Values.get(key);
		if (colValues == null)
		{
			colValues = newValueCollection();
			m_hsKey2Values.put(key, colValues);
		}
		colValues.add(value);
	}



	/** Adds all the given values to the values of key. */
	public void addAll(K key, Collection<? extends V> values)
	{
		for (V value : values)
			add(key, value);
	}



	/** Adds all key-value pairs of the other map. */
	public void addAll(MultiValueMap<? extends K, ? extends V> other)
	{
		for (Map.Entry<? extends K, ? extends Collection<? extends V>> entry : ((MultiValueMap<K, V>) other).m_hsKey2Values.entrySet())
			addAll(entry.getKey(), entry.getValue());
	}



	/** Adds all key-values pairs of a plain map from a key to its values (a null collection adds nothing). */
	public void addAll(Map<? extends K, ? extends Collection<? extends V>> map)
	{
		for (Map.Entry<? extends K, ? extends Collection<? extends V>> entry : map.entrySet())
			if (entry.getValue() != null) addAll(entry.getKey(), entry.getValue());
	}



	/**
	 * The values of key: the map's own collection, so changing it changes the map. For a key without values,
	 * a new empty collection (not stored in the map).
	 */
	public Collection<V> get(Object key)
	{
		Collection<V> colValues = m_hsKey2Values.get(key);
		return colValues != null ? colValues : newValueCollection();
	}



	/** The first value of key, or null if key has none. */
	public V getFirst(Object key)
	{
		Collection<V> colValues = m_hsKey2Values.get(key);
		if (colValues == null || colValues.isEmpty()) return null;
		return colValues.iterator().next();
	}



	/** The first value of key; if key has none, the first of defaultValue, or null if that is empty. */
	@SafeVarargs
	public final V getFirst(Object key, V... defaultValue)
	{
		if (containsKey(key)) return getFirst(key);
		return defaultValue == null || defaultValue.length == 0 ? null : defaultValue[0];
	}



	public boolean containsKey(Object key)
	{
		return m_hsKey2Values.containsKey(key);
	}



	/** The keys, as a live view. */
	public Set<K> keySet()
	{
		return m_hsKey2Values.keySet();
	}



	/** All values of all keys, in key order, as a new list. */
	public Collection<V> values()
	{
		ArrayList<V> llValues = new ArrayList<V>();
		for (Collection<V> colValues : m_hsKey2Values.values())
			llValues.addAll(colValues);
		return llValues;
	}



	/** One entry per key-value pair, in key order, as a new list. setValue on an entry does not change the map. */
	public List<Map.Entry<K, V>> entryList()
	{
		ArrayList<Map.Entry<K, V>> llEntries = new ArrayList<Map.Entry<K, V>>();
		for (Map.Entry<K, Collection<V>> entry : m_hsKey2Values.entrySet())
			for (V value : entry.getValue())
				llEntries.add(new AbstractMap.SimpleEntry<K, V>(entry.getKey(), value));
		return llEntries;
	}



	/** Removes key with all its values; returns them, or null if key had none. */
	public Collection<V> remove(Object key)
	{
		return m_hsKey2Values.remove(key);
	}



	/** Removes one occurrence of value from the values of key, and key when no value is left. */
	public boolean remove(Object key, Object value)
	{
		Collection<V> colValues = m_hsKey2Values.get(key);
		if (colValues == null || !colValues.remove(value)) return false;
		if (colValues.isEmpty()) m_hsKey2Values.remove(key);
		return true;
	}



	/** Replaces all values of key with the single value. */
	public void replace(K key, V value)
	{
		m_hsKey2Values.remove(key);
		add(key, value);
	}



	/** The number of key-value pairs. */
	public int valueSize()
	{
		int iSize = 0;
		for (Collection<V> colValues : m_hsKey2Values.values())
			iSize += colValues.size();
		return iSize;
	}



	public boolean isEmpty()
	{
		return m_hsKey2Values.isEmpty();
	}



	public void clear()
	{
		m_hsKey2Values.clear();
	}



	/** The map from each key to its value collection that backs this map (not a copy). */
	public Map<K, Collection<V>> internalHashMap()
	{
		return m_hsKey2Values;
	}



	/** Equal if the other is a MultiValue map with equal keys and equal value collections. */
	@Override
	public boolean equals(Object other)
	{
		return other instanceof MultiValueMap && m_hsKey2Values.equals(((MultiValueMap) other).m_hsKey2Values);
	}



	@Override
	public int hashCode()
	{
		return m_hsKey2Values.hashCode();
	}



	@Override
	public String toString()
	{
		return m_hsKey2Values.toString();
	}
}
