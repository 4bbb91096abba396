package com.brivolor.gui.swing;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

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
}
