package com.brivolor.security;

import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the product's demo, whose uses are recorded in the licence engine's own settings file.
 * No licence key exists for this product: an engine is licensed only while the demo runs.
 */
public class LicenseEngine extends Engine
{
	/** The number of uses the demo allows. */
	public static final int DEMO_LICENSE_USES = 30;

	/** The product code and version, set by the product's main. */
	public static String mp = null;
	public static String productVersion = null;

	private static final Set<String> autoLicensed = Collections.synchronizedSet(new HashSet<String>());

	public LicenseEngine(String name) throws InitializeException
	{
		super(name);
	}

	/**
	 * Lets the engine of this name start without a licence check (engines the product starts for
	 * itself).
	 */
	public static void addAutoLicense(String engineName)
	{
		if (engineName != null)
		{
			autoLicensed.add(engineName);
		}
	}

	public static boolean isAutoLicensed(String engineName)
	{
		return (engineName != null) && autoLicensed.contains(engineName);
	}

	public boolean isLicensed(String engineName) throws DataResourceException
	{
		return !hasDemoLicenseExpired();
	}

	/**
	 * @return true once the recorded uses reach DEMO_LICENSE_USES, or when the settings hold no demo
	 *         record.
	 */
	public boolean hasDemoLicenseExpired()
	{
		EngineInitializer ei = getProperties();
		if (!(ei instanceof LicenseEngineInitializer))
		{
			return true;
		}
		return ((LicenseEngineInitializer) ei).getDemoLicenseUses() >= DEMO_LICENSE_USES;
	}

	/**
	 * Records one more use of the demo in the settings file.
	 */
	public void incrementDemoLicenseUses() throws DataResourceException
	{
		synchronized (this)
		{
			EngineInitializer ei = getProperties();
			if (!(ei instanceof LicenseEngineInitializer))
			{
				throw new DataResourceException("'" + getName() + "' holds no demo record.");
			}
			LicenseEngineInitializer lei = (LicenseEngineInitializer) ei;
			lei.setDemoLicenseUses(lei.getDemoLicenseUses() + 1);
			saveProperties();
		}
	}

	protected void initializeCallback() throws InitializeException
	{
	}

	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
	{
		return new LicenseEngineInitializer(name);
	}
}
