// Stand-in for the org.kafkaRCP platform (not served): receives the platform's global messages.
package org.kafkaRCP.core;

import java.util.Hashtable;

public interface RCPGlobalMessageListener
{
	public void getGlobalPlatformMessage(String strMessageID, Hashtable<Object, Object> hsMessageMetadata);
}
