package com.brivolor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.gui.swing.GUIUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Runs EncryptionEngine.main in a thread of its own, in a temp folder made the working folder, and
 * drives its dialogs by code. System.exit in that thread records the status and leaves the thread
 * parked, so the test goes on.
 */
public final class EngineRun extends Thread
{
	static final String NAME = "Encryption Engine";

	private final String[] args;
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile Integer status;

	private EngineRun(String[] args)
	{
		this.args = args;
		setDaemon(true);
	}

	private static final String USER_DIR = System.getProperty("user.dir");

	/** Gives back the JVM's working folder and its exit. */
	static void restore() throws Exception
	{
		System.setProperty("user.dir", USER_DIR);
		XMLEngine.setXMLDirectory(USER_DIR);
		System.setSecurityManager(null);
		EngineRegistry.destroyAll();
	}

	/** Makes the folder the program's working folder, with these settings and a fresh demo. */
	static EncryptionEngineInitializer home(File dir, boolean tray, long sessionExpiration) throws Exception
	{
		if (!(System.getSecurityManager() instanceof ExitTrap))
		{
			System.setSecurityManager(new ExitTrap());
		}
		System.setProperty("user.dir", dir.getPath());
		XMLEngine.setXMLDirectory(dir.getPath());
		EncryptionEngineInitializer ei = new EncryptionEngineInitializer(NAME);
		ei.setNetworkEngineName("Network Engine");
		ei.setShowSystemTrayIcon(tray);
		ei.setCheckForUpdates(false);
		ei.setSessionExpiration(sessionExpiration);
		XMLEngine.writeEngineInitializer(NAME, ei);
		return ei;
	}

	static EngineRun start(String... args)
	{
		EngineRun r = new EngineRun(args);
		r.start();
		return r;
	}

	/** Runs the program with the arguments, closes the message dialog with the title and returns its text. */
	static String run(Integer exit, String title, String... args) throws Exception
	{
		String[] all = new String[args.length + 1];
		all[0] = NAME;
		System.arraycopy(args, 0, all, 1, args.length);
		EngineRun r = start(all);
		String m = message(title);
		assertEquals(exit, r.await());
		return m;
	}

	public void run()
	{
		try
		{
			EncryptionEngine.main(args);
		}
		finally
		{
			done.countDown();
		}
	}

	/** The exit status, or null when main returned. */
	Integer await() throws Exception
	{
		assertTrue("the program did not end", done.await(90, TimeUnit.SECONDS));
		EngineRegistry.destroyAll();
		return status;
	}

	/** Waits for a showing dialog whose title holds the text. */
	public static JDialog dialog(String title) throws Exception
	{
		for (int i = 0; i < 1200; i++)
		{
			for (Window w : Window.getWindows())
			{
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(title))
				{
					// a JOptionPane resets its value when its shown event comes: let it come first
					Thread.sleep(50);
					SwingUtilities.invokeAndWait(() ->
					{
					});
					return (JDialog) w;
				}
			}
			Thread.sleep(50);
		}
		StringBuilder sb = new StringBuilder("no dialog '" + title + "'; showing:");
		for (Window w : Window.getWindows())
		{
			sb.append(w.isShowing() && w instanceof JDialog ? " [" + ((JDialog) w).getTitle() + "] " + text((JDialog) w) : "");
		}
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
		{
			if (t.getKey() instanceof EngineRun && ((EngineRun) t.getKey()).status == null)
			{
				for (StackTraceElement e : t.getValue())
				{
					sb.append("\n  at ").append(e);
				}
			}
		}
		fail(sb.toString());
		return null;
	}

	/** True when no dialog with the title shows up within the time. */
	static boolean none(String title, long ms) throws Exception
	{
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
		{
			for (Window w : Window.getWindows())
			{
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(title))
				{
					return false;
				}
			}
		}
		return true;
	}

	public static void click(JDialog d, String button) throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
		{
			assertNotNull("no button " + button, GUIUtility.findButtonWithText(d, button));
			GUIUtility.findButtonWithText(d, button).doClick();
		});
	}

	/** Closes the message dialog with the title and returns its text. */
	static String message(String title) throws Exception
	{
		JDialog d = dialog(title);
		String t = text(d);
		click(d, "OK");
		return t;
	}

	/** Types the values into the dialog's password fields in order, then presses the button. */
	static void answer(String title, String button, String... values) throws Exception
	{
		JDialog d = dialog(title);
		List<JPasswordField> fs = find(d, JPasswordField.class);
		SwingUtilities.invokeAndWait(() ->
		{
			for (int i = 0; i < values.length; i++)
			{
				fs.get(i).setText(values[i]);
			}
		});
		click(d, button);
	}

	/** Selects the files in the file chooser with the title and approves them. */
	static void choose(String title, File... files) throws Exception
	{
		JFileChooser fc = find(dialog(title), JFileChooser.class).get(0);
		SwingUtilities.invokeAndWait(() ->
		{
			if (fc.isMultiSelectionEnabled())
			{
				fc.setSelectedFiles(files);
			}
			else
			{
				fc.setSelectedFile(files[0]);
			}
			fc.approveSelection();
		});
	}

	/** The texts of the labels and text fields in the container. */
	static String text(Container c)
	{
		StringBuilder sb = new StringBuilder();
		for (Component x : find(c, Component.class))
		{
			if (x instanceof JLabel)
			{
				sb.append(((JLabel) x).getText()).append('\n');
			}
			else if (x instanceof JTextComponent && !(x instanceof JPasswordField))
			{
				sb.append(((JTextComponent) x).getText()).append('\n');
			}
		}
		return sb.toString();
	}

	public static <T extends Component> List<T> find(Container c, Class<T> type)
	{
		List<T> l = new ArrayList<>();
		for (Component x : c.getComponents())
		{
			if (type.isInstance(x))
			{
				l.add(type.cast(x));
			}
			if (x instanceof Container)
			{
				l.addAll(find((Container) x, type));
			}
		}
		return l;
	}

	/** Parks the program's thread at System.exit after noting the status. */
	private static final class ExitTrap extends SecurityManager
	{
		public void checkPermission(Permission p)
		{
		}

		public void checkPermission(Permission p, Object context)
		{
		}

		public void checkExit(int s)
		{
			if (Thread.currentThread() instanceof EngineRun)
			{
				EngineRun r = (EngineRun) Thread.currentThread();
				if (r.status == null)
				{
					r.status = s;
				}
				r.done.countDown();
				while (true)
				{
					try
					{
						Thread.sleep(Long.MAX_VALUE);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}
	}
}
