/*
 * A serializable settings bean for one engine, filled with defaults at construction and then
 * changed through its getters and setters. save() goes through the owning engine when setOwner has
 * linked one, and otherwise writes the XML file named after the engine itself.
 */
package com.brivolor.engine;

import com.brivolor.exception.DataResourceException;

import java.io.Serializable;

/**
 * The settings bean of an engine, stored XML-encoded in "<xml dir>/<engine name>.xml". A subclass
 * must be named after its engine class plus "Initializer" (XMLEngine.getEngineClassFromXML).
 */
public class EngineInitializer implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The licence engine that the installers set up. */
	public static final String DEFAULT_LICENSE_ENGINE_NAME = "License Engine";

	private String engineName = null;
	private String className = null;
	private String GUID = null;
	private String workingDirectory = null;
	private String GUIClassName = null;
	private String licenseEngineName = DEFAULT_LICENSE_ENGINE_NAME;
	private boolean readOnly = false;
	private boolean showGUI = false;
	private String[] enginesToStart = null;
	private String[] logLevels = null;
	private long shutDownTimeOut = 0;
	private long initializerReloadInterval = 0;
	/**
	 * Transient, so a deserialized bean has no owner, and save() writes the file directly until
	 * setOwner is called again.
	 */
	private transient Engine owner = null;

	/**
	 * Derives className from the runtime class by dropping a trailing "Initializer":
	 * com.brivolor.email.EmailEngineInitializer gives com.brivolor.email.EmailEngine. A class
	 * whose name does not end that way keeps its full name.
	 */
	public EngineInitializer()
	{
		String cn = getClass().getName();
		String end = "Initializer";
		if (cn.endsWith(end))
		{
			cn = cn.substring(0, cn.length() - end.length());
		}
		className = cn;
	}

	public EngineInitializer(String engineName)
	{
		this();
		this.engineName = engineName;
	}

	public void setOwner(Engine value)
	{
		owner = value;
	}

	/**
	 * Saves through the owning engine, or straight to "<xml dir>/<engine name>.xml" when it has none.
	 */
	public void save() throws DataResourceException
	{
		if (owner != null)
		{
			owner.saveProperties();
		}
		else
		{
			// Here engineName chooses the file, so it must be set before saving a bean that has no
			// owner.
			XMLEngine.writeEngineInitializer(engineName, this);
		}
	}

	public String getEngineName()
	{
		return engineName;
	}

	public void setEngineName(String value)
	{
		engineName = value;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String value)
	{
		className = value;
	}

	public String getGUID()
	{
		return GUID;
	}

	public void setGUID(String value)
	{
		GUID = value;
	}

	public String getWorkingDirectory()
	{
		return workingDirectory;
	}

	public void setWorkingDirectory(String value)
	{
		workingDirectory = value;
	}

	public String getGUIClassName()
	{
		return GUIClassName;
	}

	public void setGUIClassName(String value)
	{
		GUIClassName = value;
	}

	public String getLicenseEngineName()
	{
		return licenseEngineName;
	}

	public void setLicenseEngineName(String value)
	{
		licenseEngineName = value;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean value)
	{
		readOnly = value;
	}

	public boolean getShowGUI()
	{
		return showGUI;
	}

	public void setShowGUI(boolean value)
	{
		showGUI = value;
	}

	public String[] getEnginesToStart()
	{
		return enginesToStart;
	}

	public void setEnginesToStart(String[] value)
	{
		enginesToStart = value;
	}

	public String[] getLogLevels()
	{
		return logLevels;
	}

	public void setLogLevels(String[] value)
	{
		logLevels = value;
	}

	public long getShutDownTimeOut()
	{
		return shutDownTimeOut;
	}

	public void setShutDownTimeOut(long value)
	{
		shutDownTimeOut = value;
	}

	/** Milliseconds between checks of the settings file; zero or less checks never. */
	public long getInitializerReloadInterval()
	{
		return initializerReloadInterval;
	}

	public void setInitializerReloadInterval(long value)
	{
		initializerReloadInterval = value;
	}
}
