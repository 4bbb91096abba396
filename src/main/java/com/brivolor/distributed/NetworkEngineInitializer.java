/*
 * Settings for a network engine; it adds nothing to the distributed engine settings and only
 * passes the engine name up.
 */
package com.brivolor.distributed;

/**
 * The settings of a NetworkEngine.
 */
public class NetworkEngineInitializer extends DistributedEngineInitializer
{
	private static final long serialVersionUID = 1L;

	public NetworkEngineInitializer()
	{
		super();
	}

	public NetworkEngineInitializer(String engineName)
	{
		super(engineName);
	}
}
