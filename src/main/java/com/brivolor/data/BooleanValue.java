/*
 * Wraps a single boolean as a Value tagged BOOLEAN; built without an argument it starts at false,
 * and toString gives "true" or "false".
 */
package com.brivolor.data;

/**
 * Holds one boolean value.
 */
public class BooleanValue extends Value
{
	static final long serialVersionUID = 1L;

	private boolean value;

	public BooleanValue()
	{
		this(false);
	}

	public BooleanValue(boolean value)
	{
		setType(Value.BOOLEAN);
		setValue(value);
	}

	public boolean getValue()
	{
		return value;
	}

	public void setValue(boolean value)
	{
		this.value = value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
