/*
 * A DataResourceException subtype, so a handler that catches DataResourceException also gets it;
 * its constructors only forward to the parent.
 */
package com.brivolor.exception;

public class DataResourcePrimaryFunctionException extends DataResourceException
{
	public DataResourcePrimaryFunctionException()
	{
		super();
	}

	public DataResourcePrimaryFunctionException(String message)
	{
		super(message);
	}

	public DataResourcePrimaryFunctionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DataResourcePrimaryFunctionException(Throwable cause)
	{
		super(cause);
	}
}
