package com.brivolor.engine;

/**
 * Calls the engine's reinitializeProperties() every interval, which reloads the settings when
 * their file has changed.
 */
public class EngineReinitializeThread extends Thread
{
	private final Engine engine;
	private volatile long interval;
	private volatile boolean finished = false;

	public EngineReinitializeThread(Engine engine, long interval)
	{
		super("Engine Reinitialize Thread");
		this.engine = engine;
		this.interval = interval;
		setDaemon(true);
	}

	public void setInitInterval(long value)
	{
		interval = value;
	}

	/**
	 * Ends the thread after its current step. The thread is not interrupted from within, so a
	 * reload that stops its own thread finishes its file writes.
	 */
	public void finished()
	{
		finished = true;
		if (Thread.currentThread() != this)
		{
			interrupt();
		}
	}

	public void run()
	{
		while (!finished)
		{
			try
			{
				Thread.sleep(interval);
			} catch (InterruptedException ie)
			{
				continue;
			}
			if (finished)
			{
				break;
			}
			try
			{
				engine.reinitializeProperties();
			} catch (Throwable t)
			{
				Engine.log(t);
			}
		}
	}
}
