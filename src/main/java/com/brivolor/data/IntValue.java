/*
 * Wraps a single int as a Value tagged INT; built without an argument it starts at 0, and toString
 * gives its decimal text.
 */
package com.brivolor.data;

/**
 * Holds one int value.
 */
public class IntValue extends Value
{
	static final long serialVersionUID = 1L;

	private int value;

	public IntValue()
	{
		this(0);
	}

	public IntValue(int value)
	{
		setType(Value.INT);
		setValue(value);
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
