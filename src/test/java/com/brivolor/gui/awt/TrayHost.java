package com.brivolor.gui.awt;

import java.awt.SystemTray;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts Debian's trayer as the system tray of the test display, for the tests that try the
 * tray. Returns null when the program is missing (.ci/run installs it). One host serves the whole
 * test JVM, since the JDK does not notice a second tray host once the first has gone: the process
 * returned ignores destroy, and the host ends with the JVM.
 */
public final class TrayHost
{
	private static Process host;

	private TrayHost()
	{
	}

	public static synchronized Process start() throws Exception
	{
		if (!new File("/usr/bin/trayer").canExecute())
		{
			return null;
		}
		if (host == null || !host.isAlive())
		{
			Process p = new ProcessBuilder("/usr/bin/trayer").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			host = p;
		}
		for (int i = 0; i < 100 && !SystemTray.isSupported(); i++)
		{
			Thread.sleep(50);
		}
		Process p = host;
		return new Process()
		{
			public OutputStream getOutputStream()
			{
				return p.getOutputStream();
			}

			public InputStream getInputStream()
			{
				return p.getInputStream();
			}

			public InputStream getErrorStream()
			{
				return p.getErrorStream();
			}

			public int waitFor() throws InterruptedException
			{
				return p.waitFor();
			}

			public int exitValue()
			{
				return p.exitValue();
			}

			public void destroy()
			{
			}
		};
	}
}
