package com.brivolor.data;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;

/**
 * Keeps the local (batch) transaction of each thread.
 */
public class DispatchTransaction
{
	private static HashMap<Thread, LocalTransaction> transactions = new HashMap<Thread, LocalTransaction>();

	private DispatchTransaction()
	{
	}

	/**
	 * @return the current thread's local transaction, or null.
	 */
	public static LocalTransaction getLocalTransaction()
	{
		synchronized (transactions)
		{
			return transactions.get(Thread.currentThread());
		}
	}

	public static LocalTransaction addLocalTransaction(ConnectionPool pool, Connection conn, Thread thread, Statement stat)
	{
		LocalTransaction lt = new LocalTransaction(pool, conn, thread, stat);
		synchronized (transactions)
		{
			transactions.put(thread, lt);
		}
		return lt;
	}

	public static void removeLocalTransaction(Thread thread)
	{
		synchronized (transactions)
		{
			transactions.remove(thread);
		}
	}

	/**
	 * @return a transaction when the connection belongs to the current thread's local transaction
	 *         (so it must stay open), else null.
	 */
	public static DispatchTransaction registerTransaction(ConnectionPool pool, Connection conn)
	{
		LocalTransaction lt = getLocalTransaction();
		if (lt != null && lt.getConnection() == conn)
		{
			return new DispatchTransaction();
		}
		return null;
	}
}
