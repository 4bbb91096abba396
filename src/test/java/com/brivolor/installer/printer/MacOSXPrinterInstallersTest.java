/*
 * Runs the printer driver's ask-pass, install launcher, CUPS installer and registration mains in
 * JVMs of their own through MacRun. Each test then checks the dialogs that DialogAnswerer logged,
 * the program's output, and the files left in the Mac root's upper layer. Tests needing the Mac
 * root are skipped without root. After each run in a Mac root that is not bare, the CUPS queues
 * the installers may have added to this machine are removed.
 */
package com.brivolor.installer.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.brivolor.installer.MacRun;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The printer driver programs run from their mains on the Mac stand-in, with the dialogs answered. */
public class MacOSXPrinterInstallersTest
{
	/**
	 * APP and RES are where the default install puts the driver; QUEUE is the CUPS queue it adds.
	 */
	static final String APP = "/Applications/Utilities/es_image_printer_driver";
	static final String RES = APP + "/ES Image Printer Driver.app/Contents/Resources";
	static final String QUEUE = "ES_Image_Printer_Driver";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MacRun run;

	@Before
	public void setUp()
	{
		run = new MacRun(tmp.getRoot());
	}

	/** The installers add their queue to this machine's CUPS server (when one runs): remove it. */
	@After
	public void removeQueues() throws Exception
	{
		// Both removals run even if a queue was never added, since cups returns lpadmin's
		// complaint as text instead of failing.
		if (run.macRoot && !run.bare)
		{
			cups("lpadmin", "-x", QUEUE);
			cups("lpadmin", "-x", "Acme_Queue");
		}
	}

	/** Runs a CUPS command on this machine: its output, or "" without CUPS. */
	static String cups(String... cmd) throws Exception
	{
		try
		{
			// Error output is merged so that messages come back in the text; reading all output
			// before waitFor keeps a chatty process from blocking on a full pipe.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			p.waitFor();
			return out;
		}
		catch (java.io.IOException e)
		{
			// ProcessBuilder.start throws an IOException when the command cannot be run, for
			// example when CUPS is not installed.
			return "";
		}
	}

	void macRoot() throws Exception
	{
		assumeTrue("the Mac root needs root", MacRun.macRootWorks(tmp.newFolder()));
		run.macRoot = true;
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()));
	}

	static String resource(String name) throws Exception
	{
		// Reads a resource by absolute path from the test class path.
		return new String(MacOSXPrinterInstallersTest.class.getResourceAsStream(name).readAllBytes());
	}

	@Test
	public void askPassPrintsThePasswordTyped() throws Exception
	{
		// Default answers press Ok with "secret" typed, so the program exits 0 and its output ends
		// with that password.
		assertEquals(0, run.run(MacOSXAskPass.class));
		assertTrue(run.dialogs.get(0), run.dialogs.get(0).startsWith("Please Authenticate The Process"));
		assertTrue(run.output, run.output.trim().endsWith("secret"));
		// closed instead of Ok: a cancel, with no password
		run.answers = "close";
		// DialogAnswerer sends a window-closing event, so the program exits 1 and must not print
		// "null" as the password.
		assertEquals(1, run.run(MacOSXAskPass.class));
		assertFalse(run.output, run.output.trim().endsWith("null"));
	}

	@Test
	public void launcherShowsTheLicenceAndRunsTheInstallerJarThroughSudo() throws Exception
	{
		macRoot();
		// as a Mac admin, whom sudo asks for the password: a wrong one first
		run.admin = "maca:secret";
		// The first dialog with a password field gets "wrong", the next gets "secret", which stays
		// for any later ones; that makes two authentication dialogs.
		run.passwords = "wrong,secret";
		assertEquals(run.output, 0, run.run(MacOSXPrinterDriverInstallLauncher.class));
		String shown = String.join("\n", run.dialogs);
		assertEquals(shown, 2, run.dialogs.stream().filter(d -> d.startsWith("Please Authenticate To Continue Install")).count());
		assertTrue(shown, shown.contains("must have Java installed as the JDK"));
		assertTrue(shown, shown.contains("License Agreement: SOFTWARE LICENSE AGREEMENT"));
		// the bundled installer jar ran as root and installed the driver
		assertTrue(shown, shown.contains("Installation is complete!"));
		assertTrue(run.root(RES + "/License Engine.xml").isFile());
		// copies[0] would fail with an exception if the launcher left no es_printer_installer
		// folder in /var/tmp.
		File[] copies = run.root("/var/tmp").listFiles((d, n) -> n.startsWith("es_printer_installer"));
		assertTrue(new File(copies[0], "es_macosx_printer_driver_installer.jar").isFile());
	}

	@Test
	public void launcherKeepsTheInstallerArgumentsOnEachTry() throws Exception
	{
		macRoot();
		// The answerer jar serves as the installer jar: its main prints its arguments and exits 1,
		// so the launcher tries again.
		String jar = new File(tmp.getRoot(), "answerer.jar").getPath();
		assertEquals(0, run.run(MacOSXPrinterDriverInstallLauncher.class, jar, "null", "-q", "x"));
		// Six copies of "-q x" show that every try passes the same arguments, and the failing runs
		// end in an abort without showing the licence.
		assertEquals(run.output, 6, run.output.split("installer arguments: -q x").length - 1);
		assertTrue(run.dialogs.toString().contains("Aborting installation because of errors."));
		assertFalse(run.dialogs.toString().contains("License Agreement"));
	}

	@Test
	public void launcherRefusesOtherSystems() throws Exception
	{
		run.osName = "Linux";
		// Any os.name other than Mac makes the launcher exit with 2 after saying so.
		assertEquals(2, run.run(MacOSXPrinterDriverInstallLauncher.class));
		assertTrue(run.dialogs.toString().contains("only works for Mac OS X"));
	}

	@Test
	public void cupsInstallerInstallsTheDriverAndConfiguresCupsPdf() throws Exception
	{
		macRoot();
		assertEquals(run.output, 0, run.run(MacOSXCUPSPrinterDriverInstaller.class));
		assertTrue(run.dialogs.toString().contains("Installation is complete!"));
		for (String f : new String[] { APP + "/license.txt", APP + "/user_manual.html", RES + "/es_print", RES + "/Java/pdf2tiff", APP + "/tmp/cups",
			"/usr/share/cups/model/PostscriptColor.ppd", "/usr/libexec/cups/backend/cups-pdf", "/Library/Receipts/CUPS-PDF.pkg" })
		{
			assertTrue(f, run.root(f).exists());
		}
		assertEquals(resource("/native/macosx/printer/cups-pdf.conf"), read(run.root("/etc/cups/cups-pdf.conf")));
		assertEquals(resource("/native/macosx/printer/cups-files.conf"), read(run.root("/etc/cups/cups-files.conf")));
		// The installer logs opening a file under /var/tmp; the folder itself must be left empty.
		assertTrue(run.output, run.output.contains("open and args '/var/tmp/"));
		// the permission steps succeed as on a Mac
		assertFalse(run.output, Pattern.compile("(chmod|chown) and args [^\n]* had return code of [1-9]").matcher(run.output).find());
		assertEquals(0, run.root("/var/tmp").list().length);
		// only the print output folder is writable by all
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(run.root(RES + "/es_print").toPath())));
		assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(run.root(APP + "/tmp/cups").toPath())));
		// Checked last, so that the file checks above still count on machines without a CUPS
		// scheduler.
		assumeTrue("no CUPS server here", cups("lpstat", "-r").trim().equals("scheduler is running"));
		assertTrue(cups("lpstat", "-v", QUEUE).contains("device for " + QUEUE + ": cups-pdf://localhost"));
	}

	@Test
	public void cupsInstallerPutsAnOemDriverUnderItsOwnAppNameAndFolderBeforeYosemite() throws Exception
	{
		macRoot();
		// the demo driver, as the OEM's "Acme Printer.app", with many files (chmod -v -R writes more than a pipe holds)
		File oem = tmp.newFile("acme_driver.zip");
		try (ZipFile in = new ZipFile(new File(getClass().getResource("/native/macosx/printer/demo_printer_driver.zip").toURI()));
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(oem)))
		{
			for (ZipEntry e : java.util.Collections.list(in.entries()))
			{
				out.putNextEntry(new ZipEntry(e.getName().replace("ES Image Printer Driver.app", "Acme Printer.app")));
				out.write(in.getInputStream(e).readAllBytes());
			}
			for (int i = 0; i < 2000; i++)
			{
				out.putNextEntry(new ZipEntry("Acme Printer.app/Contents/Resources/Java/lib/" + i));
			}
		}
		// 10.9.5 comes before Yosemite (10.10), which selects the older CUPS layout without
		// cups-files.conf.
		run.osVersion = "10.9.5";
		String dir = "/Applications/Acme";
		// Arguments: the driver zip, the "OEM" mode, the target folder, the app name and the queue
		// name.
		assertEquals(run.output, 0, run.run(MacOSXCUPSPrinterDriverInstaller.class, oem.getPath(), "OEM", dir, "Acme Printer.app", "Acme_Queue"));
		String res = dir + "/Acme Printer.app/Contents/Resources";
		// The es_print script and cups-pdf.conf must point into the OEM's folder, and nothing may
		// be put in the default APP folder.
		assertTrue(read(run.root(res + "/es_print")).contains(res + "/es_printjava"));
		assertTrue(read(run.root("/etc/cups/cups-pdf.conf")).contains(res + "/es_print"));
		assertTrue(run.root(res + "/Java/pdf2tiff").exists());
		assertFalse(run.root(APP).exists());
		assertFalse(run.root(dir + "/license.txt").exists());
		assertFalse(run.root("/etc/cups/cups-files.conf").exists());
		assertEquals(0, run.root("/var/tmp").list().length);
	}

	@Test
	public void registrationSaysSoWhenNoDriverIsInstalledOnTheWholeDisk() throws Exception
	{
		// Searches the whole disk through a bare Mac root and expects the "not found" message.
		run.findsNothingOnTheWholeDisk(MacOSXPrinterDriverRegistration.class, "The printer driver license information could not be found to register.");
	}

	@Test
	public void registrationWritesTheBundledLicenceOverTheInstalledOne() throws Exception
	{
		// The product path is relative to the run's folder, which registers uses as the apps
		// folder.
		run.registers(MacOSXPrinterDriverRegistration.class, "Utilities/es_image_printer_driver/ES Image Printer Driver.app");
	}
}
