package com.brivolor.distributed;

import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

import java.io.File;
import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Dispatches DispatchPackets within this program: a packet's method runs on the network engine when
 * it declares that method, else on the engine registered under the calling engine's name. It keeps
 * a store of engine settings in its working directory ("<working dir>/<engine name>.xml").
 */
public class NetworkEngine extends DistributedEngine
{
	public NetworkEngine(String name) throws InitializeException
	{
		super(name);
	}

	/**
	 * @return the network engine registered under the name, or a newly started one.
	 */
	public static NetworkEngine getNetworkEngine(String name) throws DataResourceException
	{
		if (name == null)
		{
			throw new DataResourceException("A valid network engine name must be specified.");
		}
		Engine e = EngineRegistry.getEngine(name);
		if (e instanceof NetworkEngine)
		{
			return (NetworkEngine) e;
		}
		if (e != null)
		{
			throw new DataResourceException(name + " is not a valid Network Engine");
		}
		try
		{
			return new NetworkEngine(name);
		} catch (InitializeException ie)
		{
			throw new DataResourceException(ie.getMessage(), ie);
		}
	}

	/**
	 * Sends the packet through the network engine.
	 * 
	 * @return the result of the call.
	 * @exception DataResourceException the call's own exception, or one carrying what it threw.
	 */
	public static Serializable callNetworkEngine(DispatchPacket dp, NetworkEngine ne) throws DataResourceException
	{
		if (ne == null)
		{
			throw new DataResourceException("There is no network engine to send '" + dp.getMethodName() + "' through.");
		}
		Serializable res = ne.call(dp).getResult();
		if (res instanceof DataResourceException)
		{
			throw (DataResourceException) res;
		}
		if (res instanceof Throwable)
		{
			Throwable t = (Throwable) res;
			throw new DataResourceException(t.getMessage(), t);
		}
		return res;
	}

	/**
	 * Invokes the packet's method with its arguments and returns the packet with the result, which
	 * is the Throwable when the method throws.
	 */
	public DispatchPacket call(DispatchPacket dp) throws DataResourceException
	{
		String methodName = dp.getMethodName();
		Serializable[] args = dp.getArguments();
		if (args == null)
		{
			args = new Serializable[0];
		}
		Object target = this;
		Method m = findMethod(getClass(), methodName, args, true);
		if (m == null)
		{
			String cn = dp.getCallingEngineName();
			target = EngineRegistry.getEngine(cn);
			if (target == null)
			{
				throw new DataResourceException("There is no engine named '" + cn + "' to dispatch '" + methodName + "' to.");
			}
			m = findMethod(target.getClass(), methodName, args, false);
			if (m == null)
			{
				throw new DataResourceException("'" + cn + "' has no public method '" + methodName + "' for " + args.length + " argument(s) of these types.");
			}
		}
		Serializable result;
		try
		{
			Object r = m.invoke(target, (Object[]) args);
			if ((r != null) && !(r instanceof Serializable))
			{
				result = new DataResourceException("'" + methodName + "' returned a " + r.getClass().getName() + ", which is not Serializable.");
			}
			else
			{
				result = (Serializable) r;
			}
		} catch (InvocationTargetException ite)
		{
			result = ite.getCause();
		} catch (IllegalAccessException iae)
		{
			result = new DataResourceException(iae.getMessage(), iae);
		}
		dp.setResult(result);
		return dp;
	}

	private static Method findMethod(Class<?> cls, String name, Serializable[] args, boolean ownOnly)
	{
		for (Method m : cls.getMethods())
		{
			if (!m.getName().equals(name) || (m.getParameterCount() != args.length))
			{
				continue;
			}
			if (ownOnly && !NetworkEngine.class.isAssignableFrom(m.getDeclaringClass()))
			{
				continue;
			}
			Class<?>[] pts = m.getParameterTypes();
			boolean fits = true;
			for (int i = 0; fits && (i < pts.length); i++)
			{
				Class<?> pt = MethodType.methodType(pts[i]).wrap().returnType();
				fits = (args[i] == null) ? !pts[i].isPrimitive() : pt.isInstance(args[i]);
			}
			if (fits)
			{
				return m;
			}
		}
		return null;
	}

	/**
	 * @return the settings stored for the engine in this engine's working directory.
	 */
	public EngineInitializer getXMLProperties(String engineName) throws DataResourceException
	{
		return XMLEngine.getEngineInitializerFromXMLFile(getWorkingDirectory() + File.separator + engineName + ".xml");
	}

	protected void initializeCallback() throws InitializeException
	{
	}

	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
	{
		return new NetworkEngineInitializer(name);
	}
}
