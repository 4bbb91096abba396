package com.brivolor.engine;

import org.junit.rules.TemporaryFolder;

/**
 * A temp folder made the XML directory for each test; the engines the test started are stopped
 * before the folder goes.
 */
public class EngineFolder extends TemporaryFolder
{
	@Override
	protected void before() throws Throwable
	{
		super.before();
		XMLEngine.setXMLDirectory(getRoot().getPath());
	}

	@Override
	protected void after()
	{
		EngineRegistry.destroyAll();
		super.after();
	}
}
