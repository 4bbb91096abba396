package com.brivolor.security;

import com.brivolor.distributed.DistributedEngineInitializer;

/**
 * Settings of a SecurityEngine: the name of the database engine that holds its tables.
 */
public class SecurityEngineInitializer extends DistributedEngineInitializer
{
	private static final long serialVersionUID = -3302746810938512117L;

	private String databaseEngineName = null;

	public SecurityEngineInitializer()
	{
		super();
	}

	public SecurityEngineInitializer(String engineName)
	{
		super(engineName);
	}

	public String getDatabaseEngineName()
	{
		return databaseEngineName;
	}

	public void setDatabaseEngineName(String value)
	{
		databaseEngineName = value;
	}
}
