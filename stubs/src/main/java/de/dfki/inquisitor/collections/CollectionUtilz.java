// Stand-in for de.dfki.inquisitor (not served): small helpers for collections.
package de.dfki.inquisitor.collections;

import java.util.Collection;
import java.util.HashSet;

public class CollectionUtilz
{
	/** A new HashSet with the given elements. */
	@SafeVarargs
	public static <T> HashSet<T> createHashSet(T... elements)
	{
		HashSet<T> hsElements = new HashSet<T>();
		for (T element : elements)
			hsElements.add(element);
		return hsElements;
	}



	/** True if the collection is null or has no elements. */
	public static boolean nullOrEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}
}
