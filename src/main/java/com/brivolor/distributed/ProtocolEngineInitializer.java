package com.brivolor.distributed;

/**
 * Settings of an engine that reaches a remote host through a Protocol.
 */
public class ProtocolEngineInitializer extends DistributedEngineInitializer
{
	public ProtocolEngineInitializer()
	{
		super();
	}

	public ProtocolEngineInitializer( String engineName )
	{
		super( engineName );
	}
}
