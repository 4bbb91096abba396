/*
 * Runs the Picture Finder and Clipboard Monitor registration and installer mains in JVMs of their
 * own through MacRun, with DialogAnswerer clicking through their dialogs. Install tests need the
 * Mac root, and so root, and are skipped without it. The last test runs each installer's chmod
 * helpers in this JVM with an answerer thread, and counts password dialogs and echoed passwords.
 */
package com.brivolor.installer.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.brivolor.installer.DialogAnswerer;
import com.brivolor.installer.MacRun;
import com.brivolor.installer.storage.MacOSXFileSyncInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Picture Finder and Clipboard Monitor programs run from their mains on the Mac stand-in, with the dialogs answered. */
public class MacOSXImagingInstallersTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A fresh MacRun over the temporary folder is made before each test.
	 */
	MacRun run;

	@Before
	public void setUp()
	{
		run = new MacRun(tmp.getRoot());
	}

	@Test
	public void pictureFinderRegistrationWritesTheBundledLicence() throws Exception
	{
		run.registers(MacOSXPictureFinderEngineRegistration.class, "ES Picture Finder/ES Picture Finder.app");
		// A second MacRun on a new folder, so the link to / and the bare root do not meet the
		// registration's files.
		new MacRun(tmp.newFolder()).findsNothingOnTheWholeDisk(MacOSXPictureFinderEngineRegistration.class, "The picture finder license information could not be found to register.");
	}

	@Test
	public void clipboardMonitorRegistrationWritesTheBundledLicence() throws Exception
	{
		run.registers(MacOSXClipboardMonitorEngineRegistration.class, "ES Clipboard Monitor/ES Clipboard Monitor.app");
		new MacRun(tmp.newFolder()).findsNothingOnTheWholeDisk(MacOSXClipboardMonitorEngineRegistration.class, "The clipboard monitor license information could not be found to register.");
	}

	/** Installs into the applications folder that the Mac names, here a folder of the run's own. */
	void installs(Class<?> main, String product, String order) throws Exception
	{
		// Skips the test when the Mac root cannot be made here.
		assumeTrue("the Mac root needs root", MacRun.macRootWorks(tmp.newFolder()));
		run.macRoot = true;
		// Passed as -Dmac.applications; the product lands under this path inside the Mac root,
		// read back through run.root.
		run.apps = "/Users/Shared/Applications";
		assertEquals(run.output, 0, run.run(main));
		String dir = run.apps + "/" + product;
		// The first dialog must mention '/Applications' being required, and the last must report
		// the install complete.
		assertTrue(run.dialogs.get(0), run.dialogs.get(0).contains("requires '/Applications'"));
		assertTrue(run.dialogs.toString(), run.dialogs.get(run.dialogs.size() - 1).contains("Installation is complete!"));
		for (String f : new String[] { "/brivolor_software_homepage.html", "/license.txt", "/" + order, "/" + product + ".app/Contents/Resources/License Engine.xml" })
		{
			assertTrue(f, run.root(dir + f).isFile());
		}
		// Nothing the installer wrote to /private/tmp may be left in the root's upper layer.
		assertEquals(0, run.root("/private/tmp").list().length);
	}

	@Test
	public void pictureFinderInstallerInstallsTheProductFolder() throws Exception
	{
		installs(MacOSXPictureFinderEngineInstaller.class, "ES Picture Finder", "order_es_picture_finder_engine.html");
	}

	@Test
	public void clipboardMonitorInstallerInstallsTheProductFolder() throws Exception
	{
		installs(MacOSXClipboardMonitorEngineInstaller.class, "ES Clipboard Monitor", "order_es_clipboard_monitor_engine.html");
	}

	/**
	 * Lets helpers with different parameter lists run in one loop; the lambda fixes the four
	 * booleans of the File Sync helper.
	 */
	interface Console
	{
		void run(String program, String[] parameters) throws Exception;
	}

	/** The password goes to the program once: the prompt answered is not asked again while the program goes on. */
	@Test
	public void installersAskForThePasswordOnce() throws Exception
	{
		Console[] helpers = { MacOSXPictureFinderEngineInstaller::chmod, MacOSXClipboardMonitorEngineInstaller::chmod,
			(p, a) -> MacOSXFileSyncInstaller.chmod(p, a, true, false, false, false), MacOSXFileSyncInstaller::chmod };
		File shown = tmp.newFile();
		// Answers in this JVM: it clicks Ok after typing "secret" into any password field.
		Thread answerer = DialogAnswerer.start(shown.getPath(), new String[] { "Ok" }, "secret");
		PrintStream out = System.out;
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// Program output is captured from System.out, where the helpers' output is checked below.
		System.setOut(new PrintStream(got, true));
		try
		{
			for (Console h : helpers)
			{
				// The shell prompts once, echoes what it reads, then sleeps a second, so that a
				// second prompt for the same program would still be caught.
				h.run("sh", new String[] { "-c", "printf Password:; read p; echo got-$p; sleep 1" });
			}
			// the File Sync installer's other helper runs the program it is given
			MacOSXFileSyncInstaller.chmod("sh", new String[] { "-c", "echo ran-$0" });
		}
		finally
		{
			System.setOut(out);
			// Restored and stopped in finally, so a failing helper leaves neither stdout
			// redirected nor the answerer running.
			answerer.interrupt();
		}
		// Exactly four dialogs were logged, one per helper in the loop; the last call, which
		// prompts for nothing, must add none.
		assertEquals(got.toString(), 4, Files.readAllLines(shown.toPath()).size());
		// Counts occurrences as pieces minus one; this holds because each match is followed by the
		// echo's newline, and a match ending the text would be dropped by split.
		assertEquals(got.toString(), 4, got.toString().split("Password:got-secret").length - 1);
		assertTrue(got.toString(), got.toString().contains("ran-sh"));
	}
}
