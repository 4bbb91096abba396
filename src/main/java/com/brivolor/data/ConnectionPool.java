package com.brivolor.data;

import com.brivolor.exception.DataResourceException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;

/**
 * A pool of JDBC connections to one database. The driver class is loaded by name; connections stay
 * in auto-commit, since the engines never commit.
 */
public class ConnectionPool
{
	private String url = null;
	private String user = null;
	private String password = null;
	private int maxSize = 0;
	private long maxWait = 0;
	private ArrayList<Connection> free = new ArrayList<Connection>();
	private int inUse = 0;

	/**
	 * Loads the driver and opens the initial connections.
	 *
	 * @param maxWait milliseconds getConnection waits for a connection when all are in use.
	 */
	public ConnectionPool(String driver, String url, String user, String password, int maxSize, int initialSize, long maxWait) throws DataResourceException
	{
		this.url = url;
		this.user = user;
		this.password = password;
		this.maxSize = maxSize;
		this.maxWait = maxWait;
		try
		{
			Class.forName(driver);
			for (int i = 0; i < initialSize && i < maxSize; i++)
			{
				free.add(open());
			}
		}
		catch (Exception e)
		{
			throw new DataResourceException("The connection pool for '" + url + "' cannot start: " + e.getMessage(), e);
		}
	}

	private Connection open() throws java.sql.SQLException
	{
		Connection conn = DriverManager.getConnection(url, user, password);
		conn.setAutoCommit(true);
		return conn;
	}

	/**
	 * Hands out a free connection, opens a new one below the maximum size, or waits for one to be
	 * closed back into the pool.
	 */
	public synchronized Connection getConnection() throws DataResourceException
	{
		long end = System.currentTimeMillis() + maxWait;
		try
		{
			while (true)
			{
				while (!free.isEmpty())
				{
					Connection conn = free.remove(free.size() - 1);
					if (!conn.isClosed())
					{
						inUse++;
						return conn;
					}
				}
				if (inUse < maxSize)
				{
					Connection conn = open();
					inUse++;
					return conn;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
				{
					throw new DataResourceException("No connection to '" + url + "' became free within " + maxWait + " ms.");
				}
				wait(left);
			}
		}
		catch (java.sql.SQLException e)
		{
			throw new DataResourceException(e.getMessage(), e);
		}
		catch (InterruptedException e)
		{
			throw new DataResourceException("Interrupted while waiting for a connection.", e);
		}
	}

	/**
	 * Returns a connection to the pool; a closed one is dropped.
	 */
	public synchronized void close(Connection conn)
	{
		if (conn == null)
		{
			return;
		}
		inUse--;
		try
		{
			if (!conn.isClosed())
			{
				free.add(conn);
			}
		}
		catch (java.sql.SQLException e)
		{
			// A connection whose state cannot be read is not reused.
		}
		notifyAll();
	}
}
