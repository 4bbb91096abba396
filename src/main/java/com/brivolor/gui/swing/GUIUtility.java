package com.brivolor.gui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Helpers for Swing windows.
 */
public final class GUIUtility
{
	private GUIUtility()
	{
	}

	/**
	 * @return true when there is no display, keyboard or mouse to show windows on.
	 */
	public static boolean isHeadless()
	{
		return GraphicsEnvironment.isHeadless();
	}

	public static void maximizeFrame(JFrame frame)
	{
		frame.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
		frame.setExtendedState(frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
	}

	public static void setFocus(JFrame frame)
	{
		frame.toFront();
		frame.requestFocus();
	}

	/**
	 * Disposes every frame of the program that is still open, on the event thread, so the AWT
	 * threads can end.
	 */
	public static void disposeAllFrames()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				Frame[] frames = Frame.getFrames();
				for (int i = 0; i < frames.length; i++)
				{
					if (frames[i].isDisplayable())
					{
						frames[i].dispose();
					}
				}
			}
		};
		if (Frame.getFrames().length == 0 || SwingUtilities.isEventDispatchThread())
		{
			r.run();
			return;
		}
		try
		{
			SwingUtilities.invokeAndWait(r);
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e)
		{
			throw new RuntimeException(e.getCause());
		}
	}

	/**
	 * The first button in the dialog whose text is the given one, or null.
	 */
	public static JButton findButtonWithText(JDialog dialog, String text)
	{
		return findButtonWithText(dialog.getContentPane(), text);
	}

	private static JButton findButtonWithText(Container c, String text)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
			{
				return (JButton) child;
			}
			if (child instanceof Container)
			{
				JButton b = findButtonWithText((Container) child, text);
				if (b != null)
				{
					return b;
				}
			}
		}
		return null;
	}

	public static void setAlwaysOnTop(JDialog dialog, boolean value)
	{
		dialog.setAlwaysOnTop(value);
	}

	/**
	 * Centres the dialog on the screen.
	 */
	public static void center(JDialog dialog)
	{
		dialog.setLocationRelativeTo(null);
	}
}
