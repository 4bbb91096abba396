package com.brivolor.data;

import java.io.Serializable;

/**
 * A name and the choices (key and label) offered for it.
 */
public class ValueChoice implements Serializable
{
	static final long serialVersionUID = 1L;

	private String name = null;
	private Couple[] values = null;

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		name = value;
	}

	public Couple[] getValues()
	{
		return values;
	}

	public void setValues(Couple[] value)
	{
		values = value;
	}
}
