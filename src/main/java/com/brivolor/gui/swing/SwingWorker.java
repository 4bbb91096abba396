package com.brivolor.gui.swing;

/**
 * Runs construct() on a thread of its own once start() is called.
 */
public abstract class SwingWorker
{
	private Thread thread = null;

	/**
	 * The work to do.
	 */
	public abstract Object construct();

	public synchronized void start()
	{
		if (thread != null)
		{
			return;
		}
		thread = new Thread()
		{
			public void run()
			{
				construct();
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
