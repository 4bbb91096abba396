/*
 * Checked exception that EngineGUIInterface.showGUI throws when the user cancels the settings
 * window.
 */
package com.brivolor.exception;

public class VetoException extends BaseException
{
	public VetoException()
	{
		super();
	}

	public VetoException(String message)
	{
		super(message);
	}

	public VetoException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public VetoException(Throwable cause)
	{
		super(cause);
	}
}
