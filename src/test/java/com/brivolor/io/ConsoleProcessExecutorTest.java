/*
 * Runs /bin/sh scripts through ConsoleProcessExecutor and checks the bytes and exit code reported
 * to Recorder, a listener that counts starts, copies each stdout and stderr byte and records the
 * finish. keptResults reads two private static fields by reflection while holding the executor's
 * lock, to show that per-thread results are dropped. Other tests cover start() returning the
 * output when there is no listener, a veto at the start, refused programs, and start() not
 * blocking while the program waits for input.
 */
package com.brivolor.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * ConsoleProcessExecutor runs a program with per-byte callbacks; executeProgram returns its
 * standard output.
 */
public class ConsoleProcessExecutorTest
{
	/** Records the events it is given; vetoes the start when asked to. */
	static class Recorder implements ConsoleProcessListener
	{
		/**
		 * When true, the start callback throws VetoException after counting the start.
		 */
		final boolean veto;
		int started = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		byte[] output = null;
		int code = -99;
		/**
		 * Volatile because the finish callback sets it while the test polls it from its own
		 * thread.
		 */
		volatile boolean finished = false;

		Recorder(boolean veto)
		{
			this.veto = veto;
		}

		public void consoleProcessStarted(String f, Process p, ConsoleProcessExecutor self) throws VetoException
		{
			started++;
			if (veto)
			{
				throw new VetoException("no");
			}
		}

		/**
		 * Synchronized with the error callback, so writes to the buffers do not interleave while
		 * the test reads them.
		 */
		public synchronized void consoleProcessOutput(String f, Process p, byte value)
		{
			out.write(value);
		}

		public synchronized void consoleProcessError(String f, Process p, byte value)
		{
			err.write(value);
		}

		public void consoleProcessInput(String f, Process p, byte value)
		{
		}

		public void consoleProcessExecutionError(String f, Process p, Throwable t)
		{
		}

		public void consoleProcessFinished(String f, Process p, byte[] output, int code)
		{
			this.output = output;
			this.code = code;
			finished = true;
		}
	}

	/**
	 * Writes ab to stdout and c to stderr, then exits with 3, so each stream and the exit code can
	 * be checked on its own.
	 */
	static final String[] SCRIPT = { "-c", "printf ab; printf c >&2; exit 3" };

	/** The number of results kept for wait threads, read under the executor's lock. */
	static int keptResults() throws Exception
	{
		Field map = ConsoleProcessExecutor.class.getDeclaredField("threadResults");
		Field lock = ConsoleProcessExecutor.class.getDeclaredField("criticalSection");
		map.setAccessible(true);
		lock.setAccessible(true);
		// Synchronizing on the static lock object keeps the map from changing while its size is
		// read.
		synchronized (lock.get(null))
		{
			return ((Map<?, ?>) map.get(null)).size();
		}
	}

	@Test
	public void executeProgramReturnsTheStandardOutput() throws Exception
	{
		assertEquals("ab", new String(ConsoleProcessExecutor.executeProgram("/bin/sh", SCRIPT)));
	}

	@Test
	public void listenersGetEachByteTheStartAndTheFinishWithItsExitCode() throws Exception
	{
		ConsoleProcessExecutor x = new ConsoleProcessExecutor("/bin/sh", SCRIPT);
		Recorder r = new Recorder(false);
		x.addConsoleProcessListener(r);
		assertNull(x.start());
		// Polls until the run has finished and stderr has arrived, since the two streams are read
		// independently; at most 400 times 25 ms.
		for (int i = 0; i < 400 && !(r.finished && r.err.size() > 0); i++)
		{
			Thread.sleep(25);
		}
		assertEquals(1, r.started);
		assertEquals("ab", r.out.toString());
		assertEquals("c", r.err.toString());
		assertEquals("ab", new String(r.output));
		assertEquals(3, r.code);
		assertEquals(3, x.getExitValue());
		assertEquals("ab", new String(x.getResult()));
		// Nobody asked for the result by the wait thread: nothing is kept once that thread is gone.
		for (int i = 0; i < 200 && keptResults() > 0; i++)
		{
			// Up to 200 rounds, each with a collection and a 25 ms sleep, give the results about 5
			// seconds to be released.
			System.gc();
			Thread.sleep(25);
		}
		assertEquals(0, keptResults());
	}

	/**
	 * The 20 second timeout turns a stalled start into a failure instead of a hang.
	 */
	@Test(timeout = 20000)
	public void withoutListenersStartWaitsAndReturnsTheOutput() throws Exception
	{
		ConsoleProcessExecutor x = new ConsoleProcessExecutor("/bin/sh", SCRIPT);
		assertEquals("ab", new String(x.start()));
		assertEquals(3, x.getProcess().waitFor());
		// More standard error than its pipe holds does not stop the run.
		x = new ConsoleProcessExecutor("/bin/sh", new String[] { "-c", "head -c 70000 /dev/zero >&2; printf ab" });
		assertEquals("ab", new String(x.start()));
	}

	@Test
	public void aVetoAtTheStartDestroysTheProcessAndNothingFollows() throws Exception
	{
		ConsoleProcessExecutor x = new ConsoleProcessExecutor("/bin/sh", new String[] { "-c", "sleep 30" });
		Recorder r = new Recorder(true);
		x.addConsoleProcessListener(r);
		// A vetoed start returns null and destroys the process, so sleep 30 ends within 10 seconds
		// and no finish is reported.
		assertNull(x.start());
		assertTrue(x.getProcess().waitFor(10, TimeUnit.SECONDS));
		Thread.sleep(200);
		assertFalse(r.finished);
	}

	@Test
	public void missingProgramsAreRefused() throws Exception
	{
		try
		{
			ConsoleProcessExecutor.executeProgram(null, null);
			fail();
		} catch (DataResourceException dre)
		{
			assertEquals("Please supply a valid console program to execute.", dre.getMessage());
		}
		try
		{
			ConsoleProcessExecutor.executeProgram("/nonexistent/program", null);
			fail();
		} catch (DataResourceException dre)
		{
			assertTrue(dre.getMessage(), dre.getMessage().contains("/nonexistent/program"));
		}
		try
		{
			// The /bin/true executor was never started, so asking for its exit value throws.
			new ConsoleProcessExecutor("/bin/true").getExitValue();
			fail();
		} catch (NullPointerException npe)
		{
			assertEquals("No process is currently running.", npe.getMessage());
		}
	}

	@Test
	public void startReturnsWhileTheProgramStillWaitsForInput() throws Exception
	{
		// Repeated 20 times so that a start which blocks only on some runs is still caught.
		for (int i = 0; i < 20; i++)
		{
			final ConsoleProcessExecutor x = new ConsoleProcessExecutor("/bin/sh", new String[] { "-c", "echo ready; read answer" });
			x.addConsoleProcessListener(new Recorder(false));
			Thread t = new Thread()
			{
				public void run()
				{
					try
					{
						x.start();
					}
					catch (DataResourceException e)
					{
					}
				}
			};
			t.start();
			t.join(5000);
			boolean blocked = t.isAlive();
			// destroy ends the program's pending read before the assertion, so no program is left
			// running when the test ends.
			x.destroy();
			assertFalse("start() blocked on run " + i, blocked);
		}
	}
}
