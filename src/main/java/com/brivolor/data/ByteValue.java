/*
 * Wraps a single byte as a Value tagged BYTE, starting at 0 when built without an argument.
 */
package com.brivolor.data;

/**
 * Holds one byte value.
 */
public class ByteValue extends Value
{
	static final long serialVersionUID = 1L;

	private byte value;

	public ByteValue()
	{
		this((byte)0);
	}

	public ByteValue(byte value)
	{
		setType(Value.BYTE);
		setValue(value);
	}

	public byte getValue()
	{
		return value;
	}

	public void setValue(byte value)
	{
		this.value = value;
	}

	/**
	 * Prints the signed number, so (byte)200 shows as -56.
	 */
	public String toString()
	{
		return String.valueOf(value);
	}
}
