/*
 * Wraps a byte array as a Value tagged BYTE_ARRAY; setValue keeps the caller's array itself, not a
 * copy.
 */
package com.brivolor.data;

/**
 * Holds an array of bytes.
 */
public class ByteArrayValue extends Value
{
	static final long serialVersionUID = 1L;

	private byte[] value;

	public ByteArrayValue()
	{
		this(null);
	}

	public ByteArrayValue(byte[] value)
	{
		setType(Value.BYTE_ARRAY);
		setValue(value);
	}

	public byte[] getValue()
	{
		return value;
	}

	public void setValue(byte[] value)
	{
		this.value = value;
	}

	public String toString()
	{
		// A null array prints as the text null; otherwise the bytes are decoded with the
		// platform's default charset.
		return value == null ? "null" : new String(value);
	}
}
