/*
 * Keeps objects in one map under string keys; every method locks on the instance, so calls from
 * several threads never interleave.
 */
package com.brivolor.io.memory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Objects held in memory under a string key.
 */
public class MemoryResource
{
	private final Map<String, Object> objects = new HashMap<String, Object>();

	public MemoryResource()
	{
	}

	public synchronized Object getObject(String key)
	{
		return objects.get(key);
	}

	public synchronized void setObject(String key, Object value)
	{
		// Replaces any object already held under the key.
		objects.put(key, value);
	}

	/**
	 * Removes every entry holding this object.
	 */
	public synchronized void removeObject(Object value)
	{
		Iterator<Object> it = objects.values().iterator();
		while (it.hasNext())
		{
			// Compares by identity, not equals, so an equal but distinct object stays.
			if (it.next() == value)
			{
				it.remove();
			}
		}
	}

	public synchronized Object[] getAll()
	{
		return objects.values().toArray();
	}
}
