/*
 * Drives the File Sync installer and upgrade classes through MacRun in a temporary folder and
 * checks the files they leave and the dialog texts they show. setUp builds a fresh MacRun for each
 * test. The two installer tests first assume that macRootWorks succeeds on a new folder, and are
 * skipped otherwise, then set macRoot. The sudo test adds an admin, an apps folder, a
 * manifest-only installer jar and a one-entry zip passed as the argument. The upgrade test seeds
 * an old jar at JAR and expects it replaced by the es_file_sync.jar test resource.
 */
package com.brivolor.installer.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.brivolor.installer.MacRun;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The File Sync installer and upgrade run from their mains on the Mac stand-in, with the dialogs answered. */
public class MacOSXFileSyncTest
{
	/**
	 * Path of the app's jar relative to an applications folder: the installer test prefixes it
	 * with /Applications under the root, and the upgrade test resolves it directly under the temp
	 * root.
	 */
	static final String JAR = "ES File Sync/ES File Sync.app/Contents/Resources/Java/es_file_sync.jar";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MacRun run;

	@Before
	public void setUp()
	{
		run = new MacRun(tmp.getRoot());
	}

	@Test
	public void installerInstallsTheAppAndItsLaunchAgent() throws Exception
	{
		// assumeTrue turns a false result into a skipped test rather than a failure, so runs
		// without the needed rights pass over this test.
		assumeTrue("the Mac root needs root", MacRun.macRootWorks(tmp.newFolder()));
		run.macRoot = true;
		assertEquals(run.output, 0, run.run(MacOSXFileSyncInstaller.class));
		// The first dialog must announce the install, while the completion text may appear in any
		// dialog; on failure the whole dialog list is printed.
		assertTrue(run.dialogs.toString(), run.dialogs.get(0).contains("ES File Sync will now install."));
		assertTrue(run.dialogs.toString().contains("Installation is complete!"));
		assertTrue(run.root("/Applications/" + JAR).isFile());
		assertTrue(run.root("/Applications/ES File Sync/license.txt").isFile());
		// The installed launch agent must match the bundled plist byte for byte.
		assertArrayEquals(getClass().getResourceAsStream("/native/macosx/filesync/com.brivolor.storage.FileSystemStorageSyncEngine.plist").readAllBytes(),
			Files.readAllBytes(run.root("/Library/LaunchAgents/com.brivolor.storage.FileSystemStorageSyncEngine.plist").toPath()));
	}

	/** An admin, who may not write the launch agent, installs the zip given through sudo, from the installer's jar. */
	@Test
	public void installerRunsItselfThroughSudoWithTheZipGiven() throws Exception
	{
		assumeTrue("the Mac root needs root", MacRun.macRootWorks(tmp.newFolder()));
		run.macRoot = true;
		run.admin = "maca:secret";
		run.apps = tmp.getRoot() + "/apps";
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The jar holds only this manifest; its Class-Path entry resolves to a classes/ folder
		// beside it in the temp root.
		m.getMainAttributes().put(Attributes.Name.CLASS_PATH, "classes/");
		new JarOutputStream(new FileOutputStream(tmp.newFile("es_macosx_filesync.jar")), m).close();
		File zip = tmp.newFile("custom.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			// The entry is written with no data and closed along with the stream; the test expects
			// it at the same relative path inside the installed app folder.
			out.putNextEntry(new ZipEntry("ES File Sync.app/custom.txt"));
		}
		assertEquals(0, run.run(MacOSXFileSyncInstaller.class, zip.getPath()));
		// The authentication prompt shows the sudo route was taken; on failure the run output and
		// dialogs are printed together.
		assertTrue(run.output + run.dialogs, run.dialogs.toString().contains("Please Authenticate To Continue Install"));
		assertTrue(run.output + run.dialogs, new File(run.apps, "ES File Sync/ES File Sync.app/custom.txt").isFile());
	}

	@Test
	public void upgradeWritesTheNewJarOverTheInstalledOne() throws Exception
	{
		// The apps folder is the temp root itself, so JAR resolves directly beneath it.
		run.apps = tmp.getRoot().getPath();
		File installed = new File(tmp.getRoot(), JAR);
		installed.getParentFile().mkdirs();
		// The seeded content differs from the resource, so the later byte match proves the file
		// was overwritten.
		Files.write(installed.toPath(), "old".getBytes());
		assertEquals(0, run.run(MacOSXFileSyncUpgrade.class));
		assertTrue(run.dialogs.toString().contains("Upgrade is complete!"));
		assertArrayEquals(getClass().getResourceAsStream("/es_file_sync.jar").readAllBytes(), Files.readAllBytes(installed.toPath()));
	}
}
