package com.brivolor.io;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogPrintStreamTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@AfterClass
	public static void forgetLogFile() throws Exception
	{
		LogTest.forgetLogFile();
	}

	/** Only the len bytes from off reach the log, not the rest of the buffer, with no second line end. */
	@Test
	public void writeLogsOnlyTheGivenSlice() throws Exception
	{
		Log.initialize(new File(tmp.getRoot(), "t.log").getPath());
		Log.setLogAll(true);
		try
		{
			new LogPrintStream("out").write("xxab\nyy".getBytes(), 2, 3);
		}
		finally
		{
			Log.setLogAll(false);
		}
		File[] logs = tmp.getRoot().listFiles();
		assertEquals(1, logs.length);
		assertEquals("ab\n", new String(FileUtility.read(logs[0])));
	}

	/** Engine.log on one thread and System.out on another must not wait on each other's lock. */
	@Test
	public void logAndDirectPrintsFromTwoThreadsBothFinish() throws Exception
	{
		com.brivolor.engine.Engine.log("start");
		Thread t = new Thread(() -> { for (int i = 0; i < 2000; i++) com.brivolor.engine.Engine.log("engine " + i); });
		Thread u = new Thread(() -> { for (int i = 0; i < 2000; i++) System.out.println("direct " + i); });
		t.setDaemon(true);
		u.setDaemon(true);
		t.start();
		u.start();
		t.join(20000);
		u.join(20000);
		assertEquals(false, t.isAlive() || u.isAlive());
	}
}
