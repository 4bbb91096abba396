/*
 * Drives the engine's interactive tools through their Swing dialogs and its tray menu. EngineRun
 * starts the runs, finds the dialogs, fills in fields and waits for results. Each test gets a
 * fresh engine home in setUp, which EngineRun.restore undoes afterwards. The demo-use counter read
 * through EncryptionEngineTest shows which actions count as a use. Tests that need a tmpfs mount
 * or a system tray are skipped through Assume when the host cannot provide one.
 */
package com.brivolor.security;

import static com.brivolor.security.EncryptionEngineTest.demoUses;
import static com.brivolor.security.EncryptionEngineTest.read;
import static com.brivolor.security.EngineRun.answer;
import static com.brivolor.security.EngineRun.choose;
import static com.brivolor.security.EngineRun.click;
import static com.brivolor.security.EngineRun.dialog;
import static com.brivolor.security.EngineRun.find;
import static com.brivolor.security.EngineRun.message;
import static com.brivolor.security.EngineRun.none;
import static com.brivolor.security.EngineRun.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivolor.engine.EngineRegistry;
import com.brivolor.gui.awt.TrayHost;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GuiDriver;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.FileStore;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Shred, clean, the text window, the password manager, the option menu and the tray
 * menu, driven through their dialogs under Xvfb.
 */
public class EncryptionEngineToolsTest
{
	private static final Integer OK = 1;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;

	@Before
	public void setUp() throws Exception
	{
		home = tmp.newFolder("home");
		EngineRun.home(home, false, 0);
	}

	@After
	public void tearDown() throws Exception
	{
		EngineRun.restore();
	}

	/**
	 * The raw key press is posted with invokeLater and the method returns at once, so the test can
	 * go on to wait for any modal dialog the key opens.
	 */
	private static void key(JComponent c, int code) throws Exception
	{
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	@Test
	public void shredRemovesFilesAndFoldersOnlyWhenConfirmed() throws Exception
	{
		File f = tmp.newFile("f.txt");
		Files.write(f.toPath(), "secret".getBytes());
		File dir = tmp.newFolder("d");
		// A 70000-byte file and a nested sub folder give shred a larger file and a folder tree to
		// remove.
		Files.write(new File(dir, "x").toPath(), new byte[70000]);
		new File(dir, "sub").mkdir();
		Files.write(new File(dir, "sub/y").toPath(), "y".getBytes());

		File g = tmp.newFile("g.txt");

		EngineRun r = start(EngineRun.NAME, "-shred", f.getPath(), dir.getPath());
		// Cancelling the confirmation still ends with OK, but it deletes nothing and counts no
		// demo use.
		click(dialog("Confirm Deletion"), "Cancel");
		assertEquals(OK, r.await());
		assertTrue(f.exists() && dir.exists());
		assertEquals(0, demoUses());

		// three or more paths
		r = start(EngineRun.NAME, "-shred", f.getPath(), g.getPath(), dir.getPath());
		JDialog d = dialog("Confirm Deletion");
		// The run is confirmed with the first check box ticked. The 4 files are f, g, x and sub/y,
		// and dir itself is gone afterwards.
		GuiDriver.edt(() -> find(d, JCheckBox.class).get(0).setSelected(true));
		click(d, "Ok");
		assertTrue(message("ES Delete/Shred Completed").contains("4 file(s) permanently deleted."));
		assertEquals(OK, r.await());
		assertFalse(f.exists() || g.exists() || dir.exists());
		assertEquals(1, demoUses());
	}

	@Test
	public void cleanFillsAndFreesTheFreeSpaceOfASmallTmpfs() throws Exception
	{
		File mnt = tmp.newFolder("tmpfs");
		// Mounting needs root; if the mount fails, the test is skipped rather than failed.
		Process p = new ProcessBuilder("mount", "-t", "tmpfs", "-o", "size=2m", "tmpfs", mnt.getPath()).redirectErrorStream(true).start();
		Assume.assumeTrue("needs a tmpfs of its own (root)", p.waitFor() == 0);
		try
		{
			FileStore fs = Files.getFileStore(mnt.toPath());
			// The mount must really be a tmpfs of at most 4 MiB (4 << 20 bytes), so filling it
			// stays quick.
			Assume.assumeTrue(fs.type().equals("tmpfs") && fs.getTotalSpace() <= 4 << 20);
			EngineRun r = start(EngineRun.NAME, "-clean");
			message("Sanitation");
			choose("Select folder", mnt);
			JDialog done = dialog("Sanitation Complete");
			// The progress is read while the completion dialog is still open, before OK lets the
			// run end.
			long written = ((EncryptionEngine) EngineRegistry.getEngine(EngineRun.NAME)).getProgress();
			click(done, "OK");
			assertEquals(OK, r.await());
			// More than three quarters of the total space must have been written, and afterwards
			// the fill file is gone and all the space is free again.
			assertTrue("filled: " + written, written > fs.getTotalSpace() * 3 / 4);
			assertFalse(new File(mnt, "esclean.tmp").exists());
			assertEquals(fs.getTotalSpace(), fs.getUsableSpace());
		}
		finally
		{
			new ProcessBuilder("umount", mnt.getPath()).start().waitFor();
		}
	}

	@Test
	public void textWindowEncryptsDecryptsAndSaysWhenThePasswordIsWrong() throws Exception
	{
		EngineRun r = start(EngineRun.NAME, "-text");
		JDialog w = dialog("ES Encrypt Text");
		JTextArea ta = find(w, JTextArea.class).get(0);
		GuiDriver.edt(() -> ta.setText("abc meet at www.example.org abc"));
		// find (Control-F) selects a match at the very start
		SwingUtilities.invokeLater(() -> ta.getActionMap().get("Find").actionPerformed(new ActionEvent(ta, 0, "Find")));
		// Find was posted with invokeLater because it opens a modal dialog, which is awaited here.
		JDialog fd = dialog("phrase to find");
		// Searching for ABC must still match the lowercase abc at offset 0.
		GuiDriver.edt(() -> find(fd, JTextArea.class).get(0).setText("ABC"));
		click(fd, "Ok");
		// No Finished dialog may appear within 300 ms, so a match at the very start counts as
		// found.
		assertTrue(none("Finished", 300));
		assertEquals(0, ta.getSelectionStart());
		click(w, "Encrypt");
		// Enter with empty fields warns once
		JDialog pd = dialog("Provide a password");
		// Enter is pressed in the second password field while both fields are still empty.
		key(find(pd, JPasswordField.class).get(1), KeyEvent.VK_ENTER);
		message("Please Try Again");
		// Only one warning is allowed; no second one may appear within 500 ms.
		assertTrue(none("Please Try Again", 500));
		answer("Provide a password", "Ok", "pw", "pw");
		JTextArea enc = find(dialog("ES Encrypt Text"), JTextArea.class).get(0);
		String cipher = enc.getText();
		// The window's ciphertext must equal what encryptString gives for the same text and
		// password.
		assertEquals(cipher, EncryptionUtility.encryptString("abc meet at www.example.org abc", "pw"));
		click(dialog("ES Encrypt Text"), "Decrypt");
		answer("Provide a password", "Ok", "wrong");
		assertTrue(message("Try Again").contains("Incorrect password"));
		click(dialog("ES Encrypt Text"), "Decrypt");
		answer("Provide a password", "Ok", "pw");
		JDialog w2 = dialog("ES Encrypt Text");
		assertEquals("abc meet at www.example.org abc", find(w2, JTextArea.class).get(0).getText());
		click(w2, "Done");
		assertEquals(OK, r.await());
		// The whole text session, with its encrypt and decrypts, leaves the counter at 1.
		assertEquals(1, demoUses());
	}

	@Test
	public void passwordManagerCreatesOpensBacksUpRestoresAndDeletes() throws Exception
	{
		// The password list is kept in the engine home as passmgr.txt.
		File pm = new File(home, "passmgr.txt");
		EngineRun r = start(EngineRun.NAME, "-passwordmanager");
		JDialog d = dialog("Provide a master password");
		key(find(d, JPasswordField.class).get(1), KeyEvent.VK_ENTER);
		message("Please Try Again");
		assertTrue("one warning, no NullPointerException", none("Please Try Again", 500));
		answer("Provide a master password", "Ok", "master", "master");
		JDialog ed = dialog("Master Password List - Type");
		JTextArea ta = find(ed, JTextArea.class).get(0);
		key(ta, KeyEvent.VK_A);
		GuiDriver.edt(() -> ta.setText("mail ~hunter2~\nbank ~pin9~"));
		click(ed, "Save");
		assertEquals(OK, r.await());
		// The saved file is the typed list, string-encrypted with the master password.
		assertEquals("mail ~hunter2~\nbank ~pin9~", EncryptionUtility.decryptString(read(pm), "master"));

		r = start(EngineRun.NAME, "-passwordmanager");
		answer("decrypt your passwords", "Ok", "wrong");
		assertTrue(message("Try Again").contains("Incorrect password"));
		answer("decrypt your passwords", "Ok", "master");
		ed = dialog("Master Password List - Type");
		String shown = find(ed, JTextArea.class).get(0).getText();
		// Secrets between tildes are masked with one star per character, so the seven-letter
		// secret shows as seven stars.
		assertTrue(shown, shown.contains("mail ~*******~") && !shown.contains("hunter2"));
		// a secret on the last line, with no line end after it
		assertTrue(shown, shown.endsWith("bank ~****~"));
		click(ed, "Ok");
		assertEquals(OK, r.await());

		File backup = tmp.newFolder("backup");
		r = start(EngineRun.NAME, "-passwordmanager");
		click(dialog("decrypt your passwords"), "Backup Passwords");
		choose("Select Destination Directory", backup);
		message("Passwords Copied");
		assertEquals(OK, r.await());
		// The backup must be a byte-for-byte copy of the list.
		byte[] saved = Files.readAllBytes(pm.toPath());
		assertArrayEquals(saved, Files.readAllBytes(new File(backup, "passmgr.txt").toPath()));

		File bad = tmp.newFile("bad.txt");
		Files.write(bad.toPath(), "not a password list!".getBytes());
		// The live list is overwritten with other content, so only a successful restore from the
		// backup brings the saved bytes back; the bad file is tried first and must be refused.
		Files.write(pm.toPath(), EncryptionUtility.encryptString("changed", "master").getBytes());
		for (File from : new File[] { bad, new File(backup, "passmgr.txt") })
		{
			r = start(EngineRun.NAME, "-passwordmanager");
			click(dialog("decrypt your passwords"), "Restore Passwords");
			choose("Select Password File", from);
			message(from == bad ? "Failure" : "Passwords Restored");
			r.await();
		}
		assertArrayEquals(saved, Files.readAllBytes(pm.toPath()));

		r = start(EngineRun.NAME, "-passwordmanager");
		click(dialog("decrypt your passwords"), "Delete Passwords");
		click(dialog("Are you sure?"), "Ok");
		// After the deletion, Cancel at the new master password prompt leaves no list behind.
		click(dialog("Provide a master password"), "Cancel");
		assertEquals(OK, r.await());
		assertFalse(pm.exists());
		// Six password-manager runs in this test, including the refused restore, each add one demo
		// use.
		assertEquals(6, demoUses());
	}

	@Test
	public void optionMenuStartsTheModeAndTheTrayStopsPausesAndResumes() throws Exception
	{
		Process tray = TrayHost.start();
		try
		{
			// Skipped when no tray host process started or the platform reports no system tray.
			Assume.assumeTrue("needs trayer as the tray host", tray != null && SystemTray.isSupported());
			EngineRun.home(home, true, 0);
			File dir = tmp.newFolder("many");
			// 400 one-byte files keep the work going long enough to pause, resume and stop it
			// midway.
			for (int i = 0; i < 400; i++)
			{
				Files.write(new File(dir, "f" + i).toPath(), new byte[] { (byte) i });
			}
			// start with no arguments brings up the option menu.
			EngineRun r = start();
			click(dialog("Choose what to do"), "Encrypt Files and Folders");
			choose("Select to Encrypt", dir);
			answer("ES Encryption - many", "Ok", "pw", "pw");
			// The tray items are looked up only once the work has begun, polling until the icon's
			// menu holds them.
			MenuItem pause = trayItem("Pause");
			MenuItem stop = trayItem("Stop");
			fire(pause);
			// the file in hand is finished before the work waits in the pause
			for (int i = 0; i < 500 && !(pause.getLabel().equals("Resume") && waitsInThePause()); i++)
			{
				Thread.sleep(20);
			}
			// n is taken once the work is paused; after 600 ms, the count must not have moved.
			int n = encrypted(dir);
			Thread.sleep(600);
			assertEquals("paused", n, encrypted(dir));
			fire(pause);
			// After resuming, the loop waits up to about 5 seconds for at least one more file,
			// then stops the work.
			for (int i = 0; i < 500 && encrypted(dir) == n; i++)
			{
				Thread.sleep(10);
			}
			fire(stop);
			message("ES Encrypt Completed");
			assertEquals(OK, r.await());
			int count = encrypted(dir);
			// Stopping ends the run early: there are more files than at the pause, but not all
			// 400.
			assertTrue(n + " then " + count, count > n && count < 400);
		}
		finally
		{
			if (tray != null)
			{
				tray.destroy();
			}
		}
	}

	/** True while a thread sleeps in FileUtility.isStopped, which sleeps only while paused. */
	private static boolean waitsInThePause()
	{
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
		{
			int k = 0;
			// Skips the frames of Thread's own methods, such as sleep, at the top of each stack; k
			// > 0 makes sure such a frame was present.
			while (k < st.length && st[k].getClassName().equals(Thread.class.getName()))
			{
				k++;
			}
			// The first frame outside Thread must be FileUtility.isStopped for the thread to count
			// as waiting.
			if (k > 0 && k < st.length && st[k].getClassName().equals(FileUtility.class.getName()) && st[k].getMethodName().equals("isStopped"))
			{
				return true;
			}
		}
		return false;
	}

	private static int encrypted(File dir)
	{
		// Counts only the .esenc files directly inside the folder.
		return dir.list((d, n) -> n.endsWith(".esenc")).length;
	}

	private static MenuItem trayItem(String label) throws Exception
	{
		// Polls every tray icon's popup menu up to 500 times, 10 ms apart, which is about 5
		// seconds.
		for (int i = 0; i < 500; i++)
		{
			for (TrayIcon t : SystemTray.getSystemTray().getTrayIcons())
			{
				PopupMenu pm = t.getPopupMenu();
				for (int k = 0; pm != null && k < pm.getItemCount(); k++)
				{
					if (pm.getItem(k).getLabel().equals(label))
					{
						return pm.getItem(k);
					}
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no tray item " + label);
	}

	private static void fire(MenuItem mi)
	{
		// The listeners are called directly on the test thread instead of clicking the native tray
		// menu.
		for (ActionListener l : mi.getActionListeners())
		{
			l.actionPerformed(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, mi.getActionCommand()));
		}
	}
}
