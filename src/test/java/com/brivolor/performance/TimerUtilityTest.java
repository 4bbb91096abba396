/*
 * Tests three things in TimerUtility: what main prints, how millisecond values are formatted as
 * units, and the per-thread stack of nested timers.
 */
package com.brivolor.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TimerUtilityTest
{
	/** Main prints the current time in milliseconds. */
	@Test
	public void mainPrintsTheTime()
	{
		// System.out is swapped for an in-memory stream and restored in finally, so a main that
		// fails does not leave the console redirected.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long before = System.currentTimeMillis();
		System.setOut(new PrintStream(out, true));
		try
		{
			TimerUtility.main(new String[0]);
		}
		finally
		{
			System.setOut(old);
		}
		long printed = Long.parseLong(out.toString().trim());
		assertTrue(printed >= before && printed <= System.currentTimeMillis());
	}

	/** The largest unit that reaches 1 is used. */
	@Test
	public void timeAsUnit()
	{
		// 90000 ms is under an hour but at least a minute, so it is shown as 1.5 minutes. 500 ms
		// does not reach a second, so it stays in whole milliseconds with no decimal.
		assertEquals("1.5 minutes", TimerUtility.getTimeAsUnit(90000));
		assertEquals("2.0 hours", TimerUtility.getTimeAsUnit(7200000));
		assertEquals("1.0 seconds", TimerUtility.getTimeAsUnit(1000));
		assertEquals("500 milliseconds", TimerUtility.getTimeAsUnit(500));
	}

	/** Nested timers stop innermost first; with none running stopTimer gives -1. */
	@Test
	public void nestedTimers() throws Exception
	{
		assertEquals(-1L, TimerUtility.stopTimer());
		TimerUtility.startTimer();
		Thread.sleep(30);
		TimerUtility.startTimer();
		assertEquals(2, TimerUtility.getCurrentThreadTimerCount());
		// The inner timer is stopped first, so its time is at most the outer one, which covers the
		// 30 ms sleep.
		long inner = TimerUtility.stopTimer();
		long outer = TimerUtility.stopTimer();
		assertTrue(outer >= 30 && outer >= inner);
		assertEquals(0, TimerUtility.getCurrentThreadTimerCount());
		TimerUtility.startTimer();
		// stopAllCurrentThreadTimers empties this thread's stack, so the next stop gives -1 again.
		TimerUtility.stopAllCurrentThreadTimers();
		assertEquals(-1L, TimerUtility.stopTimer());
	}
}
