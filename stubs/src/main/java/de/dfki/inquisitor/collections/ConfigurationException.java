// Stand-in for de.dfki.inquisitor (not served): a configuration entry is missing or not as expected.
package de.dfki.inquisitor.collections;

/**
 * A configuration entry is missing or not as expected (e.g. a key that should have exactly one value has none or
 * several). Unchecked, as the callers use it: they declare and catch it where they want, and chain the getters freely.
 */
public class ConfigurationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;



	public ConfigurationException(String strMessage)
	{
		super(strMessage);
	}
}
