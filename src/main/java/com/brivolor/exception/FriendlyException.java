/*
 * A DataResourceException whose message GUIEngine.showFriendlyErrorDialog shows unchanged, even
 * when it is nested as a cause.
 */
package com.brivolor.exception;

public class FriendlyException extends DataResourceException
{
	public FriendlyException()
	{
		super();
	}

	public FriendlyException(String message)
	{
		super(message);
	}

	public FriendlyException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public FriendlyException(Throwable cause)
	{
		super(cause);
	}
}
