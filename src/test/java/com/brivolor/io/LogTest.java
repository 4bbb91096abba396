/*
 * Checks the static Log facade. initialize points it at a log file in a folder, and setLogAll
 * decides whether plain lines reach that file. The tests feed it through System.out, Engine.log
 * and per-engine log calls. Log keeps its state in static fields, so tearDown turns logAll off and
 * destroys registered engines after each test, and forgetLogFile resets the fields once the class
 * is done.
 */
package com.brivolor.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivolor.distributed.NetworkEngine;
import com.brivolor.distributed.NetworkEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Log lines reach a rotating log file, with System.out captured.
 */
public class LogTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown()
	{
		Log.setLogAll(false);
		EngineRegistry.destroyAll();
	}

	/** Leaves later tests of this JVM logging to the console, as before any initialize. */
	@AfterClass
	public static void forgetLogFile() throws Exception
	{
		// The fields are reached by name through reflection, so renaming them in Log breaks this
		// reset. Each one is closed if it holds a Closeable and then cleared, so later tests do
		// not keep writing into a temp folder that has been deleted.
		for (String name : new String[] { "os", "lF", "orglF" })
		{
			Field f = Log.class.getDeclaredField(name);
			f.setAccessible(true);
			if (f.get(null) instanceof java.io.Closeable)
			{
				((java.io.Closeable) f.get(null)).close();
			}
			f.set(null, null);
		}
	}

	private static String[] contents(File dir) throws Exception
	{
		File[] fs = dir.listFiles();
		// Sorting by name gives a fixed order; the rotation test relies on the first file sorting
		// ahead of the file opened after rotation.
		Arrays.sort(fs);
		String[] texts = new String[fs.length];
		for (int i = 0; i < fs.length; i++)
		{
			texts[i] = new String(FileUtility.read(fs[i]));
		}
		return texts;
	}

	@Test
	public void linesReachARotatingLogFileAndSystemOutIsCaptured() throws Exception
	{
		File logs = tmp.newFolder("logs");
		Log.initialize(logs.getPath() + File.separator + "main.log");
		Log.setLogAll(true);
		System.out.println("captured line");
		Engine.log("engine line");
		// A 33000-character line is expected to trigger rotation, so the following put lands in a
		// second file.
		char[] big = new char[33000];
		Arrays.fill(big, 'x');
		Log.put(new String(big));
		Thread.sleep(5);
		Log.put("after rotation");
		String[] texts = contents(logs);
		// Two files are expected: the first starts with the captured println and also holds the
		// engine line, and the second holds only the line written after rotation.
		assertEquals(2, texts.length);
		assertTrue(texts[0].startsWith("captured line\n"));
		assertTrue(texts[0].contains("engine line\n"));
		assertEquals("after rotation\n", texts[1]);
		assertTrue(logs.listFiles()[0].getName().matches("main_\\d+\\.log"));
	}

	@Test
	public void aSecondInitializeKeepsWritingToTheNewFile() throws Exception
	{
		File a = tmp.newFolder("a");
		File b = tmp.newFolder("b");
		Log.setLogAll(true);
		Log.initialize(a.getPath() + File.separator + "main.log");
		Log.put("first");
		// Re-initializing while logAll is on must move output to folder b, and getLogDirectory
		// must then report b's canonical path.
		Log.initialize(b.getPath() + File.separator + "main.log");
		Log.put("second");
		assertEquals("second\n", contents(b)[0]);
		assertEquals(b.getCanonicalPath(), Log.getLogDirectory());
	}

	@Test
	public void theFileTakesThrowablesOnlyUnlessAllIsLoggedAndEnginesFilterByLevel() throws Exception
	{
		File logs = tmp.newFolder("logs");
		// The hub's initializer is written as XML under the temp root, so the NetworkEngine built
		// below reads the error-only level from it.
		XMLEngine.setXMLDirectory(tmp.getRoot().getPath());
		NetworkEngineInitializer ei = new NetworkEngineInitializer("Hub");
		ei.setLogLevels(new String[] { "error" });
		XMLEngine.writeEngineInitializer("Hub", ei);
		NetworkEngine hub = new NetworkEngine("Hub");
		Log.initialize(logs.getPath() + File.separator + "main.log");
		// With logAll still off, this plain line stays out of the file, while the throwable logged
		// next goes in.
		Log.put("plain line");
		hub.log(new DataResourceException("failure one"), "error");
		Log.setLogAll(true);
		// The hub allows only the error level, so this warning line is dropped even though logAll
		// is now on.
		hub.log("warning line", "warning");
		hub.log("error line", "error");
		String text = contents(logs)[0];
		assertTrue(text.startsWith("com.brivolor.exception.DataResourceException: failure one"));
		assertTrue(text.endsWith("\nerror line\n"));
		assertFalse(text.contains("plain line"));
		assertFalse(text.contains("warning line"));
	}
}
