/*
 * Pairs a name with an array of texts for serialization; both start null, and setValues keeps the
 * caller's array itself rather than a copy.
 */
package com.brivolor.data;

import java.io.Serializable;

/**
 * A name and its list of texts.
 */
public class StringPair implements Serializable
{
	static final long serialVersionUID = 1L;

	private String name = null;
	private String[] values = null;

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		name = value;
	}

	public String[] getValues()
	{
		return values;
	}

	public void setValues(String[] value)
	{
		values = value;
	}
}
