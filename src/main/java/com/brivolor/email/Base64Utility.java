package com.brivolor.email;

import com.brivolor.io.SerialUtility;

import java.io.IOException;
import java.io.Serializable;
import java.util.Base64;

/**
 * Base64 text of bytes, and of serialized objects.
 */
public final class Base64Utility
{
	private Base64Utility()
	{
	}

	public static String encode(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Base64 of the object's Java serialization.
	 */
	public static String encode(Serializable object) throws IOException
	{
		return encode(SerialUtility.serialize(object));
	}

	/**
	 * Line breaks and blanks in the text are skipped; text that is not Base64 throws an IOException.
	 */
	public static byte[] decode(String text) throws IOException
	{
		try
		{
			return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException("Not Base64 text: " + e.getMessage(), e);
		}
	}

	public static Object decodeAsObject(String text) throws IOException
	{
		return SerialUtility.deserialize(decode(text));
	}
}
