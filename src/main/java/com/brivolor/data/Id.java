package com.brivolor.data;

import java.io.Serializable;

/**
 * Base of the identifiers. The type tells which kind of object the id belongs to (0 file, 1 folder ...).
 */
public abstract class Id implements Serializable
{
	static final long serialVersionUID = 1L;

	/** The id's text, kept by the subclasses that hold one. */
	protected String value = null;

	private int type = 0;

	public int getType()
	{
		return type;
	}

	public void setType(int value)
	{
		type = value;
	}
}
