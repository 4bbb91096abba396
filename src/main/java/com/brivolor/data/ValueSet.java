package com.brivolor.data;

import java.io.Serializable;

/**
 * The named values of one row.
 */
public class ValueSet implements Serializable
{
	static final long serialVersionUID = 1L;

	private Value[] values = null;

	public Value[] getValues()
	{
		return values;
	}

	public void setValues(Value[] values)
	{
		this.values = values;
	}

	/**
	 * The first value whose name matches, ignoring case (databases may give names in upper case),
	 * or null.
	 */
	public Value getValue(String name)
	{
		if (values != null)
		{
			for (int i = 0; i < values.length; i++)
			{
				if (values[i] != null && values[i].getName() != null && values[i].getName().equalsIgnoreCase(name))
				{
					return values[i];
				}
			}
		}
		return null;
	}

	public String toString()
	{
		StringBuilder b = new StringBuilder();
		if (values != null)
		{
			for (int i = 0; i < values.length; i++)
			{
				if (i > 0)
				{
					b.append(", ");
				}
				b.append(values[i] == null ? null : values[i].getName()).append('=').append(values[i]);
			}
		}
		return b.toString();
	}
}
