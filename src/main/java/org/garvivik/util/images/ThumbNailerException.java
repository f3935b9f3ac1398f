package org.garvivik.util.images;

/**
 * simple exception class used by teh ThumbNailer service
 * 
 */
public class ThumbNailerException extends RuntimeException
{

	/**
	 * Fixed serial version keeps serialized instances of this exception readable across builds
	 * while its fields stay unchanged.
	 */
	private static final long serialVersionUID = -7275839848673476872L;

	/**
     * @see RuntimeException#RuntimeException
     */
	public ThumbNailerException()
	{
		super();
	}
	
	/**
     * @see RuntimeException#RuntimeException
     */
	public ThumbNailerException(String strDescription, Throwable cause)
	{
		super(strDescription, cause);
	}

	/**
     * @see RuntimeException#RuntimeException
     */
	public ThumbNailerException(String strDescription)
	{
		super(strDescription);
	}

	/**
     * @see RuntimeException#RuntimeException
     */
	public ThumbNailerException(Throwable cause)
	{
		super(cause);
	}

}
