/*
 * Checked exception for image work, thrown by ImageUtility.convertColor when it is given an
 * unknown colour format name.
 */
package com.brivolor.exception;

public class ImageException extends BaseException
{
	public ImageException()
	{
		super();
	}

	public ImageException(String message)
	{
		super(message);
	}

	public ImageException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ImageException(Throwable cause)
	{
		super(cause);
	}
}
