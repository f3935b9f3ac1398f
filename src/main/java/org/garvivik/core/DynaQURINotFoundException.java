package org.garvivik.core;

/**
 * Adds only the four usual constructors, each delegating unchanged to GarviVikException.
 */
public class DynaQURINotFoundException extends GarviVikException
{
	public DynaQURINotFoundException()
	{
		super();
	}

	public DynaQURINotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DynaQURINotFoundException(String message)
	{
		super(message);
	}

	public DynaQURINotFoundException(Throwable cause)
	{
		super(cause);
	}

	private static final long serialVersionUID = 8317129753714055831L;
}
