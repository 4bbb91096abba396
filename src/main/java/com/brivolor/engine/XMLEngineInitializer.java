package com.brivolor.engine;

/**
 * The bare initializer of an XMLEngine with no stored settings; an Engine replaces it with the
 * default of its own class.
 */
public class XMLEngineInitializer extends EngineInitializer
{
	private static final long serialVersionUID = 1L;

	public XMLEngineInitializer()
	{
		super();
	}
}
