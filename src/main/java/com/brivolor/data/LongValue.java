/*
 * Wraps a single long as a Value tagged LONG; built without an argument it starts at 0, and
 * toString gives its decimal text.
 */
package com.brivolor.data;

/**
 * Holds one long value.
 */
public class LongValue extends Value
{
	static final long serialVersionUID = 1L;

	private long value;

	public LongValue()
	{
		this(0L);
	}

	public LongValue(long value)
	{
		setType(Value.LONG);
		setValue(value);
	}

	public long getValue()
	{
		return value;
	}

	public void setValue(long value)
	{
		this.value = value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
