/*
 * Covers how engines start from XML settings files in a temp directory set by EngineFolder. The
 * tests write default settings, read them back, reload edited files on restart and on a timed
 * interval, and start listed dependencies. Broken or missing settings must refuse the start, and
 * the read-only flag and a repeated shutdown are also checked. The demo licence is tested too:
 * useDemoLicense passes LicenseEngine.DEMO_LICENSE_USES times, then it refuses, and so does
 * starting an unlicensed name. The use count is kept in the License Engine's settings file.
 */
package com.brivolor.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.distributed.NetworkEngine;
import com.brivolor.distributed.NetworkEngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.security.LicenseEngineInitializer;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Settings files and the licence and demo, each test with a fresh demo in a temp folder.
 */
public class EngineTest
{
	@Rule
	public EngineFolder tmp = new EngineFolder();

	private String dir;

	@Before
	public void setUp()
	{
		dir = tmp.getRoot().getPath();
	}

	/** Writes the settings as a user edit would, with a later file time. */
	static void edit(String dir, String name, EngineInitializer ei) throws Exception
	{
		File f = new File(dir, name + ".xml");
		long before = f.lastModified();
		XMLEngine.writeEngineInitializer(name, ei);
		// The new time is 2 s past the later of the old file time and now, so it always moves
		// forward even when both writes fall in the same second. A file that did not exist has
		// lastModified 0, which gives now plus 2 s.
		f.setLastModified(Math.max(before, System.currentTimeMillis()) + 2000);
	}

	@Test
	public void startByNameWritesReadsBackReloadsAndStartsDependencies() throws Exception
	{
		XMLEngine.writeEngineInitializer("Relay", new NetworkEngineInitializer("Relay"));
		// The name carries a directory path: the engine registers as Hub, writes Hub.xml in the
		// XML directory and keeps the full path as its working directory, as the checks below
		// show.
		NetworkEngine hub = new NetworkEngine(dir + File.separator + "Hub");
		File xml = new File(dir, "Hub.xml");
		assertSame(hub, EngineRegistry.getEngine("Hub"));
		EngineInitializer stored = XMLEngine.getEngineInitializerFromXMLFile(xml.getPath());
		assertEquals("Hub", stored.getEngineName());
		assertEquals(hub.getGUID(), stored.getGUID());
		assertEquals(dir + File.separator + "Hub", stored.getWorkingDirectory());

		// Relay's settings were written at the start of the test, so listing it among the engines
		// to start lets the restart bring it up.
		stored.setEnginesToStart(new String[] { "Relay" });
		// With a reload interval of 50, the later edit is picked up without a restart. The loop
		// below waits up to 200 × 25 ms, about 5 s, for it.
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
		// The edited file carries the same GUID, so the reload keeps it.
		assertEquals(stored.getGUID(), hub.getGUID());

		// A "dir/Name" found on the class path (src/test/resources) is read in its own folder.
		assertEquals(NetworkEngine.class.getName(), XMLEngine.getEngineClassFromXML("com/brivolor/engine/Relay"));
	}

	/** An engine whose class gives no default settings. */
	public static class NoDefaultEngine extends Engine
	{
		public NoDefaultEngine(String name) throws InitializeException
		{
			super(name);
		}

		protected void initializeCallback()
		{
		}

		protected EngineInitializer getDefaultEngineInitializer(String name)
		{
			return null;
		}
	}

	private static void assertStartFails(String name, String message)
	{
		try
		{
			new NetworkEngine(name);
			fail(name + " started");
		} catch (InitializeException ie)
		{
			assertTrue(ie.getMessage(), ie.getMessage().contains(message));
		}
	}

	@Test
	public void unreadableOrMissingSettingsRefuseTheStart() throws Exception
	{
		File xml = new File(dir, "Hub.xml");
		// The XML is cut off mid-element, so decoding fails; the next assertion shows the broken
		// file is left unchanged.
		FileUtility.write(xml.getPath(), "<com.brivolor.distributed.NetworkEngineInitializer><readOnly>maybe".getBytes());
		assertStartFails("Hub", "Error decoding the XML");
		assertTrue(new String(FileUtility.read(xml)).endsWith("maybe"));

		// This XML is well formed but decodes to a String, not to engine settings.
		FileUtility.write(xml.getPath(), "<string>not settings</string>".getBytes());
		assertStartFails("Hub", "is not valid Engine XML");

		try
		{
			// There is no file for Bare and no default settings, so the start fails.
			new NoDefaultEngine("Bare");
			fail();
		} catch (InitializeException ie)
		{
			assertTrue(ie.getMessage().contains("does not return a valid default engine initializer"));
		}
	}

	@Test
	public void readOnlySettingsAreNotSavedAndFailedDependenciesOnlyWarn() throws Exception
	{
		NetworkEngineInitializer ro = new NetworkEngineInitializer("Hub");
		ro.setEnginesToStart(new String[] { "Missing" });
		ro.setReadOnly(true);
		// The file is written directly with readOnly set to true. The engine still starts and gets
		// a GUID, but the stored GUID stays null because read-only settings are not saved back.
		FileUtility.write(dir + File.separator + "Hub.xml", XMLUtility.encode(ro).getBytes());
		NetworkEngine hub = new NetworkEngine("Hub");
		assertTrue(hub.isAvailable());
		assertTrue(hub.getGUID() != null);
		// "Missing" has no settings and never starts, yet Hub stays available, so a failed
		// dependency only warns.
		assertNull(EngineRegistry.getEngine("Missing"));
		assertNull(XMLEngine.getEngineInitializerFromXML("Hub").getGUID());

		hub.shutDown();
		try
		{
			// After the first shutdown the engine is stopped, so a second shutdown throws.
			hub.shutDown();
			fail();
		} catch (DataResourceException dre)
		{
			assertEquals("The engine called 'Hub' is already stopped.", dre.getMessage());
		}
	}

	static final String EXPIRED = "The demo has expired.  Please contact Contoso Ltd to purchase the product.";

	@Test
	public void demoUsesPassUntilTheLimitThenStartsAndUsesRefuse() throws Exception
	{
		NetworkEngine hub = new NetworkEngine("Hub");
		// Exactly DEMO_LICENSE_USES calls pass; the next is refused, and the License Engine's file
		// records the full count.
		for (int i = 0; i < LicenseEngine.DEMO_LICENSE_USES; i++)
		{
			hub.useDemoLicense();
		}
		try
		{
			hub.useDemoLicense();
			fail("a use past the demo's limit passed");
		} catch (FriendlyException fe)
		{
			assertEquals(EXPIRED, fe.getMessage());
		}
		LicenseEngineInitializer rec = (LicenseEngineInitializer) XMLEngine.getEngineInitializerFromXML("License Engine");
		assertEquals(LicenseEngine.DEMO_LICENSE_USES, rec.getDemoLicenseUses());
		// "Other" is a new, unlicensed name, so its start is refused once the demo is used up.
		assertStartFails("Other", "'Other' does not have a valid license.");
	}

	private void expireDemo() throws Exception
	{
		LicenseEngineInitializer rec = new LicenseEngineInitializer("License Engine");
		rec.setDemoLicenseUses(LicenseEngine.DEMO_LICENSE_USES);
		XMLEngine.writeEngineInitializer("License Engine", rec);
	}

	@Test
	public void theDemoRecordIsTheFileAndOnlyAutoLicensedNamesSkipIt() throws Exception
	{
		NetworkEngine hub = new NetworkEngine("Hub");
		hub.useDemoLicense();
		// expireDemo overwrites the record on disk, and the License Engine is then destroyed. The
		// refusals that follow show the demo count is taken from the file.
		expireDemo();
		EngineRegistry.getEngine("License Engine").destroy();
		try
		{
			hub.useDemoLicense();
			fail();
		} catch (FriendlyException fe)
		{
			assertEquals(EXPIRED, fe.getMessage());
		}
		assertStartFails("Other", "does not have a valid license");
		// A name added with addAutoLicense starts without a demo use, even after the demo has
		// expired.
		LicenseEngine.addAutoLicense("Auto Licensed Hub");
		assertTrue(new NetworkEngine("Auto Licensed Hub").isAvailable());
	}

	@Test
	public void theLicenceEngineNameMustNameALicenceEngine() throws Exception
	{
		// Relay runs as a NetworkEngine, not a License Engine, so naming it as Hub's licence
		// engine stops Hub from starting.
		new NetworkEngine("Relay");
		NetworkEngineInitializer ei = new NetworkEngineInitializer("Hub");
		ei.setLicenseEngineName("Relay");
		XMLEngine.writeEngineInitializer("Hub", ei);
		assertStartFails("Hub", "Relay is not an valid License Engine");
	}
}
