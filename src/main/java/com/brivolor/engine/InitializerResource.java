package com.brivolor.engine;

import com.brivolor.exception.DataResourceException;

/**
 * Holds an engine's initializer in memory; subclasses store it somewhere when asked to save.
 */
public class InitializerResource
{
	private EngineInitializer initializer = null;

	public InitializerResource()
	{
	}

	public EngineInitializer getInitializer() throws DataResourceException
	{
		return initializer;
	}

	public void setInitializer(EngineInitializer value) throws DataResourceException
	{
		setInitializer(value, false);
	}

	/**
	 * @param save ignored here: an in-memory resource has nowhere to save to.
	 */
	public void setInitializer(EngineInitializer value, boolean save) throws DataResourceException
	{
		initializer = value;
	}
}
