package com.brivolor.data;

import java.sql.Connection;
import java.sql.Statement;

/**
 * The batch transaction of one thread: the pooled connection it holds and the statement that
 * collects its batched SQL.
 */
public class LocalTransaction
{
	private Connection connection = null;
	private Thread threadUsed = null;
	private Statement statement = null;

	LocalTransaction(ConnectionPool pool, Connection conn, Thread thread, Statement stat)
	{
		connection = conn;
		threadUsed = thread;
		statement = stat;
	}

	public Connection getConnection()
	{
		return connection;
	}

	public Thread getThreadUsed()
	{
		return threadUsed;
	}

	public Statement getStatement()
	{
		return statement;
	}

	public void setStatement(Statement value)
	{
		statement = value;
	}
}
