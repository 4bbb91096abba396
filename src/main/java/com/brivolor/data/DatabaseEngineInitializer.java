/*
 * Carries what a database engine needs to reach its database: the JDBC driver, URL, login,
 * shutdown statement and connection pool limits, on top of the inherited distributed engine
 * settings. When no URL is set, getDatabaseURL derives an HSQLDB file URL from the database name
 * (or else the engine name) and the working directory. Those values are read at each call, so set
 * them before asking for the URL.
 */
package com.brivolor.data;

import com.brivolor.distributed.DistributedEngineInitializer;

import java.io.File;

/**
 * Settings of a DatabaseEngine. The defaults open an embedded HSQLDB file database, named after
 * the database name, in the engine's working directory.
 */
public class DatabaseEngineInitializer extends DistributedEngineInitializer
{
	private static final long serialVersionUID = 4186524090377719542L;

	private String databaseName = null;
	private String auditEngineName = null;
	private String databaseDriver = "org.hsqldb.jdbc.JDBCDriver";
	/**
	 * Null means the default file database; see getDatabaseURL.
	 */
	private String databaseURL = null;
	private String databaseUser = "SA";
	private String databasePassword = "";
	/**
	 * Defaults to HSQLDB's own SHUTDOWN command, matching the default driver.
	 */
	private String databaseShutdownStatement = "SHUTDOWN";
	/**
	 * By default the pool settings are at most ten connections, one to start with.
	 */
	private int maxConnectionPoolSize = 10;
	private int initialConnectionPoolSize = 1;
	/**
	 * In milliseconds, so the default is thirty seconds.
	 */
	private long maxWaitTimeForConnectionsInUse = 30000L;

	public DatabaseEngineInitializer()
	{
		super();
	}

	public DatabaseEngineInitializer(String engineName)
	{
		super(engineName);
	}

	public String getDatabaseName()
	{
		return databaseName;
	}

	public void setDatabaseName(String value)
	{
		databaseName = value;
	}

	public String getAuditEngineName()
	{
		return auditEngineName;
	}

	public void setAuditEngineName(String value)
	{
		auditEngineName = value;
	}

	public String getDatabaseDriver()
	{
		return databaseDriver;
	}

	public void setDatabaseDriver(String value)
	{
		databaseDriver = value;
	}

	/**
	 * @return the URL set, or else the HSQLDB file database &lt;working directory&gt;/&lt;database
	 *         name&gt;.
	 */
	public String getDatabaseURL()
	{
		if (databaseURL != null)
		{
			return databaseURL;
		}
		// An unset database name falls back to the engine name.
		String name = databaseName != null ? databaseName : getEngineName();
		String wd = getWorkingDirectory();
		// Example: working directory /data and engine name store give jdbc:hsqldb:file:/data/store
		// on a system whose separator is '/'. With no working directory, the URL is
		// jdbc:hsqldb:file:store.
		return "jdbc:hsqldb:file:" + (wd != null ? wd + File.separator : "") + name;
	}

	public void setDatabaseURL(String value)
	{
		databaseURL = value;
	}

	public String getDatabaseUser()
	{
		return databaseUser;
	}

	public void setDatabaseUser(String value)
	{
		databaseUser = value;
	}

	public String getDatabasePassword()
	{
		return databasePassword;
	}

	public void setDatabasePassword(String value)
	{
		databasePassword = value;
	}

	public String getDatabaseShutdownStatement()
	{
		return databaseShutdownStatement;
	}

	public void setDatabaseShutdownStatement(String value)
	{
		databaseShutdownStatement = value;
	}

	public int getMaxConnectionPoolSize()
	{
		return maxConnectionPoolSize;
	}

	public void setMaxConnectionPoolSize(int value)
	{
		maxConnectionPoolSize = value;
	}

	public int getInitialConnectionPoolSize()
	{
		return initialConnectionPoolSize;
	}

	public void setInitialConnectionPoolSize(int value)
	{
		initialConnectionPoolSize = value;
	}

	public long getMaxWaitTimeForConnectionsInUse()
	{
		return maxWaitTimeForConnectionsInUse;
	}

	public void setMaxWaitTimeForConnectionsInUse(long value)
	{
		maxWaitTimeForConnectionsInUse = value;
	}
}
