/*
 * Runs a named engine whose settings live in an EngineInitializer. The initializer is held by an
 * XMLEngine when one exists, otherwise by a local InitializerResource. Construction normally goes
 * initialize → startUp(name) → reinitialize: load or default the initializer, assign GUID and name
 * (registering with EngineRegistry), set the working directory, save unless read-only, check the
 * license, run initializeCallback, mark available, then start dependency engines. A positive
 * reload interval starts an EngineReinitializeThread bound to this engine, which is handed to it
 * for reloads through reinitializeProperties. Most state changes synchronize on the instance, and
 * the available flag decides whether startUp and shutDown may proceed.
 */
package com.brivolor.engine;

import com.brivolor.data.Id;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.Log;
import com.brivolor.io.memory.MemoryResource;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Subclasses must supply initializeCallback and getDefaultEngineInitializer(String); the startup,
 * shutdown and reinitialize callbacks are empty hooks they may override.
 */
public abstract class Engine
{
	public static String getVersion()
	{
		return "1.0.6";
	}

	/**
	 * Used only while xmlEngine is null; otherwise the XMLEngine's resource holds the properties.
	 */
	protected InitializerResource initializerResource = null;

	/**
	 * Cleared during reinitialization and shutdown. startUp refuses to run while it is true, and
	 * shutDown refuses while it is false.
	 */
	private transient boolean available = false;

	/**
	 * Set once, on the first reinitialize, from the path part of the start-up name; later restarts
	 * and reloads prefix the engine name with it.
	 */
	protected transient String initializationDirectory = null;

	/**
	 * Created by the constructors unless this engine is itself an XMLEngine; when non-null it owns
	 * the properties resource.
	 */
	protected XMLEngine xmlEngine = null;

	/**
	 * Keyed by the string form of each object's Id.
	 */
	private MemoryResource objectCache = new MemoryResource();
	
	
	/**
	 * Returns null for a null id, an id whose string is null, or an id that is not cached.
	 */
	public HierarchyObject getCacheObject(Id id)
	{
		HierarchyObject ho = null;
		if (id != null)
		{
			String val = id.toString();
			if (val != null)
			{
				ho = (HierarchyObject) objectCache.getObject(val);
			}
		}
		return ho;
	}

	/**
	 * Objects with no id, or an id whose string is null, are ignored rather than cached.
	 */
	public void setCacheObject(HierarchyObject ho)
	{
		if (ho != null)
		{
			Id id = ho.getId();
			if (id != null)
			{
				String val = id.toString();
				if (val != null)
				{
					objectCache.setObject(val, ho);
				}
			}
		}
	}

	/**
	 * The id checks only decide whether removal happens; the object itself, not its key string, is
	 * passed to removeObject.
	 */
	public void removeCacheObject(HierarchyObject ho)
	{
		if (ho != null)
		{
			Id id = ho.getId();
			if (id != null)
			{
				String val = id.toString();
				if (val != null)
				{
					objectCache.removeObject(ho);
				}
			}
		}
	}

	public Object[] getAllCacheObjects()
	{
		return objectCache.getAll();
	}

	/**
	 * Creates a new Engine.
	 */
	protected Engine()
	{
	}

	/**
	 * Creates a new Engine from the supplied engine initialization XML file
	 * that is in the xml engine directory. The name should not include the
	 * .properties.xml part of the name.
	 * 
	 * @param name
	 *            the name of the engine.
	 * 
	 * @exception InitializeException
	 *                thrown if a problem occurs.
	 */
	protected Engine(String name) throws InitializeException
	{
		this(name, true);
	}

	/**
	 * With callStartup false, only the XMLEngine is built, so a chaining constructor can replace
	 * it or set properties before calling initialize itself.
	 */
	protected Engine(String name, boolean callStartup) throws InitializeException
	{
		if (callStartup)
		{
			synchronized (this)
			{
				// An XMLEngine subclass gets no nested XMLEngine.
				if (!(this instanceof XMLEngine))
				{
					setXMLEngine(new XMLEngine(name));
				}
				initialize(name);
			}
		}
		else
		{
			synchronized (this)
			{
				if (!(this instanceof XMLEngine))
				{
					setXMLEngine(new XMLEngine(name));
				}
			}
		}
	}

	/**
	 * Creates a new Engine from the supplied engine name and the entire
	 * property XML.
	 * 
	 * @param name
	 *            the name of the engine.
	 * @param xmlString
	 *            the XML that if exists will go into the engine.
	 * @exception InitializeException
	 *                thrown if a problem occurs.
	 */
	public Engine(String name, String xmlString) throws InitializeException
	{
		// The XMLEngine built by this(name, false) is replaced here by one built from the supplied
		// XML.
		this(name, false);
		synchronized (this)
		{
			if (!(this instanceof XMLEngine))
			{
				xmlEngine = new XMLEngine(name, xmlString);
			}
			initialize(name);
		}
	}

	/**
	 * Creates a new Engine from the supplied engine name and EngineInitializer
	 * object.
	 * 
	 * @param name
	 *            the name of the engine.
	 * @exception InitializeException
	 *                thrown if a problem occurs.
	 */
	public Engine(final String name, final EngineInitializer dei) throws InitializeException
	{
		this(name, false);
		// Stores dei in the XMLEngine created by this(name, false).
		setProperties(dei);
		// With no working directory, the XMLEngine is rebuilt from dei encoded as XML; otherwise
		// the one from this(name, false) is kept.
		if ((dei.getWorkingDirectory() == null))
		{
			try
			{
				String xmlString = XMLUtility.encode(dei);
				synchronized (this)
				{
					if (!(this instanceof XMLEngine))
					{
						xmlEngine = new XMLEngine(name, xmlString);
					}
				}
			} catch (DataResourceException dre)
			{
				throw new InitializeException(dre.getMessage(), dre);
			}
		}
		// Unlike the other constructors, initialize runs here outside the synchronized block.
		initialize(name);
	}

	public InitializerResource getResource() throws DataResourceException
	{
		if (xmlEngine == null)
		{
			return initializerResource;
		}
		return (xmlEngine.getResource());
	}

	/**
	 * A null resource with no XMLEngine is ignored; with an XMLEngine the resource is handed to it
	 * and the local field stays unchanged.
	 */
	protected void setResource(InitializerResource resource)
			throws DataResourceException
	{
		if ((resource == null) && (xmlEngine == null))
		{
			return;
		}
		if (xmlEngine != null)
		{
			xmlEngine.setPublicResource(resource);
		}
		else
		{
			initializerResource = resource;
		}
	}

	/**
	 * Returns the directory the engine was initialized from.
	 * 
	 * @return the initialization directory of the engine.
	 */
	public String getInitializationDirectory()  throws InitializeException {
	    // Null until the first reinitialize has run.
	    return initializationDirectory;
	}

	public void reinitializeProperties() throws InitializeException
	{
	    reinitializeProperties(false);
	}
	
	/**
	 * Unless forced, returns early when the XMLEngine reports the initializer at directory/name
	 * unchanged; with no XMLEngine that check is skipped and a reload always happens.
	 */
	public void reinitializeProperties(boolean force) throws InitializeException
	{
		synchronized (this)
		{
			XMLEngine xml = this.getXMLEngine();
			if(!force && xml != null)
			{
				String wd = getInitializationDirectory();
				String nm = getName();
				if((wd != null) && (wd.length() > 0))
				{
					nm = wd + File.separator + nm;
				}
				if (!xml.hasInitializerChanged(nm))
				{
					return;
				}
			}
			// The engine stays unavailable during the retries. count rises before each attempt, so
			// the 101st failure is rethrown after about 101 pauses of 10 ms, leaving available
			// false.
			int count = 0;
			setAvailable(false);
			while(true)
			{	
				try
				{
					count++;
					String wd = getInitializationDirectory();
					String nm = getName();
					if((wd != null) && (wd.length() > 0))
					{
						nm = wd + File.separator + nm;
					}
					this.reinitializeProperties(nm);
					break;
				} catch (InitializeException ie)
				{
					try{Thread.sleep(10);}catch(Throwable t){}
					if(count > 100)
					{
						throw ie;
					}
					continue;
				}
			}
			// Reached only after a successful reload.
			setAvailable(true);
		}
		
	}
	
	/**
	 * Runs one reload. The pre-reload hook may veto it, in which case the method returns silently
	 * with nothing reloaded. Otherwise the initializer is reloaded, the reload thread is
	 * reconciled with the new interval, dependencies are started, and the post-reload callback
	 * runs.
	 */
	protected void reinitializeProperties(String name) throws InitializeException
	{
		synchronized (this)
		{
			Engine.log("'" + name + "' starting reinitialization of properties on " + getTimeString() + ".");
			EngineInitializer oldInitializer = null;
			try
			{
				this.beforeReinitializePropertiesCallback();
			} catch (DataResourceException des)
			{
				throw new InitializeException(des.getMessage(), des);
			} catch (VetoException ve)
			{
				return;
			}
			if (this.getXMLEngine() == null)
			{
				// With no XMLEngine there is no file to reread, so the current properties are
				// wrapped in a fresh InitializerResource; oldInitializer then stays null for the
				// callback.
				EngineInitializer ie = null;
				ie = this.getProperties();
				InitializerResource ir = new InitializerResource();
				try
				{
					ir.setInitializer(ie);
					this.setResource(ir);
				} catch (DataResourceException des)
				{
					throw new InitializeException(des.getMessage(), des);
				}
			}
			else
			{
				// Captured before XMLEngine rereads the file, so the callback can compare old and
				// new settings.
				oldInitializer = this.getProperties();
				this.getXMLEngine().publicReinitialize(name);
			}
			// Read from the freshly loaded properties. Zero or less stops and drops the thread; a
			// positive value updates the running thread or starts a new one.
			long interval = this.getInitializerReloadInterval();
			if (engineReinitializeThread != null)
			{
				if(interval <= 0)
				{
					engineReinitializeThread.finished();
					engineReinitializeThread = null;
				}
				else
				{
					engineReinitializeThread.setInitInterval(interval);
				}
			}
			else if(interval > 0)
			{
				engineReinitializeThread = new EngineReinitializeThread(this, interval);
				engineReinitializeThread.start();
			}
			this.startupEngineDependencies();
			try
			{
				this.reinitializePropertiesCallback(oldInitializer);
			} catch (DataResourceException des)
			{
				throw new InitializeException(des.getMessage(), des);
			}
			Engine.log("'" + name + "' reinitialized properties on " + getTimeString() + ".");
		}
	}

	protected XMLEngine getXMLEngine()
	{
		return xmlEngine;
	}

	protected void setXMLEngine(XMLEngine value)
	{
		synchronized (this)
		{
			xmlEngine = value;
		}
	}

	/**
	 * Does the core of start-up. Any failure other than InitializeException is logged and wrapped
	 * as one, and InitializeException itself is logged and rethrown.
	 */
	protected void reinitialize(String name) throws InitializeException
	{
		try
		{
			EngineInitializer ie = null;
			ie = this.getProperties();
			setAvailable(false);
			if (getXMLEngine() == null)
			{
				InitializerResource ir = new InitializerResource();
				ir.setInitializer(ie);
				setResource(ir);
			}
			else
			{
				getXMLEngine().publicReinitialize(name);
			}
			// Only the first call sets the directory. An empty path part falls back to the XML
			// directory.
			if (initializationDirectory == null)
			{
				this.initializationDirectory = FileUtility.getFilePath(name);
				if ((this.initializationDirectory != null) && (this.initializationDirectory.length() <= 0))
				{
					this.initializationDirectory = XMLEngine.getXMLDirectory();
				}
			}
			// From here on the name is the bare file name, used for defaults, the registry and the
			// working directory.
			name = FileUtility.getFileName(name);
			ie = null;
			ie = this.getProperties();
			// Subclass defaults replace the loaded initializer when nothing was loaded or only a
			// generic XMLEngineInitializer was.
			if ((ie == null) || (ie instanceof XMLEngineInitializer))
			{
				if (name != null)
				{
					ie = this.getDefaultEngineInitializer(name);
				}
				else
				{
					ie = this.getDefaultEngineInitializer();
				}
				if (ie == null)
				{
					throw new InitializeException("The " + this.getClass().toString() + " class does not return a valid default engine initializer.", null);
				}
			}
			ie.setOwner(this);
			setProperties(ie);
			// A GUID is generated only when the properties have none.
			String guid = getGUID();
			if((guid == null))
			{
				setGUID(GUIDUtility.generateGUIDString());
			}
			setName(name);
			setWorkingDirectory();
			// Saving here persists any GUID, name or working directory just filled in.
			if (!isReadOnly())
			{
				saveProperties();
			}
			/* If this is the LicenseEngine we don't want to do a licensing check
			 * because the licensing check will start trying to start the LicensingEngine
			 * which will create a system stack overflow.  So now we check if we are the 
			 * LicensingEngine before we check for licensing. */
			boolean lic = isLicensed();
			if (!lic)
			{
				throw new InitializeException("'" + name + "' does not have a valid license.");
			}
			// Order: the license is checked before initializeCallback, and available is set only
			// after the callback succeeds.
			initializeCallback();
			setAvailable(true);
			startupEngineDependencies();
		} catch (InitializeException t)
		{
			Engine.log(t);
			throw t;
		} catch (Throwable t)
		{
			Engine.log(t);
			throw new InitializeException(t.getMessage(), t);
		}
	}

	/**
	 * Starts each named engine through its XML only if it is not already registered. A failure is
	 * logged at "warning" level and does not stop this engine.
	 */
	private void startupEngineDependencies()
	{
		String[] engines = this.getEnginesToStart();
		if((engines != null) && (engines.length > 0))
		{
			for(int i = 0; i < engines.length; i++)
			{
				Engine e = EngineRegistry.getEngine(engines[i]);
				if(e == null)
				{
					try
					{
						XMLEngine.startEngineFromXML(engines[i]);
					} catch (InitializeException ie2)
					{
						InitializeException ix = new InitializeException("Error starting engine dependency '" + engines[i] + "': " + ie2.getMessage() + ". " + this.getName() + " has started successfully regardless.", ie2);
						log(ix, "warning");
					}
				}
			}
		}
	}

	/**
	 * Defaults to XMLdirectory/name only when no working directory is set. If the XML directory
	 * lookup throws, the prefix stays "", giving a path such as separator + "alpha" for an engine
	 * named alpha.
	 */
	protected void setWorkingDirectory()
	{
		String wd = getWorkingDirectory();
		if (wd == null)
		{
			String startingDir = "";
			try
			{
				startingDir = XMLEngine.getXMLDirectory();
			} catch (IOException ioe)
			{
			}
			String dir = startingDir + File.separator + this.getName();
			setWorkingDirectory(dir);
		}
	}

	/**
	 * Uses the registered license engine after restarting it, or constructs one if none is
	 * registered. Either way it refuses an expired demo and otherwise counts one more demo use. A
	 * registered engine of another type is an error.
	 */
	protected void useDemoLicense() throws DataResourceException
	{
		String le = this.getProperties().getLicenseEngineName();
		if (le == null)
		{
			throw new DataResourceException("A valid license engine name must be specified for '" + getName() + "'");
		}
		Engine e = EngineRegistry.getEngine(le);
		LicenseEngine lee = null;
		if (e instanceof LicenseEngine)
		{
			lee = (LicenseEngine) e;
			lee.restart();
			if (lee.hasDemoLicenseExpired())
			{
				throw new FriendlyException("The demo has expired.  Please contact Contoso Ltd to purchase the product.");
			}
			lee.incrementDemoLicenseUses();
		}
		else if (e != null)
		{
			throw new DataResourceException(le + " is not an valid License Engine");
		}
		else
		{
			try
			{
				lee = new LicenseEngine(le);
				if (lee.hasDemoLicenseExpired())
				{
					throw new FriendlyException("The demo has expired.  Please contact Contoso Ltd to purchase the product.");
				}
				lee.incrementDemoLicenseUses();
			} catch (InitializeException ie)
			{
				throw new DataResourceException(ie.getMessage(), ie);
			}
		}
	}

	/**
	 * Returns true at once when either the engine name or getLicenseName() is auto-licensed.
	 * Otherwise it asks the license engine: the engine name is checked first, then the license
	 * name. For example, an engine "alpha" that is unlicensed with license name "suite" that is
	 * licensed returns true.
	 */
	public boolean isLicensed() throws InitializeException
	{
		if (this instanceof LicenseEngine)
		{
			return true;
		}
		String licName = getLicenseName();
		if (!LicenseEngine.isAutoLicensed(getName()) && ((licName == null) || !LicenseEngine.isAutoLicensed(licName)))
		{
			String le = this.getProperties().getLicenseEngineName();
			if (le == null)
			{
				throw new InitializeException("A valid license engine name must be specified for '" + getName() + "'");
			}
			Engine e = EngineRegistry.getEngine(le);
			LicenseEngine lee = null;
			if (e instanceof LicenseEngine)
			{
				lee = (LicenseEngine) e;
			}
			else if (e != null)
			{
				throw new InitializeException(le + " is not an valid License Engine");
			}
			else
			{
				try
				{
					lee = new LicenseEngine(le);
				} catch (InitializeException ie)
				{
					throw ie;
				}
			}
			try
			{
				boolean lic = lee.isLicensed(this.getName());
				if (lic)
				{
					return true;
				}
				if ((licName == null) || !lee.isLicensed(licName))
				{
					return false;
				}
			} catch (DataResourceException dre)
			{
				throw new InitializeException(dre.getMessage(), dre);
			}
			return true;
		}
		return true;
	}

	/**
	 * Returns null here, so only the engine name is checked unless a subclass overrides this.
	 */
	public String getLicenseName()
	{
		return null;
	}

	/**
	 * These delegates dereference getProperties() directly, which returns null while no resource
	 * is loaded.
	 */
	public final boolean isReadOnly()
	{
		return (getProperties().isReadOnly());
	}

	public final void setReadOnly(boolean value)
	{
		getProperties().setReadOnly(value);
	}

	public final String[] getEnginesToStart()
	{
		return (getProperties().getEnginesToStart());
	}
	public final void setEnginesToStart(String[] values)
	{
		getProperties().setEnginesToStart(values);
	}
	
	
	public final boolean isAvailable()
	{
		return available;
	}
	

	protected void shutDownCallback() throws DataResourceException
	{
	}

	protected void startupCallback() throws DataResourceException
	{
	}

	protected void reinitializePropertiesCallback(EngineInitializer oldInitializer) throws DataResourceException
	{
	}

	protected void beforeReinitializePropertiesCallback() throws VetoException, DataResourceException
	{
	}

	/**
	 * Restarts the engine. Shuts it down if it is available, then calls startUp().
	 * 
	 * @exception DataResourceException
	 *                thrown if a problem occurs.
	 */
	public final void restart() throws DataResourceException
	{
		if (isAvailable())
		{
			shutDown();
		}
		startUp();
	}

	/**
	 * Guarded by this instance's monitor; created only when the reload interval is positive.
	 */
	private EngineReinitializeThread engineReinitializeThread = null;
	
	/**
	 * Shuts down the engine and performs clean up.
	 * 
	 * @exception DataResourceException
	 *                thrown if a problem occurs.
	 */
	public final void shutDown() throws DataResourceException
	{

		// The reload thread is stopped even when the engine is already stopped; apart from
		// ThreadDeath, errors doing so are ignored.
		try
		{
			synchronized (this)
			{
				try
				{
					if(engineReinitializeThread != null)
					{
						engineReinitializeThread.finished();
						engineReinitializeThread.interrupt();
						engineReinitializeThread = null;
					}
				}catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t2)
				{	
				}

				if (!isAvailable())
				{
					throw new DataResourceException("The engine called '" + this.getName() + "' is already stopped.");
				}
				// Cleared before shutDownCallback, so a failing callback still leaves the engine
				// unavailable. Registry removal is left to destroy.
				setAvailable(false);
				int count = 0;
				long shutdownTime = System.currentTimeMillis();
				long shutDownTimeOut = getShutDownTimeOut();
				shutDownCallback();
				Engine.log(this.getName() + " has successfully stopped at " + getTimeString() + ".");
			}
		} catch (DataResourceException dre)
		{
			Engine.log(dre);
			throw (dre);
		}

	}
	public static String getTimeString()
	{
		// Uses the default locale, with a long date and a medium time.
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(new Date());
	}
	/**
	 * Starts the engine.
	 * 
	 * @exception DataResourceException
	 *                thrown if a problem occurs.
	 */
	public final void startUp() throws DataResourceException
	{
		String wd = null;
		try
		{
			wd = getInitializationDirectory();
		} catch (InitializeException ie)
		{
			throw new DataResourceException(ie.getMessage(), ie); 
		}
		String nm = getName();
		if((wd != null) && (wd.length() > 0))
		{
			nm = wd + File.separator + nm;
		}
		startUp(nm);
	}
	/**
	 * Rejects a null name and an engine that is already available. reinitialize already sets
	 * available and starts dependencies; both are repeated after startupCallback, and engines that
	 * are already registered are skipped the second time.
	 */
	public void startUp(String name) throws DataResourceException
	{
		try
		{
			if (name == null)
			{
				Class cls = this.getClass();
				throw new DataResourceException("The engine to start of class type '" + cls.getName() + "' " + "must have a valid name.");
			}
			synchronized (this)
			{
				if (isAvailable())
				{
					throw new DataResourceException("The engine called '" + name + "' is already started.");
				}
				Engine.log("'" + name + "' beginning start up at " + getTimeString() + ".");
				try
				{
					this.reinitialize(name);
				} catch (InitializeException ie)
				{
					throw 	new DataResourceException(ie.getMessage(), ie);
				}
				startupCallback();
				this.setAvailable(true);
				Engine.log("'" + name + "' has successfully started at " + getTimeString() + ".");
				long init = this.getInitializerReloadInterval();
				if (init > 0)
				{
					// Re-enters the same monitor, so this nested lock never blocks.
					synchronized (this)
					{
						if(engineReinitializeThread == null)
						{
							engineReinitializeThread = new EngineReinitializeThread(this, init);
							engineReinitializeThread.start();
						}
					}
				}
				this.startupEngineDependencies();
			}
		} catch (DataResourceException dre)
		{
			Engine.log(dre);
			throw (dre);
		}
	}
	public final long getShutDownTimeOut()
	{
		return (getProperties().getShutDownTimeOut());
	}

	public final void setShutDownTimeOut(long value)
	{
		getProperties().setShutDownTimeOut(value);
	}

	public final String getWorkingDirectory()
	{
		return (getProperties().getWorkingDirectory());
	}

	public final void setWorkingDirectory(String value)
	{
		getProperties().setWorkingDirectory(value);
	}

	public final long getInitializerReloadInterval()
	{
		return (getProperties().getInitializerReloadInterval());
	}

	public final void setInitializerReloadInterval(long value)
	{
		getProperties().setInitializerReloadInterval(value);
	}

	/**
	 * Not synchronized; callers decide when the flag changes.
	 */
	public final void setAvailable(boolean value)
	{
		this.available = value;
	}

	public final String getName()
	{
		return (getName(true));
	}

	/**
	 * While properties are null, this retries every 50 ms. In unsynchronized mode it also retries
	 * on a null name, and it returns null once count reaches 50 (about 2.5 s). For example,
	 * starting at 48 gives at most two attempts and two pauses.
	 */
	private final String getName(boolean synchronize, int count)
	{
		if(count >= 50)
		{
			return(null);
		}
		EngineInitializer ei = getProperties(synchronize);
		if (ei != null)
		{
			String name = ei.getEngineName();
			if (name == null && !synchronize)
			{
				count++;
				try{Thread.sleep(50);}catch(Throwable t){}
				return getName(synchronize, count);
			}
			return name;
		}
		else
		{
			count++;
			try{Thread.sleep(50);}catch(Throwable t){}
			return getName(synchronize, count);
		}
	}
	
	public final String getName(boolean synchronize)
	{
		return(getName(synchronize,0));
	}

	/**
	 * The engine is deregistered while its old name is still in the properties, then registered
	 * under the file-name part of the new name.
	 */
	protected final void setName(String _name) throws InitializeException
	{
		if ((_name == null) || (_name.length() == 0))
		{
			throw new InitializeException("A valid name must be supplied.");
		}
		String oldName = getName();
		if (oldName != null)
		{
			EngineRegistry.deregister(this);
		}
		String newName = FileUtility.getFileName(_name);
		getProperties().setEngineName(newName);
		EngineRegistry.register(this);
	}

	/**
	 * With no XMLEngine, the current local initializer is set again with true, where setProperties
	 * passes false.
	 */
	public void saveProperties() throws DataResourceException
	{
		synchronized (this)
		{
			if ((xmlEngine != null))
			{
				xmlEngine.saveProperties();
			}
			else
			{
				initializerResource.setInitializer(initializerResource.getInitializer(), true);
			}
		}
	}

	/**
	 * Errors are logged, not thrown. A generic XMLEngineInitializer draws a warning but is still
	 * stored.
	 */
	public void setProperties(EngineInitializer ie)
	{
		synchronized (this)
		{
			try
			{
				if (xmlEngine != null)
				{
					if(ie instanceof XMLEngineInitializer)
					{
						DataResourceException dre = new DataResourceException("WARNING: Invalid XMLEngineInitializer being set as the properties: " + XMLUtility.encode(ie));
						log(dre, "warning");
					}
					xmlEngine.getResource().setInitializer(ie);
				}
				else
				{
					if(initializerResource == null)
					{
						InitializerResource ir = new InitializerResource();
						ir.setInitializer(ie);
						setResource(ir);
					}
					else
					{
						initializerResource.setInitializer(ie, false);
					}
				}
			} catch (DataResourceException dre)
			{
				Engine.log(dre);
			}
		}
	}

	public EngineInitializer getProperties()
	{
		return getProperties(true);
	}

	public EngineInitializer getProperties(boolean synchronize)
	{
		// The synchronized form takes the monitor, then runs the unsynchronized branch.
		if (synchronize)
		{
			synchronized (this)
			{
				return (getProperties(false));
			}
		}
		else
		{
			// This local variable shadows the field and is read through the getter.
			XMLEngine xmlEngine = getXMLEngine();
			if (xmlEngine != null)
			{
				// Any failure on the XMLEngine path yields null without logging.
				try
				{
					return (xmlEngine.getResource().getInitializer());
				} catch (Throwable dre)
				{
					return null;
				}

			}
			else if (initializerResource == null)
			{
				return null;
			}
			else
			{
				try
				{
					return (initializerResource.getInitializer());
				} catch (DataResourceException dre)
				{
					Throwable t = dre.getCause();
					// A missing file logs only the message; other causes are logged with the
					// thread name.
					if(t instanceof FileNotFoundException)
					{
						Engine.log(dre.getMessage());
					}
					else
					{
						DataResourceException newdre = new DataResourceException("Error trying to get the properties in thread '" + Thread.currentThread().getName() + "': " + dre.getMessage(), dre);
						Engine.log(newdre);
					}
					return null;
				}
			}
		}
	}

	/**
	 * Same as initialize, but failures are logged at "error" level instead of thrown.
	 */
	protected void initializeNoException(String strNewEngineName)
	{
		try
		{
			initialize(strNewEngineName);
		} catch (Throwable objThrowable)
		{
			log(objThrowable, "error");
		}
	}

	/**
	 * Start-up under its InitializeException signature.
	 */
	protected void initialize(String name) throws InitializeException
	{
		try
		{
			startUp(name);
		} catch (DataResourceException dre)
		{
			throw new InitializeException(dre.getMessage(), dre);
		}
	}

	/**
	 * Null or empty levels, "all", or no configured levels all pass. Otherwise the level must
	 * match a configured one or a configured "all", ignoring case. For example, with
	 * {"error","warning"}, "warning" passes and "info" does not.
	 */
	public boolean isLoggable(String logLevel)
	{
		boolean ok = true;
		if ((logLevel != null) && (logLevel.length() > 0))
		{
			if (logLevel.equalsIgnoreCase("all"))
			{
				return true;
			}
			String[] el = getLogLevels();
			if ((el != null) && (el.length > 0))
			{
				ok = false;
				for (int i = 0; i < el.length; i++)
				{
					String l = el[i];
					if (l != null)
					{
						if (logLevel.equalsIgnoreCase(l))
						{
							ok = true;
							break;
						}
						else if (l.equalsIgnoreCase("all"))
						{
							ok = true;
							break;
						}
					}
				}
			}
		}
		return (ok);
	}

	/**
	 * Logs data to the default Log. This method is used to provide feedback on
	 * the state of the engine.
	 * 
	 * @param value
	 *            the object to be logged to a default Log.
	 * 
	 * @see Log#put(Object)
	 */
	public void log(Object value, String logLevel)
	{
		if (isLoggable(logLevel))
		{
			Log.put(value);
		}
	}

	/**
	 * Logs data to the default Log. This method is used to provide feedback on
	 * the state of the engine.
	 * 
	 * @param value
	 *            the object to be logged to the Log.
	 * @param endline
	 *            place a carriage return after value or not.
	 * 
	 * @see Log#put(Object,boolean)
	 */
	public void log(Object value, boolean endline, String logLevel)
	{
		if (isLoggable(logLevel))
		{
			Log.put(value, endline);
		}
	}

	public void log(byte[] value, boolean endline, String logLevel)
	{
		if (isLoggable(logLevel))
		{
			Log.put(value, endline);
		}
	}

	public void log(byte[] value, String logLevel)
	{
		if (isLoggable(logLevel))
		{
			Log.put(value);
		}
	}

	/**
	 * Logs data to the default Log. This method is used to provide feedback on
	 * the state of the engine.
	 * 
	 * @param value
	 *            the byte array to be logged to the Log.
	 * @param endline
	 *            place a carriage return after value or not.
	 * 
	 * @see Log#put(byte[],boolean)
	 */
	public static void log(byte[] value, boolean endline)
	{
		Log.put(value, endline);
	}

	/**
	 * Logs data to the default Log. This method is used to provide feedback on
	 * the state of the engine.
	 * 
	 * @param value
	 *            the byte array to be logged to the Log.
	 * 
	 * @see Log#put(byte[])
	 */
	public static void log(byte[] value)
	{
		Log.put(value);
	}

	/**
	 * Logs data to the default Log. This method is used to provide feedback on
	 * the state of the engine.
	 * 
	 * @param value
	 *            the object to be logged to a default Log.
	 * 
	 * @see Log#put(Object)
	 */
	public static void log(Object value)
	{
		Log.put(value);
	}

	/**
	 * Logs data to the default Log. This method is used to provide feedback on
	 * the state of the engine.
	 * 
	 * @param value
	 *            the object to be logged to the Log.
	 * @param endline
	 *            place a carriage return after value or not.
	 * 
	 * @see Log#put(Object,boolean)
	 */
	public static void log(Object value, boolean endline)
	{
		Log.put(value, endline);
	}

	/**
	 * Called during reinitialize after the license check and before the engine is marked
	 * available.
	 */
	protected abstract void initializeCallback() throws InitializeException;

	protected EngineInitializer getDefaultEngineInitializer() throws InitializeException
	{
		// Starting the count at 48 limits the name lookup to two attempts.
		return (getDefaultEngineInitializer(getName(false, 48)));
	}

	protected abstract EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException;

	protected void finalize() throws Throwable
	{
		destroy();
	}

	/**
	 * Shuts down if available, then deregisters. Failures in either step are printed and never
	 * thrown.
	 */
	public void destroy()
	{
		try
		{
			if (isAvailable())
			{
				shutDown();
			}
		} catch (Throwable t)
		{
			t.printStackTrace();
		}

		try
		{
			EngineRegistry.deregister(this);
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Acts on every registered engine, not only this one.
	 */
	public void destroyAllEngines()
	{
		EngineRegistry.destroyAll();
	}

	public void setShowGUI(boolean value)
	{
		getProperties().setShowGUI(value);
	}

	public boolean getShowGUI()
	{
		return (getProperties().getShowGUI());
	}

	public void setGUIClassName(String value)
	{
		getProperties().setGUIClassName(value);
	}

	public String getGUIClassName()
	{
		return (getProperties().getGUIClassName());
	}

	public void setLogLevels(String[] value)
	{
		getProperties().setLogLevels(value);
	}

	public String[] getLogLevels()
	{
		// Null-safe, unlike the other delegates, so isLoggable works before properties load and
		// then allows every level.
		EngineInitializer val = getProperties();
		if (val == null)
		{
			return (null);
		}
		return (val.getLogLevels());
	}
	public void setGUID(String value)
	{
		getProperties().setGUID(value);
	}

	public final String getGUID()
	{
		return (getGUID(true));
	}

	/**
	 * Follows the same retry and 50-count limit as getName(boolean, int).
	 */
	private final String getGUID(boolean synchronize, int count)
	{
		if(count >= 50)
		{
			return(null);
		}
		EngineInitializer ei = getProperties(synchronize);
		if (ei != null)
		{
			String guid = ei.getGUID();
			if (guid == null && !synchronize)
			{
				count++;
				try{Thread.sleep(50);}catch(Throwable t){}
				return getGUID(synchronize, count);
			}
			return guid;
		}
		else
		{
			count++;
			try{Thread.sleep(50);}catch(Throwable t){}
			return getGUID(synchronize, count);
		}
	}
	
	public final String getGUID(boolean synchronize)
	{
		return(getGUID(synchronize,0));
	}

	public boolean canSaveObject(HierarchyObject value) throws DataResourceException{
		return false;
	}
	
	public boolean hasObject(Id value) throws DataResourceException
	{
		return false;
	}

	/**
	 * Shows a GUI only when showGUI is set and the environment is not headless; otherwise it
	 * returns null. The named class must implement EngineGUIInterface. The initializer it returns
	 * is stored and saved. A VetoException passes through; every other error is wrapped as a
	 * DataResourceException.
	 */
	protected EngineInitializer checkForGUIDisplay() throws DataResourceException, VetoException
	{
		try
		{
			EngineInitializer settings = null;
			boolean showGUI = getShowGUI();
			boolean headless = GUIUtility.isHeadless();
			if (showGUI && !headless)
			{
				String className = getGUIClassName();
				if (className == null)
				{
					throw new NullPointerException("A valid gui classname " + "must be supplied to display " + "a user interface.");
				}
				Class cls = Class.forName(className);
				Object gui = cls.newInstance();
				if ((gui instanceof EngineGUIInterface))
				{
					EngineGUIInterface ui = (EngineGUIInterface) gui;
					ui.setInitializer(getProperties());
					ui.showGUI(null, true);
					settings = ui.getInitializer();
					if (settings == null)
					{
						throw new NullPointerException("A valid EngineInitializer must be supplied from the gui.");
					}
					setProperties(settings);
					saveProperties();
				}
				else
				{
					throw new NullPointerException("A valid EngineGUIInterface classname " + "must be supplied to display " + "a user interface.");
				}
			}
			return (settings);
		} catch (VetoException t)
		{
			throw t;
		} catch (Throwable t)
		{
			throw new DataResourceException(t.getMessage(), t);
		}
	}

	public String toString()
	{
		// Null when the name cannot be read from the properties.
		return (this.getName());
	}
}
