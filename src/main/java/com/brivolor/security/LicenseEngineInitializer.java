package com.brivolor.security;

import com.brivolor.engine.EngineInitializer;

/**
 * The settings of a LicenseEngine: the demo uses recorded so far.
 */
public class LicenseEngineInitializer extends EngineInitializer
{
	private static final long serialVersionUID = 1L;

	private int demoLicenseUses = 0;

	public LicenseEngineInitializer()
	{
		super();
	}

	public LicenseEngineInitializer(String engineName)
	{
		super(engineName);
	}

	public int getDemoLicenseUses()
	{
		return demoLicenseUses;
	}

	public void setDemoLicenseUses(int value)
	{
		demoLicenseUses = value;
	}
}
