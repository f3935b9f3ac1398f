// Stand-in for the org.kafkaRCP platform (not served): a view whose state the platform saves at exit
// and loads again when it reopens the view at the next start.
package org.kafkaRCP.core;

public interface RCPPersistentPlugin
{
	/** Saves the view's state and returns the ID under which it can be loaded again. */
	public String savePersistentData() throws Exception;

	public void loadPersistentData(String strPersistenceID) throws Exception;
}
