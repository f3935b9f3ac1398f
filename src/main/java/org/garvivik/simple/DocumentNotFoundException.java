package org.garvivik.simple;

import org.garvivik.core.GarviVikException;

/**
 * Thrown when a document that a request names by an attribute value is not in the index.
 */
public class DocumentNotFoundException extends GarviVikException
{
	/**
	 * The message names the looked-up attribute and value, for example "query document leechId:x
	 * not found".
	 */
	public DocumentNotFoundException(String message)
	{
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
