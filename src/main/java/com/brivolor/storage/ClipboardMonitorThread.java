package com.brivolor.storage;

import com.brivolor.engine.Engine;

/**
 * Checks the clipboard of its engine every POLL_INTERVAL ms while the engine is available. An
 * error of one check is logged and the checks go on.
 */
public class ClipboardMonitorThread extends Thread
{
	public static final long POLL_INTERVAL = 250;

	private final ClipboardMonitorEngine engine;

	public ClipboardMonitorThread(ClipboardMonitorEngine engine)
	{
		super("Clipboard Monitor");
		this.engine = engine;
	}

	public void run()
	{
		while (engine.isAvailable())
		{
			try
			{
				engine.checkClipboard();
			}
			catch (Throwable t)
			{
				Engine.log(t);
			}
			try
			{
				Thread.sleep(POLL_INTERVAL);
			}
			catch (InterruptedException ie)
			{
				return;
			}
		}
	}
}
