package com.brivolor.data;

import java.io.Serializable;

/**
 * A key and the label shown for it.
 */
public class Couple implements Serializable
{
	static final long serialVersionUID = 1L;

	private String key;
	private String label;

	public Couple(String key, String label)
	{
		this.key = key;
		this.label = label;
	}

	public String getKey()
	{
		return key;
	}

	public String getLabel()
	{
		return label;
	}
}
