package org.garvivik.index.thumbnails;

/**
 * In case something goes wrong during thumbnail generation.
 * 
 * 
 */
public class ThumbNailerException extends RuntimeException {

	/**
	 * Fixed for serialization compatibility; change it only together with the class shape.
	 */
	private static final long	serialVersionUID	= -7275839848673476872L;

	/**
	 * Unchecked, so callers of the constructors that load configuration need not declare it.
	 */
	public ThumbNailerException() {
		super();
	}

	/**
	 * @param message
	 * @param cause
	 */
	public ThumbNailerException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public ThumbNailerException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public ThumbNailerException(Throwable cause) {
		super(cause);
	}

}
