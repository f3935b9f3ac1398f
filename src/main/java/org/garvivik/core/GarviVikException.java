package org.garvivik.core;

/**
 * The unchecked exception of GarviVik, thrown where a GarviVik-specific state prevents an operation
 * (unknown index set, missing service, document not found ...).
 */
public class GarviVikException extends RuntimeException
{
	private static final long serialVersionUID = -2306614127329384431L;

	public GarviVikException()
	{
		super();
	}

	public GarviVikException(String message)
	{
		super(message);
	}

	public GarviVikException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Wraps checked exceptions, such as ParseException, so that callers need not declare them.
	 */
	public GarviVikException(Throwable cause)
	{
		super(cause);
	}
}
