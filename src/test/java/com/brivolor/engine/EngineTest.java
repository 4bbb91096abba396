package com.brivolor.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivolor.distributed.NetworkEngine;
import com.brivolor.distributed.NetworkEngineInitializer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J1: engines start from their settings file in the XML directory (a fresh demo in a temp folder).
 */
public class EngineTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir;

	@Before
	public void setUp()
	{
		dir = tmp.getRoot().getPath();
		XMLEngine.setXMLDirectory(dir);
	}

	@After
	public void tearDown()
	{
		EngineRegistry.destroyAll();
	}

	/** Writes the settings as a user edit would, with a later file time. */
	static void edit(String dir, String name, EngineInitializer ei) throws Exception
	{
		File f = new File(dir, name + ".xml");
		long before = f.lastModified();
		XMLEngine.writeEngineInitializer(name, ei);
		f.setLastModified(Math.max(before, System.currentTimeMillis()) + 2000);
	}

	@Test
	public void startByNameWritesReadsBackReloadsAndStartsDependencies() throws Exception
	{
		XMLEngine.writeEngineInitializer("Relay", new NetworkEngineInitializer("Relay"));
		NetworkEngine hub = new NetworkEngine(dir + File.separator + "Hub");
		File xml = new File(dir, "Hub.xml");
		assertSame(hub, EngineRegistry.getEngine("Hub"));
		EngineInitializer stored = XMLEngine.getEngineInitializerFromXMLFile(xml.getPath());
		assertEquals("Hub", stored.getEngineName());
		assertEquals(hub.getGUID(), stored.getGUID());
		assertEquals(dir + File.separator + "Hub", stored.getWorkingDirectory());

		stored.setEnginesToStart(new String[] { "Relay" });
		stored.setInitializerReloadInterval(50);
		edit(dir, "Hub", stored);
		hub.restart();
		assertEquals(50, hub.getInitializerReloadInterval());
		assertTrue(EngineRegistry.getEngine("Relay") instanceof NetworkEngine);

		stored.setLogLevels(new String[] { "error" });
		edit(dir, "Hub", stored);
		for (int i = 0; (i < 200) && (hub.getLogLevels() == null); i++)
		{
			Thread.sleep(25);
		}
		assertArrayEquals(new String[] { "error" }, hub.getLogLevels());
		assertEquals(stored.getGUID(), hub.getGUID());
	}
}
