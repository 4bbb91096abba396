package com.brivolor.distributed;

import com.brivolor.exception.DataResourceException;

import java.io.Serializable;

/**
 * Base of the transfer protocols. The class name names what the protocol is used for.
 */
public abstract class Protocol
{
	private String className = null;

	public Protocol( String className )
	{
		this.className = className;
	}

	public String getClassName()
	{
		return className;
	}

	public abstract Serializable receiveObject() throws DataResourceException;

	public abstract void sendObject( Serializable object ) throws DataResourceException;

	public abstract boolean isValid();

	public abstract void close();
}
