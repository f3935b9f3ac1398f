package org.garvivik.core;

/**
 * The exception of GarviVik's own failures. It is unchecked, so the service and the views can
 * throw it without declaring it.
 */
public class GarviVikException extends RuntimeException
{
	public GarviVikException()
	{
		super();
	}

	public GarviVikException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public GarviVikException(String message)
	{
		super(message);
	}

	public GarviVikException(Throwable cause)
	{
		super(cause);
	}

	private static final long serialVersionUID = 1L;
}
