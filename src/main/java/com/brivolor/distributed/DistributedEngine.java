/*
 * Abstract engine that adds network-engine settings to Engine, reading them from its properties,
 * which must be a DistributedEngineInitializer. reinitialize marks the engine unavailable, reloads
 * or replaces its initializer, ensures a GUID and saves. It can then replace the settings with
 * read-only ones fetched through a NetworkEngine GET dispatch, checks the license, runs the
 * callback and marks the engine available again. call hands a DispatchPacket to the network engine
 * looked up by the configured name.
 */
package com.brivolor.distributed;

import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.InitializerResource;
import com.brivolor.engine.XMLEngine;
import com.brivolor.engine.XMLEngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.xml.XMLUtility;

import java.io.Serializable;

public abstract class DistributedEngine extends Engine {

	/**
	 * Starts true; only the private setLocal can change it.
	 */
	private boolean local = true;
	public DistributedEngine() {}
	public DistributedEngine(String engineOrXMLFile) throws InitializeException {
		super(engineOrXMLFile); }
	public DistributedEngine(String engineName, String xmlString) throws InitializeException {
		super(engineName, xmlString); }
	/**
	 * With no working directory in the initializer, the initializer is encoded to XML and an
	 * XMLEngine is built from it, under a lock on this, before initialize runs; an encoding
	 * failure becomes an InitializeException.
	 */
	public DistributedEngine(String engineName, DistributedEngineInitializer dei) throws InitializeException
	{
		super(engineName, false );
		if(dei.getWorkingDirectory() == null)
		{
			try {
				String xmlString = XMLUtility.encode(dei);
				synchronized(this)
				{
						xmlEngine = new XMLEngine(engineName, xmlString);
				}
			} catch (DataResourceException dre) { throw new InitializeException(dre.getMessage(), dre); }
		}
		initialize(engineName);
	}
	public boolean isLocal() { return local; }
	
	private void setLocal(boolean value) { local = value; }
	
	public void reinitialize(String engineOrXMLFile)
		throws InitializeException
	{
		try {
			EngineInitializer ie = null;
			ie = getProperties();
				// Any exception below skips the final setAvailable(true), so a failed reinitialize
				// leaves the engine unavailable.
				setAvailable(false);
			// With no XML engine, the current initializer is wrapped as the resource; otherwise
			// the XML engine reloads from the given name.
			if(getXMLEngine() == null)
			{
				InitializerResource ir = new InitializerResource();
				ir.setInitializer(ie);
				setResource(ir);
			}
			else getXMLEngine().publicReinitialize(engineOrXMLFile);
			// An initialization directory that is already set is kept; otherwise one is derived
			// from the argument, where an empty result falls back to the XML directory and null is
			// kept.
			if(initializationDirectory == null)
			{
				initializationDirectory = FileUtility.getFilePath(engineOrXMLFile);
				if((initializationDirectory != null) && (initializationDirectory.length() <= 0))
					initializationDirectory = XMLEngine.getXMLDirectory();
			}
			// From here the reduced name is used for the default initializer, the engine name, the
			// remote request and error messages.
			engineOrXMLFile = FileUtility.getFileName(engineOrXMLFile);
			ie = null;
			// Properties are read again after the reload; null or a plain XMLEngineInitializer is
			// replaced by the subclass default, and a null default aborts.
			ie = getProperties();
			if(ie == null || ie instanceof XMLEngineInitializer)
			{
				if(engineOrXMLFile != null)
					ie = getDefaultEngineInitializer(engineOrXMLFile);
				else ie = getDefaultEngineInitializer();
				if(ie == null)
				{
					throw new InitializeException(
						"The " + this.getClass().toString() + " class does not return a valid default engine initializer.", null );
				}
			}
			ie.setOwner(this);
			setProperties(ie);
			String guid = getGUID();
			if(guid == null)
			{
				setGUID(GUIDUtility.generateGUIDString());
			}
			setName(engineOrXMLFile);
			setWorkingDirectory();
		// Saving happens before remote settings are fetched, so read-only remote settings are not
		// written by this call.
		if(!isReadOnly()) saveProperties();
			// NetworkEngine instances skip the network-engine lookup.
			if(!(this instanceof NetworkEngine))
			{
				String networkEngineName = getNetworkEngineName();
				if(networkEngineName != null)
				{
					Engine networkEngine = EngineRegistry.getEngine(networkEngineName);
					// An unregistered name gets a new NetworkEngine; the cast below assumes a
					// registered engine with this name is a NetworkEngine.
					if(networkEngine == null)
					{
						networkEngine = new NetworkEngine(networkEngineName);
					}
					if(getSettingsFromNetworkEngine())
					{
						// Asks the remote side for getXMLProperties of this engine name; only a
						// DistributedEngineInitializer result is used, marked read-only, and any
						// other result is ignored.
						DispatchPacket dp = new DispatchPacket();
						dp.setDispatchType(DispatchType.GET);
						dp.setMethodName("getXMLProperties");
						java.io.Serializable []pars = { engineOrXMLFile };
						dp.setArguments(pars);
						dp.setCallingEngine(this);
						try {
							Serializable res = NetworkEngine.callNetworkEngine(dp , (NetworkEngine) networkEngine);
							if(res instanceof DistributedEngineInitializer)
							{
								DistributedEngineInitializer di = (DistributedEngineInitializer) res;
								di.setReadOnly(true);
								setProperties(di);
							}
						} catch(DataResourceException des) {
							// Adds the engine name to the message; the general catch below then
							// wraps it as an InitializeException.
							throw new DataResourceException(
								"An error occurred while attempting to obtain remote settings for '" + engineOrXMLFile + "': " + des.getMessage(),
								des );
						}
					}
				}
			}
			// The license is checked after remote settings are applied, so it sees those settings.
			boolean lic = isLicensed();
			if(!lic) throw new InitializeException(
				"'" + engineOrXMLFile + "' does not have a valid license." );
			initializeCallback();
			setAvailable(true);
		} catch(InitializeException t) { log(t); throw t;
		}	catch (Throwable t) { log(t); throw new InitializeException(t.getMessage(), t); }
	}
	public NetworkEngine getNetworkEngine()
		throws DataResourceException {
		return NetworkEngine.getNetworkEngine(getNetworkEngineName());
	}
	public String getNetworkEngineName() {
		// Throws ClassCastException if the properties are not a DistributedEngineInitializer.
		return ( (DistributedEngineInitializer) getProperties()).getNetworkEngineName();
	}
	public void setNetworkEngineName(String value) {
		( (DistributedEngineInitializer) getProperties()).setNetworkEngineName(value);
	}
	public boolean getSettingsFromNetworkEngine()  {
		return ( (DistributedEngineInitializer) getProperties()).getSettingsFromNetworkEngine();
	}
	public void setSettingsFromNetworkEngine(boolean value)  {
		( (DistributedEngineInitializer) getProperties()).setSettingsFromNetworkEngine(value);
	}
	/**
	 * Looks up the network engine by name on every call and returns its reply packet.
	 */
	protected DispatchPacket call(DispatchPacket dp) throws DataResourceException {
		NetworkEngine ne = getNetworkEngine();
		return ne.call(dp);
	}
	public void setDatabaseData(ReplicationPacket rp) throws DataResourceException {
		
	}
	public static String getVersion() { return "1.0.3"; }
}
