// Stand-in for de.dfki.inquisitor (not served): small helpers for single values.
package de.dfki.inquisitor.collections;

import java.util.Arrays;

public class ValueUtilz
{
	/** The value as String: null stays null, an array gives its elements' strings, anything else its toString(). */
	public static String asString(Object value)
	{
		if (value == null) return null;
		if (value instanceof Object[]) return Arrays.deepToString((Object[]) value);
		return value.toString();
	}
}
