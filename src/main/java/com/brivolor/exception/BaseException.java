package com.brivolor.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base of the checked exceptions of the engines.
 */
public class BaseException extends Exception
{
	public BaseException()
	{
		super();
	}

	public BaseException(String message)
	{
		super(message);
	}

	public BaseException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public BaseException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Returns the stack trace of the throwable as text.
	 */
	public static String getStringFromThrowable(Throwable t)
	{
		if (t == null)
		{
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
