package com.brivolor.io;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test helper: finds the program's windows and their components, and presses buttons, in place
 * of a user.
 */
public class GuiDriver
{
	public static final long WAIT = 20000;

	/** Waits for a showing dialog or frame of this title. */
	public static Window window(String title) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end)
		{
			for (Window w : Window.getWindows())
			{
				String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
				if (w.isShowing() && title.equals(t))
				{
					return w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no window '" + title + "'");
	}

	/** The first component of the type (and name, when given) inside the container. */
	public static <T extends Component> T find(Container c, Class<T> type, String name)
	{
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k) && (name == null || name.equals(k.getName())))
			{
				return type.cast(k);
			}
			if (k instanceof Container)
			{
				T t = find((Container) k, type, name);
				if (t != null)
				{
					return t;
				}
			}
		}
		return null;
	}

	public static AbstractButton button(Container c, String text)
	{
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
		{
			return (AbstractButton) c;
		}
		for (Component k : c.getComponents())
		{
			if (k instanceof Container)
			{
				AbstractButton b = button((Container) k, text);
				if (b != null)
				{
					return b;
				}
			}
		}
		return null;
	}

	/** Runs the code on the event thread and waits for it. */
	public static void edt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	public static void click(Container c, String text) throws Exception
	{
		AbstractButton b = button(c, text);
		if (b == null)
		{
			throw new AssertionError("no button '" + text + "'");
		}
		edt(() -> b.doClick());
	}

	/** Starts the code on a thread of its own (a program's main that opens modal dialogs). */
	public static Thread start(ThrowingRunnable r, Throwable[] failure)
	{
		Thread t = new Thread(() ->
		{
			try
			{
				r.run();
			} catch (Throwable e)
			{
				failure[0] = e;
			}
		});
		t.start();
		return t;
	}

	public interface ThrowingRunnable
	{
		void run() throws Exception;
	}
}
