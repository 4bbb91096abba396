package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

/**
 * An engine that imports files of the file system into an archive.
 */
public abstract class ImportEngine extends DistributedEngine
{
	public ImportEngine()
	{
		super();
	}

	public ImportEngine(String engineIdOrName) throws InitializeException
	{
		super(engineIdOrName);
	}

	public ImportEngine(String name, String xmlString) throws InitializeException
	{
		super(name, xmlString);
	}

	public ImportEngine(String name, DistributedEngineInitializer ei) throws InitializeException
	{
		super(name, ei);
	}

	/**
	 * Imports the files, named with their full paths, and returns their names.
	 */
	public abstract String[] importFiles(String[] fileNames) throws DataResourceException;
}
