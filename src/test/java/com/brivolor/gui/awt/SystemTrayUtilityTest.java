/*
 * Exercises SystemTrayUtility against a real tray host that TrayHost starts once for the class,
 * and skips every test when trayer or tray support is missing. Each test reads the AWT tray's icon
 * array before and after a call, so icons left over from elsewhere do not upset the counts.
 * Teardown clears the utility's icons before releasing the host.
 */
package com.brivolor.gui.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.exception.DataResourceException;

import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemTrayUtilityTest
{
	/**
	 * Null when /usr/bin/trayer is not executable; otherwise a wrapper whose destroy does nothing.
	 */
	private static Process tray;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startTray() throws Exception
	{
		tray = TrayHost.start();
		// An assumption failing in @BeforeClass marks all tests of the class as skipped, not
		// failed.
		Assume.assumeTrue("needs trayer as the tray host", tray != null && SystemTrayUtility.isSupported());
	}

	@AfterClass
	public static void stopTray()
	{
		// Runs even after a failed test, so icons added here do not stay on the shared tray host.
		SystemTrayUtility.clear();
		if (tray != null)
		{
			// TrayHost's wrapper ignores this, so trayer keeps running until the JVM's shutdown
			// hook ends it.
			tray.destroy();
		}
	}

	private static TrayIcon[] icons()
	{
		// Reads the AWT tray itself rather than the utility, so the asserts see what really
		// reached the tray.
		return SystemTray.getSystemTray().getTrayIcons();
	}

	/** An icon is added from a file, its tool tip and message change, and it is removed. */
	@Test
	public void addsChangesAndRemovesAnIcon() throws Exception
	{
		File png = tmp.newFile("icon.png");
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
		int before = icons().length;
		int id = SystemTrayUtility.addToSystemTray(png.getPath(), "Test", new PopupMenu());
		assertEquals(before + 1, icons().length);
		// Relies on the newest icon being last in the array.
		TrayIcon icon = icons()[icons().length - 1];
		assertEquals("Test", icon.getToolTip());
		SystemTrayUtility.setToolTip(id, "Changed");
		assertEquals("Changed", icon.getToolTip());
		// Only checked for not throwing; a shown message cannot be read back.
		SystemTrayUtility.setMessage(id, "Caption", "Text", SystemTrayUtility.MESSAGE_WARNING);
		SystemTrayUtility.removeFromSystemTray(id);
		// Compared by identity, since the tool tip alone would not tell this icon apart from
		// others.
		assertFalse(Arrays.asList(icons()).contains(icon));
	}

	/** Ids count up from each add; clear takes every icon off the tray. */
	@Test
	public void idsCountUpAndClearEmptiesTheTray() throws Exception
	{
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		int a = SystemTrayUtility.addToSystemTray(img, "A", null);
		int b = SystemTrayUtility.addToSystemTray(img, "B", null);
		assertEquals(a + 1, b);
		// An unknown id is ignored.
		SystemTrayUtility.setToolTip(-5, "none");
		SystemTrayUtility.clear();
		// Zero holds only if nothing outside the utility has put an icon on this tray.
		assertEquals(0, icons().length);
	}

	/** A file that is not an image fails with DataResourceException and adds nothing. */
	@Test
	public void aFileThatIsNotAnImageIsRefused() throws Exception
	{
		File txt = tmp.newFile("icon.txt");
		Files.write(txt.toPath(), "not an image".getBytes());
		int before = icons().length;
		try
		{
			SystemTrayUtility.addToSystemTray(txt.getPath(), "Bad", null);
			fail("a text file became an icon");
		}
		catch (DataResourceException expected)
		{
			// The failure message must name the file, here icon.txt.
			assertTrue(expected.getMessage().contains("icon.txt"));
		}
		assertEquals(before, icons().length);
	}
}
