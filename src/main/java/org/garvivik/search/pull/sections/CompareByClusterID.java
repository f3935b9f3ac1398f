package org.garvivik.search.pull.sections;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders document-to-cluster entries by their cluster ID, so the documents of one cluster come one after
 * the other.
 */
public class CompareByClusterID implements Comparator<Map.Entry<String, Integer>>
{
	@Override
	public int compare(Map.Entry<String, Integer> entry1, Map.Entry<String, Integer> entry2)
	{
		// Sorts by ascending cluster id. The sort is stable, so equal ids keep their entry-set
		// order.
		return entry1.getValue().compareTo(entry2.getValue());
	}
}
