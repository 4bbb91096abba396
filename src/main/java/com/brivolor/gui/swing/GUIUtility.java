package com.brivolor.gui.swing;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;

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
	 * Disposes every frame of the program, so the AWT threads can end.
	 */
	public static void disposeAllFrames()
	{
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
		{
			frames[i].dispose();
		}
	}
}
