/*
 * Checked exception for data that cannot be read, written or sent, such as by
 * EmailEngine.sendEmail and EngineInitializer.save.
 */
package com.brivolor.exception;

public class DataResourceException extends BaseException
{
	public DataResourceException()
	{
		super();
	}

	public DataResourceException(String message)
	{
		super(message);
	}

	public DataResourceException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DataResourceException(Throwable cause)
	{
		super(cause);
	}
}
