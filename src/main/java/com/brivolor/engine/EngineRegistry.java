package com.brivolor.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The running engines of this program, by name.
 */
public final class EngineRegistry
{
	private static final Map<String, Engine> engines = new HashMap<String, Engine>();

	private EngineRegistry()
	{
	}

	/**
	 * Registers the engine under its current name, replacing any engine of that name.
	 */
	public static void register(Engine engine)
	{
		String name = engine.getName();
		synchronized (engines)
		{
			engines.put(name, engine);
		}
	}

	public static void deregister(Engine engine)
	{
		synchronized (engines)
		{
			Iterator<Engine> it = engines.values().iterator();
			while (it.hasNext())
			{
				if (it.next() == engine)
				{
					it.remove();
				}
			}
		}
	}

	/**
	 * @return the engine registered under the name, or null.
	 */
	public static Engine getEngine(String name)
	{
		synchronized (engines)
		{
			return engines.get(name);
		}
	}

	public static void destroyAll()
	{
		List<Engine> all;
		synchronized (engines)
		{
			all = new ArrayList<Engine>(engines.values());
		}
		for (Engine e : all)
		{
			e.destroy();
		}
	}

	/**
	 * @return the current thread when it is an ActiveThread carrying a user, else null.
	 */
	public static ActiveThread getActiveThread()
	{
		Thread t = Thread.currentThread();
		if (t instanceof ActiveThread)
		{
			return (ActiveThread) t;
		}
		return null;
	}
}
