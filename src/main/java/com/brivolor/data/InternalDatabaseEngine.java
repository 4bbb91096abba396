package com.brivolor.data;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

/**
 * A DatabaseEngine whose database runs embedded in this process (HSQLDB, the default settings).
 */
public class InternalDatabaseEngine extends DatabaseEngine
{
	public InternalDatabaseEngine(String name) throws InitializeException
	{
		super(name);
	}

	/**
	 * Writes the embedded database's changes into its files (HSQLDB CHECKPOINT).
	 */
	public void checkPoint() throws DataResourceException
	{
		execute("CHECKPOINT", false, false, false, false, false, true);
	}
}
