/*
 * Wraps a single short as a Value tagged SHORT, starting at 0; setValue takes a short, so callers
 * narrow wider numbers themselves.
 */
package com.brivolor.data;

/**
 * Holds one short value.
 */
public class ShortValue extends Value
{
	static final long serialVersionUID = 1L;

	private short value;

	public ShortValue()
	{
		this((short)0);
	}

	public ShortValue(short value)
	{
		setType(Value.SHORT);
		setValue(value);
	}

	public short getValue()
	{
		return value;
	}

	public void setValue(short value)
	{
		this.value = value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
