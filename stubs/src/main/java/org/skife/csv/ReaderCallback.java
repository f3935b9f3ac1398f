// Stand-in for org.skife.csv (not served): the callback that receives the parsed rows one at a time.
package org.skife.csv;

public interface ReaderCallback
{
	/**
	 * @param fields the cells of one row; an empty array for a blank line
	 */
	public void onRow(String[] fields);
}
