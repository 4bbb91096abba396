package com.brivolor.distributed;

import java.io.Serializable;

/**
 * A method call sent through a NetworkEngine, and its result.
 */
public class DispatchPacket implements Serializable
{
	private static final long serialVersionUID = 1L;

	private DispatchType dispatchType = null;
	private String methodName = null;
	private Serializable[] arguments = null;
	private String callingEngineName = null;
	private Serializable result = null;

	public DispatchPacket()
	{
	}

	public DispatchType getDispatchType()
	{
		return dispatchType;
	}

	public void setDispatchType(DispatchType value)
	{
		dispatchType = value;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public void setMethodName(String value)
	{
		methodName = value;
	}

	public Serializable[] getArguments()
	{
		return arguments;
	}

	public void setArguments(Serializable[] value)
	{
		arguments = value;
	}

	/**
	 * Only the engine's name travels with the packet.
	 */
	public void setCallingEngine(DistributedEngine value)
	{
		callingEngineName = (value == null) ? null : value.getName();
	}

	public String getCallingEngineName()
	{
		return callingEngineName;
	}

	/** @return the call's return value, or the Throwable it threw. */
	public Serializable getResult()
	{
		return result;
	}

	public void setResult(Serializable value)
	{
		result = value;
	}
}
