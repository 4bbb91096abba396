/*
 * Checks the Clipboard Monitor Engine end to end. Each test puts content on the system clipboard,
 * lets the engine check it, and waits for the result in the out folder. That result is written
 * either by a PrinterDriverEngine or by a shell script that a launcher engine runs. setUp points
 * the XML settings and the temp folder at a fresh TemporaryFolder, writes the launcher's settings
 * and empties the clipboard; tearDown drops every registered engine, so no engine or clipboard
 * content carries over between tests. Demo uses are read back from the License Engine's settings
 * to count the captures that were handed on.
 */
package com.brivolor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.DataResourcePrimaryFunctionException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.awt.TrayHost;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GuiDriver;
import com.brivolor.io.memory.ClipboardUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.security.LicenseEngineInitializer;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Clipboard Monitor Engine hands clipboard contents to its printer driver engines,
 * on a fresh demo in a temp folder and clipboard contents put there by the test.
 */
public class ClipboardMonitorEngineTest
{
	/**
	 * This launcher's settings are written by setUp; tests that name it in engine hand their
	 * captures to the copy script.
	 */
	private static final String LAUNCHER = "Printer Driver Launcher Engine";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir;
	private File out;

	@Before
	public void setUp() throws Exception
	{
		// Engines left registered by an earlier test are dropped first, so the engines made below
		// read their settings from this folder.
		EngineRegistry.destroyAll();
		dir = tmp.getRoot().getPath();
		XMLEngine.setXMLDirectory(dir);
		FileUtility.setTempDirectory(tmp.newFolder("temp").getPath());
		out = tmp.newFolder("out");
		writeLauncher(LAUNCHER, copier());
		// Content that was on the clipboard before the test is replaced and then cleared, so the
		// first check finds nothing left over.
		put(new StringSelection(""));
		ClipboardUtility.clearClipboard();
	}

	@After
	public void tearDown()
	{
		EngineRegistry.destroyAll();
		FileUtility.setTempDirectory(null);
	}

	private String script(String name, String body) throws Exception
	{
		File f = new File(dir, name);
		// The script is run by /bin/sh, so these tests need a POSIX shell.
		Files.write(f.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes());
		// The script is marked executable so the launcher can run it directly.
		f.setExecutable(true);
		return f.getPath();
	}

	/** The launcher's program: copies its arguments into out, where each shows up whole (copied aside, then moved in). */
	private String copier() throws Exception
	{
		// The && chain stops at the first step that fails, so the script's exit code reports any
		// copy that did not happen.
		return script("copy.sh", "s=$(mktemp -d '" + dir + "/stage.XXXXXX') && cp -r \"$@\" \"$s\" && mv \"$s\"/* '" + out + "'");
	}

	private static void writeLauncher(String name, String program) throws Exception
	{
		PrinterDriverLauncherEngineInitializer ei = new PrinterDriverLauncherEngineInitializer(name);
		ei.setConsoleProgramToExecute(program);
		XMLEngine.writeEngineInitializer(name, ei);
	}

	private ClipboardMonitorEngine engine(String driver, boolean confirm, boolean clear) throws Exception
	{
		// The settings are written under the name CME in dir, and the engine is built from that
		// path. The tray icon is off, so these tests need no system tray.
		ClipboardMonitorEngineInitializer ei = new ClipboardMonitorEngineInitializer("CME");
		ei.setShowSystemTrayIcon(false);
		ei.setPrinterDriverEngineName(driver);
		ei.setConfirmClipboardCapture(confirm);
		ei.setClearClipboardAfterCapture(clear);
		XMLEngine.writeEngineInitializer("CME", ei);
		return new ClipboardMonitorEngine(dir + File.separator + "CME");
	}

	private static void put(Transferable t) throws Exception
	{
		// The clipboard is set on the event dispatch thread, with no owner to be told when its
		// content is replaced.
		GuiDriver.edt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null));
	}

	private static Transferable of(DataFlavor[] flavors, Object[] data)
	{
		// A Transferable over two parallel arrays: the flavor at index i is served by data[i], and
		// any other flavor is refused with UnsupportedFlavorException.
		return new Transferable()
		{
			public DataFlavor[] getTransferDataFlavors()
			{
				return flavors;
			}

			public boolean isDataFlavorSupported(DataFlavor f)
			{
				return Arrays.asList(flavors).contains(f);
			}

			public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException
			{
				int i = Arrays.asList(flavors).indexOf(f);
				if (i < 0)
				{
					throw new UnsupportedFlavorException(f);
				}
				return data[i];
			}
		};
	}

	private static Transferable html(String html, String text) throws Exception
	{
		// HTML comes first and plain text second, so when HTML capture is switched off the text
		// flavor is still there to fall back on.
		return of(new DataFlavor[] {new DataFlavor("text/html;class=java.lang.String"), DataFlavor.stringFlavor},
			new Object[] {html, text});
	}

	private static Transferable image(BufferedImage img)
	{
		return of(new DataFlavor[] {DataFlavor.imageFlavor}, new Object[] {img});
	}

	private static BufferedImage picture()
	{
		// A 7 by 5 RGB image with one known pixel, so the bitmap written for it can be checked by
		// its width and by that pixel's colour.
		BufferedImage img = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0x336699);
		return img;
	}

	/** Waits for the file of this name (or, starting with ".", of this extension) in the folder. */
	private static File delivered(File folder, String name) throws Exception
	{
		// Polls up to 400 times at 25 ms, about ten seconds in all, because the launcher's script
		// runs in a process of its own.
		for (int i = 0; i < 400; i++)
		{
			for (File f : folder.listFiles())
			{
				// ".txt" matches any name ending in .txt, while "one.txt" has to match the whole
				// name.
				if (name.startsWith(".") ? f.getName().endsWith(name) : f.getName().equals(name))
				{
					return f;
				}
			}
			Thread.sleep(25);
		}
		throw new AssertionError("nothing named '" + name + "' reached " + folder);
	}

	private static String text(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()));
	}

	private static int demoUses()
	{
		Engine le = EngineRegistry.getEngine("License Engine");
		// Zero when no License Engine has been registered yet.
		return le == null ? 0 : ((LicenseEngineInitializer) le.getProperties()).getDemoLicenseUses();
	}

	/** Runs the check on a thread of its own, for checks that open a modal dialog. */
	private static Thread check(ClipboardMonitorEngine cme, Throwable[] failure)
	{
		// checkClipboard blocks while a modal dialog is up, so it runs on a thread from
		// GuiDriver.start, and anything it throws is kept in failure for the test to assert on.
		return GuiDriver.start(() -> cme.checkClipboard(), failure);
	}

	private static void fire(MenuItem mi)
	{
		// The item's first action listener is called directly with an action event, in place of a
		// click on the tray menu.
		mi.getActionListeners()[0].actionPerformed(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, mi.getActionCommand()));
	}

	/**
	 * From main: text, HTML, files and an image reach the launcher's program, a demo use is
	 * counted for each, and the tray's Settings and Shutdown act.
	 */
	@Test
	public void mainHandsEachCaptureToTheLauncherAndTheTrayActs() throws Exception
	{
		// TrayHost.start can give null; the capture checks below still run, and only the tray part
		// is skipped.
		Process tray = TrayHost.start();
		SecurityManager sm = System.getSecurityManager();
		try
		{
			Throwable[] failure = new Throwable[1];
			// main runs on a thread of its own; its monitor picks up each content put below with
			// no call to checkClipboard, and the captures must still reach out.
			Thread main = GuiDriver.start(() -> ClipboardMonitorEngine.main(new String[] {dir + File.separator + "Clipboard Monitor Engine"}), failure);
			put(new StringSelection("plain words"));
			assertEquals("plain words", text(delivered(out, ".txt")));
			put(html("<b>bold</b>", "bold"));
			assertEquals("<b>bold</b>", text(delivered(out, ".html")));
			File docs = tmp.newFolder("docs");
			File one = new File(docs, "one.txt");
			Files.write(one.toPath(), "1".getBytes());
			File sub = new File(docs, "sub");
			sub.mkdir();
			Files.write(new File(sub, "two.txt").toPath(), "2".getBytes());
			// A file list with one file and one folder; two.txt, which sits inside the folder,
			// must also show up in out.
			put(of(new DataFlavor[] {DataFlavor.javaFileListFlavor}, new Object[] {Arrays.asList(one, sub)}));
			assertEquals("1", text(delivered(out, "one.txt")));
			assertEquals("2", text(delivered(out, "two.txt")));
			put(image(picture()));
			// The image arrives as a .bmp whose width and first pixel match the picture; the alpha
			// byte is masked off before the comparison.
			BufferedImage bmp = ImageIO.read(delivered(out, ".bmp"));
			assertEquals(7, bmp.getWidth());
			assertEquals(0x336699, bmp.getRGB(0, 0) & 0xffffff);
			// Four captures in all: the text, the HTML, the file list counted as one, and the
			// image.
			assertEquals(4, demoUses());
			assertTrue(new File(dir, "logs").isDirectory());

			if (tray == null)
			{
				return;
			}
			// The engine's icon is found by its tooltip among all the tray icons.
			TrayIcon icon = Arrays.stream(SystemTray.getSystemTray().getTrayIcons())
				.filter(t -> "ES Clipboard Monitor Engine".equals(t.getToolTip())).findFirst().get();
			PopupMenu menu = icon.getPopupMenu();
			// The Settings item opens a modal dialog, so it is fired off the test thread.
			Thread settings = GuiDriver.start(() -> fire(menu.getItem(0)), failure);
			Window dialog = GuiDriver.window("ES Printer Driver Launcher Settings");
			// Setting the dialog's text field and pressing OK must save the launcher's program
			// into its settings file.
			GuiDriver.edt(() -> GuiDriver.find(dialog, JTextField.class, null).setText("/bin/true"));
			GuiDriver.click(dialog, "OK");
			settings.join(10000);
			assertEquals("/bin/true", ((PrinterDriverLauncherEngineInitializer) XMLEngine
				.getEngineInitializerFromXMLFile(dir + File.separator + LAUNCHER + ".xml")).getConsoleProgramToExecute());

			// This manager lets every permission through but turns System.exit into an exception
			// on the calling thread, so the exit status can be read.
			System.setSecurityManager(new SecurityManager()
			{
				public void checkPermission(Permission p)
				{
				}

				public void checkExit(int status)
				{
					throw new SecurityException("exit " + status);
				}
			});
			try
			{
				// Shutdown must end the program with status 1; the exception shows that the call
				// reached exit.
				fire(menu.getItem(1));
				fail("Shutdown did not end the program");
			}
			catch (SecurityException exit)
			{
				assertEquals("exit 1", exit.getMessage());
			}
			// After the exit, main's thread must end, it must have thrown nothing, and the icon
			// must be gone from the tray.
			main.join(10000);
			assertFalse(main.isAlive());
			assertNull(failure[0]);
			assertFalse(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(icon));
		}
		finally
		{
			// The earlier security manager comes back even when an assertion has failed.
			System.setSecurityManager(sm);
			if (tray != null)
			{
				tray.destroy();
			}
		}
	}

	/** A PrinterDriverEngine puts each capture into its output directory, typed by its hint. */
	@Test
	public void printerDriverEngineOutputsEachKindAndTakesItsSettings() throws Exception
	{
		PrinterDriverEngineInitializer pei = new PrinterDriverEngineInitializer("Printer");
		pei.setOutputDirectory(out.getPath());
		XMLEngine.writeEngineInitializer("Printer", pei);
		// With no confirmation and no clearing, each check hands its capture on straight away.
		ClipboardMonitorEngine cme = engine("Printer", false, false);
		put(new StringSelection("typed"));
		cme.checkClipboard();
		assertEquals("typed", text(delivered(out, ".txt")));
		put(html("<p>page</p>", "page"));
		cme.checkClipboard();
		assertEquals("<p>page</p>", text(delivered(out, ".html")));
		// An empty file is enough, because only its name is checked in out.
		File one = tmp.newFile("one.pdf");
		put(of(new DataFlavor[] {DataFlavor.javaFileListFlavor}, new Object[] {Arrays.asList(one)}));
		cme.checkClipboard();
		delivered(out, "one.pdf");
		put(image(picture()));
		cme.checkClipboard();
		assertEquals(7, ImageIO.read(delivered(out, ".bmp")).getWidth());
		assertEquals(4, demoUses());

		File other = tmp.newFolder("other");
		Throwable[] failure = new Throwable[1];
		// The settings dialog is modal, so showPropertiesDialog runs on its own thread while the
		// test fills in the new output folder.
		Thread t = GuiDriver.start(() -> cme.showPropertiesDialog(), failure);
		Window dialog = GuiDriver.window("ES Printer Driver Settings");
		GuiDriver.edt(() -> GuiDriver.find(dialog, JTextField.class, null).setText(other.getPath()));
		GuiDriver.click(dialog, "OK");
		t.join(10000);
		assertNull(failure[0]);
		put(new StringSelection("elsewhere"));
		cme.checkClipboard();
		// After OK the engine writes to the new folder, which shows it took the setting with no
		// restart.
		assertEquals("elsewhere", text(delivered(other, ".txt")));
	}

	/** The same content is taken once; clearing empties the clipboard and lets it come again. */
	@Test
	public void repeatsAreSkippedUnlessTheClipboardIsCleared() throws Exception
	{
		ClipboardMonitorEngine cme = engine(LAUNCHER, false, false);
		put(new StringSelection("same"));
		cme.checkClipboard();
		// The same text put a second time is skipped, so only one file comes from these two
		// checks.
		put(new StringSelection("same"));
		cme.checkClipboard();
		put(image(picture()));
		cme.checkClipboard();
		// The image is still on the clipboard after its capture, so the second check sees the same
		// image and skips it; out then holds two files.
		assertTrue(ClipboardUtility.isCompatibleImageClipboardData());
		cme.checkClipboard();
		assertEquals(2, out.list().length);

		// With clearing on, the same text is taken every time, because the clipboard is emptied
		// after each capture.
		cme.setClearClipboardAfterCapture(true);
		for (int i = 0; i < 2; i++)
		{
			put(new StringSelection("again"));
			cme.checkClipboard();
			assertFalse(ClipboardUtility.containsText());
		}
		put(image(picture()));
		cme.checkClipboard();
		assertFalse(ClipboardUtility.containsImage());
		// Two files from before, plus two texts and one image since; the five demo uses match
		// them, and the skipped repeats count none.
		assertEquals(5, out.list().length);
		assertEquals(5, demoUses());
	}

	/** HTML switched off falls through to its text; text and files switched off are dropped. */
	@Test
	public void switchedOffKindsFallThroughOrAreDropped() throws Exception
	{
		ClipboardMonitorEngine cme = engine(LAUNCHER, false, false);
		// With HTML off, the HTML content is captured through its plain-text flavor and arrives as
		// .txt.
		cme.setCaptureHtml(false);
		put(html("<i>x</i>", "x"));
		cme.checkClipboard();
		assertEquals("x", text(delivered(out, ".txt")));
		// With text off and then files off, the next two contents are dropped.
		cme.setCaptureText(false);
		put(new StringSelection("words"));
		cme.checkClipboard();
		cme.setCaptureFiles(false);
		put(of(new DataFlavor[] {DataFlavor.javaFileListFlavor}, new Object[] {Arrays.asList(tmp.newFile("f.txt"))}));
		cme.checkClipboard();
		// Only the first capture is handed on, and only that one counts a demo use.
		assertEquals(1, out.list().length);
		assertEquals(1, demoUses());
	}

	/** With confirmation, Cancel keeps a capture back (an image stays put aside) and OK hands it on. */
	@Test
	public void confirmationCancelKeepsBackAndOkHandsOn() throws Exception
	{
		ClipboardMonitorEngine cme = engine(LAUNCHER, true, false);
		Throwable[] failure = new Throwable[1];
		put(image(picture()));
		// With confirmation on, the check waits on a modal dialog, so it needs a thread of its
		// own.
		Thread t = check(cme, failure);
		GuiDriver.click(GuiDriver.window("ES Clipboard Monitor Image Capture"), "CANCEL");
		t.join(10000);
		// After Cancel the image is still on the clipboard, and a second check must end within
		// five seconds without asking again.
		assertTrue(ClipboardUtility.isCompatibleImageClipboardData());
		t = check(cme, failure);
		t.join(5000);
		assertFalse("asked again for the image put aside", t.isAlive());
		assertEquals(0, out.list().length);

		put(new StringSelection("confirmed"));
		t = check(cme, failure);
		// Text is asked about in a dialog with the same title; OK sends it to the copy script.
		GuiDriver.click(GuiDriver.window("ES Clipboard Monitor Image Capture"), "OK");
		t.join(10000);
		assertNull(failure[0]);
		assertEquals("confirmed", text(delivered(out, ".txt")));
		// Only the confirmed text counts a demo use; the cancelled image counts none.
		assertEquals(1, demoUses());
	}

	/** Once the demo has expired a capture is refused with the demo's dialog. */
	@Test
	public void expiredDemoIsRefusedWithItsDialog() throws Exception
	{
		ClipboardMonitorEngine cme = engine(LAUNCHER, false, false);
		LicenseEngine le = (LicenseEngine) EngineRegistry.getEngine("License Engine");
		((LicenseEngineInitializer) le.getProperties()).setDemoLicenseUses(LicenseEngine.DEMO_LICENSE_USES);
		le.saveProperties();
		Throwable[] failure = new Throwable[1];
		put(new StringSelection("too late"));
		Thread t = check(cme, failure);
		// The refusal shows as an Error dialog, and the check returns without throwing once that
		// dialog is closed.
		Window dialog = GuiDriver.window("Error");
		assertTrue(GuiDriver.find(dialog, JTextArea.class, null).getText().contains("The demo has expired."));
		GuiDriver.click(dialog, "OK");
		t.join(10000);
		assertNull(failure[0]);
		assertEquals(0, out.list().length);
	}

	private static void assertFails(ClipboardMonitorEngine cme, String content, Class<?> type, String message) throws Exception
	{
		put(new StringSelection(content));
		try
		{
			cme.checkClipboard();
			fail("'" + content + "' was handed on");
		}
		catch (DataResourceException e)
		{
			// Both the class and the message are checked; e.toString() is the assertion message,
			// so a wrong exception is shown in full.
			assertTrue(e.toString(), type.isInstance(e) && e.getMessage().contains(message));
		}
	}

	/** Drivers that are missing, of another kind, unset or failing make the capture fail; one not found leaves the clipboard. */
	@Test
	public void deliveryFailuresAreReported() throws Exception
	{
		// Clear after capture is on here, so a and b still being on the clipboard shows those two
		// failures came before anything was handed on.
		ClipboardMonitorEngine cme = engine(LAUNCHER, false, true);
		cme.setPrinterDriverEngineName(null);
		assertFails(cme, "a", DataResourceException.class, "There is no Printer Driver Engine name set");
		assertEquals("a", ClipboardUtility.getText());
		cme.setPrinterDriverEngineName("Missing");
		assertFails(cme, "b", DataResourceException.class, "Missing.xml");
		assertEquals("b", ClipboardUtility.getText());
		// Settings of another engine kind saved under Other make it no valid driver.
		XMLEngine.writeEngineInitializer("Other", new ClipboardMonitorEngineInitializer("Other"));
		cme.setPrinterDriverEngineName("Other");
		assertFails(cme, "c", DataResourceException.class, "'Other' is not a valid PrinterDriverEngine");
		// A script that exits with 3, a launcher with no program, and a printer with no output
		// folder each fail with DataResourcePrimaryFunctionException.
		writeLauncher("Failing", script("fail.sh", "exit 3"));
		cme.setPrinterDriverEngineName("Failing");
		assertFails(cme, "d", DataResourcePrimaryFunctionException.class, "exit code 3");
		writeLauncher("Unset", null);
		cme.setPrinterDriverEngineName("Unset");
		assertFails(cme, "e", DataResourcePrimaryFunctionException.class, "There is no console program");
		XMLEngine.writeEngineInitializer("Printer", new PrinterDriverEngineInitializer("Printer"));
		cme.setPrinterDriverEngineName("Printer");
		assertFails(cme, "f", DataResourcePrimaryFunctionException.class, "There is no output directory");

		cme.setPrinterDriverEngineName(LAUNCHER);
		Throwable[] failure = new Throwable[1];
		Thread t = GuiDriver.start(() -> cme.showPropertiesDialog(), failure);
		GuiDriver.click(GuiDriver.window("ES Printer Driver Launcher Settings"), "Cancel");
		t.join(10000);
		// Cancel in the launcher's settings dialog makes showPropertiesDialog throw a
		// DataResourceException caused by a VetoException.
		assertTrue(failure[0] instanceof DataResourceException && failure[0].getCause() instanceof VetoException);
	}

	/** The monitor thread goes on after a failed capture and ends with its engine. */
	@Test
	public void monitorGoesOnAfterAnErrorAndEndsWithTheEngine() throws Exception
	{
		// The driver named Later has no settings yet, so the monitor's first capture fails.
		ClipboardMonitorEngine cme = engine("Later", false, false);
		cme.startClipboardMonitor(false);
		put(new StringSelection("first"));
		// The first capture counts its demo use, then fails for want of its driver.
		for (int i = 0; i < 400 && !(demoUses() == 1 && monitorBetweenChecks()); i++)
		{
			Thread.sleep(25);
		}
		// Once the failed capture has been counted and the monitor is between checks, the
		// launcher's settings are written, and the next content must get through.
		writeLauncher("Later", copier());
		put(new StringSelection("second"));
		assertEquals("second", text(delivered(out, ".txt")));
		cme.shutDown();
		// After shutDown, the monitor thread, found by its name, must end within about 2.5
		// seconds, that is, 100 waits of 25 ms.
		for (int i = 0; i < 100 && monitorRunning(); i++)
		{
			Thread.sleep(25);
		}
		assertFalse(monitorRunning());
	}

	/** True while the monitor thread is not inside a check. */
	private static boolean monitorBetweenChecks()
	{
		// A thread named Clipboard Monitor with no checkClipboard frame on its stack is waiting
		// between checks rather than handling one.
		return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getName().equals("Clipboard Monitor")
			&& Arrays.stream(e.getValue()).noneMatch(f -> f.getMethodName().equals("checkClipboard")));
	}

	private static boolean monitorRunning()
	{
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Clipboard Monitor"));
	}
}
