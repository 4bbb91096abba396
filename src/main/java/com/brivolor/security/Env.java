package com.brivolor.security;

import java.io.Serializable;

/**
 * One named environment entry (for example a system property) and its value.
 */
public class Env implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public Env(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String toString()
	{
		return name + "=" + value;
	}
}
