/*
 * Tests HyperTextTransferProtocol against a JDK HttpServer on a free loopback port, which is
 * started before each test and stopped after it, so every test gets a fresh server. The one
 * context serves a fixed six-byte body at /version.txt, and any other path gets the server's own
 * 404. The test reads that body with doGet and its size with getContentLength, then checks that
 * both calls fail with DataResourceException for a path that does not exist.
 */
package com.brivolor.distributed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The reads the Encryption Engine's update check makes, against a loopback HTTP server.
 */
public class HyperTextTransferProtocolTest
{
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system choose a free port, and base reads it back once the server has
		// started.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/version.txt", exchange ->
		{
			byte[] body = "v1.0.7".getBytes();
			exchange.getResponseHeaders().set( "Content-Length", String.valueOf( body.length ) );
			// A length of -1 tells HttpServer there is no body, so a HEAD reply carries only the
			// Content-Length header.
			exchange.sendResponseHeaders( 200, exchange.getRequestMethod().equals( "HEAD" ) ? -1 : body.length );
			if( !exchange.getRequestMethod().equals( "HEAD" ) )
			{
				exchange.getResponseBody().write( body );
			}
			exchange.close();
		} );
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer()
	{
		server.stop( 0 );
	}

	@Test
	public void getsAFileAndItsLengthAndReports404ForAMissingOne() throws Exception
	{
		HyperTextTransferProtocol hp = new HyperTextTransferProtocol( null, base + "version.txt" );
		assertArrayEquals( "v1.0.7".getBytes(), hp.doGet() );
		// "v1.0.7" is six ASCII bytes, so the reported length is 6.
		assertEquals( 6, hp.getContentLength( base + "version.txt", null, null ) );

		String missing = base + "installer.dmg";
		try
		{
			hp.getContentLength( missing, null, null );
			fail( "a missing file has a length" );
		}
		catch( DataResourceException expected )
		{
			// No context matches /installer.dmg, so the server answers 404 and the exception
			// message carries that status.
			assertTrue( expected.getMessage().contains( "404" ) );
		}
		try
		{
			new HyperTextTransferProtocol( missing, missing ).doGet();
			fail( "a missing file was read" );
		}
		catch( DataResourceException expected )
		{
			// The update check treats a missing version file as "no update".
			assertTrue( BaseException.getStringFromThrowable( expected ).toLowerCase().contains( "filenotfound" ) );
		}
	}
}
