package com.brivolor.gui.swing;

import com.brivolor.engine.Engine;
import com.brivolor.exception.FriendlyException;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The programs' modal message and error dialogs. With no display the message goes to the log
 * and the call returns.
 */
public class GUIEngine
{
	public static void showMessageDialog(String message)
	{
		showMessageDialog(message, "Message", null, 400, 120, true);
	}

	public static void showMessageDialog(String message, String title, int width, int height)
	{
		showMessageDialog(message, title, null, width, height, true);
	}

	public static void showMessage(String message, String title)
	{
		showMessageDialog(message, title, null, 400, 120, true);
	}

	/**
	 * Shows the message in a modal dialog of about width x height pixels, centred on the screen
	 * when center is set, else over the parent (null for none).
	 */
	public static void showMessageDialog(String message, String title, Component parent, int width, int height, boolean center)
	{
		show(message, title, parent, width, height, center, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showErrorDialog(String message)
	{
		showErrorDialog(message, "Error", null);
	}

	public static void showErrorDialog(String message, String title, Component parent)
	{
		show(message, title, parent, 400, 120, true, JOptionPane.ERROR_MESSAGE);
	}

	public static void showErrorDialog(Throwable t)
	{
		if (GUIUtility.isHeadless())
		{
			Engine.log(t);
			return;
		}
		showErrorDialog(getMessage(t), "Error", null);
	}

	/**
	 * Tells the user in plain words that an error occurred in the named program. The message of a
	 * FriendlyException (in the throwable or among its causes) is shown as it is.
	 */
	public static void showFriendlyErrorDialog(Throwable t, String where)
	{
		for (Throwable c = t; c != null; c = c.getCause())
		{
			if (c instanceof FriendlyException)
			{
				showErrorDialog(c.getMessage(), "Error", null);
				return;
			}
		}
		showErrorDialog("An error occurred in " + where + ": " + getMessage(t), "Error", null);
	}

	private static String getMessage(Throwable t)
	{
		if (t == null)
		{
			return "unknown error";
		}
		return t.getMessage() != null ? t.getMessage() : t.toString();
	}

	private static void show(String message, String title, Component parent, int width, int height, boolean center, int type)
	{
		if (GUIUtility.isHeadless())
		{
			Engine.log((title != null ? title + ": " : "") + message);
			return;
		}
		JTextArea text = new JTextArea(message);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setOpaque(false);
		JScrollPane sp = new JScrollPane(text);
		sp.setBorder(null);
		sp.setPreferredSize(new Dimension(Math.max(width, 150), Math.max(height, 40)));
		JOptionPane op = new JOptionPane(sp, type);
		JDialog jd = op.createDialog(parent, title);
		jd.setModal(true);
		if (center)
		{
			jd.setLocationRelativeTo(null);
		}
		jd.setVisible(true);
		jd.dispose();
	}
}
