package com.brivolor.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization to and from bytes.
 */
public final class SerialUtility
{
	private SerialUtility()
	{
	}

	public static byte[] serialize(Serializable object) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * A missing class is reported as an IOException.
	 */
	public static Serializable deserialize(byte[] bytes) throws IOException
	{
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try
		{
			return (Serializable)in.readObject();
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * A deep copy made by serializing and deserializing.
	 */
	public static Serializable copy(Serializable object) throws IOException
	{
		return deserialize(serialize(object));
	}
}
