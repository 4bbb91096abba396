/*
 * Checks that a DistributedEngine configured to take its settings from its network engine reads
 * them from that engine's store. The store is a folder named after the network engine inside the
 * temp XML directory. Calls packed into a DispatchPacket are run through
 * NetworkEngine.callNetworkEngine. ClientEngine's default settings name "Network Engine", so
 * starting a client also starts that network engine, and its repeat method is the target of the
 * dispatched calls. EngineFolder gives each test a fresh XML directory and clears the registry
 * afterwards.
 */
package com.brivolor.distributed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.engine.EngineFolder;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

import java.io.File;
import java.io.Serializable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * A distributed engine takes its settings from its network engine's store, and calls go
 * through the network engine (a fresh demo in a temp folder).
 */
public class NetworkEngineTest
{
	@Rule
	public EngineFolder tmp = new EngineFolder();

	private String store;

	/** A distributed engine whose defaults take the settings from "Network Engine". */
	public static class ClientEngine extends DistributedEngine
	{
		public ClientEngine(String name) throws InitializeException
		{
			super(name);
		}

		protected void initializeCallback()
		{
		}

		protected EngineInitializer getDefaultEngineInitializer(String name)
		{
			DistributedEngineInitializer dei = new DistributedEngineInitializer(name);
			dei.setNetworkEngineName("Network Engine");
			dei.setSettingsFromNetworkEngine(true);
			return dei;
		}

		public String repeat(String text, int times) throws DataResourceException
		{
			if (text == null)
			{
				throw new DataResourceException("Nothing to repeat.");
			}
			return text.repeat(times);
		}
	}

	@Before
	public void setUp()
	{
		// storeSettings writes remote settings into this folder, separate from the client's own
		// Client.xml in the XML directory.
		store = tmp.getRoot().getPath() + File.separator + "Network Engine";
	}

	private void storeSettings(String name, String... logLevels) throws Exception
	{
		DistributedEngineInitializer remote = new DistributedEngineInitializer(name);
		remote.setNetworkEngineName("Network Engine");
		remote.setLogLevels(logLevels);
		XMLEngine.writeEngineInitializer(name, remote, store);
	}

	@Test
	public void settingsComeReadOnlyFromTheNetworkEngineStore() throws Exception
	{
		storeSettings("Client", "error");
		ClientEngine client = new ClientEngine("Client");
		// The log levels come from the store copy and the engine is read-only. The local file
		// keeps the defaults: no log levels, not read-only, and settingsFromNetworkEngine set to
		// true.
		assertArrayEquals(new String[] { "error" }, client.getLogLevels());
		assertTrue(client.isReadOnly());
		assertTrue(EngineRegistry.getEngine("Network Engine") instanceof NetworkEngine);
		EngineInitializer local = XMLEngine.getEngineInitializerFromXML("Client");
		assertNull(local.getLogLevels());
		assertFalse(local.isReadOnly());
		assertTrue(((DistributedEngineInitializer) local).getSettingsFromNetworkEngine());
	}

	@Test
	public void aMissingStoreEntryRefusesTheStart() throws Exception
	{
		try
		{
			new ClientEngine("Client");
			fail();
		} catch (InitializeException ie)
		{
			// This test writes no store entry for Client, so reading the remote settings fails and
			// the constructor throws.
			assertTrue(ie.getMessage(), ie.getMessage().startsWith("An error occurred while attempting to obtain remote settings for 'Client': There is no XML file"));
		}
	}

	private static Serializable send(ClientEngine from, String method, Serializable... args) throws DataResourceException
	{
		DispatchPacket dp = new DispatchPacket();
		dp.setDispatchType(DispatchType.EXECUTE);
		dp.setMethodName(method);
		dp.setArguments(args);
		dp.setCallingEngine(from);
		// The packet names the client as the caller and goes through the client's own network
		// engine, which is where a method name is resolved.
		return NetworkEngine.callNetworkEngine(dp, from.getNetworkEngine());
	}

	@Test
	public void callsRunOnTheNetworkEngineOrTheCallerAndThrowWhatTheyThrow() throws Exception
	{
		storeSettings("Client");
		ClientEngine client = new ClientEngine("Client");
		assertSame(client.getNetworkEngine(), NetworkEngine.getNetworkEngine("Network Engine"));
		// "ab" repeated 2 times gives "abab", and the result returns as the Serializable reply.
		assertEquals("abab", send(client, "repeat", "ab", 2));
		// getXMLProperties with "Client" returns the settings object for that name.
		assertEquals("Client", ((EngineInitializer) send(client, "getXMLProperties", "Client")).getEngineName());
		try
		{
			// A null text makes repeat throw, and the same DataResourceException message reaches
			// the sender.
			send(client, "repeat", null, 2);
			fail();
		} catch (DataResourceException dre)
		{
			assertEquals("Nothing to repeat.", dre.getMessage());
		}
		try
		{
			// The String "2" does not fit repeat's int parameter, so no public method matches and
			// the dispatch fails without running anything.
			send(client, "repeat", "ab", "2");
			fail();
		} catch (DataResourceException dre)
		{
			assertTrue(dre.getMessage().contains("no public method 'repeat'"));
		}
		try
		{
			// "Client" is registered but is not a NetworkEngine, so the lookup by that name is
			// refused.
			NetworkEngine.getNetworkEngine("Client");
			fail();
		} catch (DataResourceException dre)
		{
			assertEquals("Client is not a valid Network Engine", dre.getMessage());
		}
	}
}
