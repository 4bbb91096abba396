/*
 * Wraps a single double as a Value tagged DOUBLE, starting at 0.0; toString uses Java's double
 * text, so 1e10 prints as 1.0E10.
 */
package com.brivolor.data;

/**
 * Holds one double value.
 */
public class DoubleValue extends Value
{
	static final long serialVersionUID = 1L;

	private double value;

	public DoubleValue()
	{
		this(0d);
	}

	public DoubleValue(double value)
	{
		setType(Value.DOUBLE);
		setValue(value);
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
