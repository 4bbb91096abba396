package com.brivolor.performance;

import org.junit.Test;

public class ThreadMonitorTest
{
	/** Main starts a monitor thread, which ends at once since it does nothing. */
	@Test(timeout = 5000)
	public void mainStartsAThreadThatEnds() throws Exception
	{
		ThreadMonitor.main(new String[0]);
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t instanceof ThreadMonitor)
			{
				t.join();
			}
		}
	}
}
