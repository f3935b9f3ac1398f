/*
 * Contract for objects whose string identifier can be read and replaced.
 */
package org.garvivik.util.lucene;

public interface DynaQIDentifiable
{
	public String getStringID();

	public void setStringID(String strIdentity);
}
