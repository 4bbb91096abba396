package com.brivolor.installer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers the dialogs of a program by code: every 200 ms each showing dialog is written to a file
 * (title and texts, once), its password fields get the password and the first button whose text is
 * among the answers is pressed. Passwords may be a comma list: each dialog with a password field
 * takes the next one, and the last one stays. The answer "close" closes the dialog by its window
 * button. Used in the test's JVM and, as a Java agent
 * (-javaagent:jar=file, with -Dmac.answers=Agree,Ok and -Dmac.password=...), in the JVMs of the programs.
 */
public class DialogAnswerer
{
	/** As an installer jar: prints its arguments and fails, so that the launcher tries again. */
	public static void main(String[] args)
	{
		System.out.println("installer arguments: " + String.join(" ", args));
		System.exit(1);
	}

	public static void premain(String file)
	{
		start(file, System.getProperty("mac.answers", "Agree,Ok,OK").split(","), System.getProperty("mac.password", ""));
	}

	public static Thread start(String file, String[] answers, String password)
	{
		Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		List<String> passwords = new ArrayList<>(Arrays.asList(password.split(",")));
		Thread t = new Thread(() ->
		{
			try
			{
				while (true)
				{
					Thread.sleep(200);
					for (Window w : Window.getWindows())
					{
						if (w instanceof JDialog && w.isShowing())
						{
							JDialog d = (JDialog) w;
							SwingUtilities.invokeAndWait(() -> answer(d, file, answers, passwords, seen.add(d)));
						}
					}
				}
			}
			catch (Exception e)
			{
				// interrupted: stop answering
			}
		}, "dialog answerer");
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void answer(JDialog d, String file, String[] answers, List<String> passwords, boolean first)
	{
		String password = passwords.get(0);
		if (first)
		{
			if (passwords.size() > 1 && hasPasswordField(d.getContentPane()))
			{
				passwords.remove(0);
			}
			StringBuilder sb = new StringBuilder(d.getTitle()).append(": ");
			texts(d.getContentPane(), sb);
			try (PrintWriter out = new PrintWriter(new FileWriter(file, true)))
			{
				out.println(sb.toString().replace('\n', ' '));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		for (String a : answers)
		{
			AbstractButton b = button(d.getContentPane(), a, password);
			if (b != null)
			{
				b.doClick();
				return;
			}
			if (a.equals("close"))
			{
				d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
				return;
			}
		}
	}

	private static boolean hasPasswordField(Container c)
	{
		for (Component k : c.getComponents())
		{
			if (k instanceof JPasswordField || k instanceof Container && hasPasswordField((Container) k))
			{
				return true;
			}
		}
		return false;
	}

	private static void texts(Container c, StringBuilder sb)
	{
		for (Component k : c.getComponents())
		{
			if (k instanceof javax.swing.JLabel)
			{
				sb.append(((javax.swing.JLabel) k).getText()).append(' ');
			}
			else if (k instanceof JTextComponent && !(k instanceof JPasswordField))
			{
				sb.append(((JTextComponent) k).getText()).append(' ');
			}
			if (k instanceof Container)
			{
				texts((Container) k, sb);
			}
		}
	}

	/** Finds the button of this text, filling in the password fields on the way. */
	private static AbstractButton button(Container c, String text, String password)
	{
		AbstractButton found = null;
		for (Component k : c.getComponents())
		{
			if (k instanceof JPasswordField)
			{
				((JPasswordField) k).setText(password);
			}
			if (found == null && k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
			{
				found = (AbstractButton) k;
			}
			if (k instanceof Container)
			{
				AbstractButton b = button((Container) k, text, password);
				found = found != null ? found : b;
			}
		}
		return found;
	}
}
