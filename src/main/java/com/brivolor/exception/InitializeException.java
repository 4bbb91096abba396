/*
 * Checked exception for setup failures, such as unreadable or wrong engine XML;
 * XMLInitializerResource wraps DataResourceException in it.
 */
package com.brivolor.exception;

public class InitializeException extends BaseException
{
	public InitializeException()
	{
		super();
	}

	public InitializeException(String message)
	{
		super(message);
	}

	public InitializeException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public InitializeException(Throwable cause)
	{
		super(cause);
	}
}
