/*
 * Wraps a single float as a Value tagged FLOAT, starting at 0.0 when built without an argument;
 * toString gives Java's float text.
 */
package com.brivolor.data;

/**
 * Holds one float value.
 */
public class FloatValue extends Value
{
	static final long serialVersionUID = 1L;

	private float value;

	public FloatValue()
	{
		this(0f);
	}

	public FloatValue(float value)
	{
		setType(Value.FLOAT);
		setValue(value);
	}

	public float getValue()
	{
		return value;
	}

	public void setValue(float value)
	{
		this.value = value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
