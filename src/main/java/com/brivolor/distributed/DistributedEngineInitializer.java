package com.brivolor.distributed;

import com.brivolor.engine.EngineInitializer;

/**
 * The settings of a DistributedEngine: the network engine it dispatches through, and whether its
 * settings come from that network engine's store.
 */
public class DistributedEngineInitializer extends EngineInitializer
{
	private static final long serialVersionUID = 1L;

	private String networkEngineName = null;
	private boolean settingsFromNetworkEngine = false;

	public DistributedEngineInitializer()
	{
		super();
	}

	public DistributedEngineInitializer(String engineName)
	{
		super(engineName);
	}

	public String getNetworkEngineName()
	{
		return networkEngineName;
	}

	public void setNetworkEngineName(String value)
	{
		networkEngineName = value;
	}

	public boolean getSettingsFromNetworkEngine()
	{
		return settingsFromNetworkEngine;
	}

	public void setSettingsFromNetworkEngine(boolean value)
	{
		settingsFromNetworkEngine = value;
	}
}
