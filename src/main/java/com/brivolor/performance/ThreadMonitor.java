/*
 * Starts a single thread whose run method does nothing, so that thread ends as soon as it starts.
 */
package com.brivolor.performance;

public final class ThreadMonitor extends Thread
{

	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	public void run()
	{
		// do nothing		
	}
	
	public static void main(String [] args)
	{
		ThreadMonitor tm = new ThreadMonitor();
		tm.start();
	}
}
