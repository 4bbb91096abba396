package com.brivolor.distributed;

import com.brivolor.email.Base64Utility;
import com.brivolor.exception.DataResourceException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.SerialUtility;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads and writes an http URL. A reply of 400 or more is a DataResourceException whose message
 * holds the response code ("... 404 ...") and, for 404, a FileNotFoundException as its cause.
 */
public class HyperTextTransferProtocol extends Protocol
{
	private String url = null;
	private byte[] reply = null;

	public HyperTextTransferProtocol( String className, String url )
	{
		super( className );
		this.url = url;
	}

	/**
	 * Returns the body of a GET of the URL.
	 */
	public byte[] doGet() throws DataResourceException
	{
		try
		{
			URLConnection con = open( url, "GET", null, null );
			checkResponse( con );
			return read( con );
		}
		catch( DataResourceException dre )
		{
			throw dre;
		}
		catch( Exception ex )
		{
			throw new DataResourceException( ex.getMessage(), ex );
		}
	}

	/**
	 * Returns the Content-Length of the given URL from a HEAD request, -1 when the server does not
	 * say. A non-null login id is sent as basic authentication.
	 */
	public int getContentLength( String url, String loginId, String password ) throws DataResourceException
	{
		try
		{
			URLConnection con = open( url, "HEAD", loginId, password );
			checkResponse( con );
			return con.getContentLength();
		}
		catch( DataResourceException dre )
		{
			throw dre;
		}
		catch( Exception ex )
		{
			throw new DataResourceException( ex.getMessage(), ex );
		}
	}

	/**
	 * POSTs the serialized object to the URL and keeps the reply for receiveObject.
	 */
	public void sendObject( Serializable object ) throws DataResourceException
	{
		try
		{
			URLConnection con = open( url, "POST", null, null );
			con.setDoOutput( true );
			OutputStream os = con.getOutputStream();
			try
			{
				os.write( SerialUtility.serialize( object ) );
			}
			finally
			{
				os.close();
			}
			checkResponse( con );
			reply = read( con );
		}
		catch( DataResourceException dre )
		{
			throw dre;
		}
		catch( Exception ex )
		{
			throw new DataResourceException( ex.getMessage(), ex );
		}
	}

	/**
	 * Deserializes the reply of the last sendObject, or else the body of a GET.
	 */
	public Serializable receiveObject() throws DataResourceException
	{
		byte[] bs = reply;
		reply = null;
		if( bs == null )
		{
			bs = doGet();
		}
		try
		{
			return SerialUtility.deserialize( bs );
		}
		catch( java.io.IOException ioe )
		{
			throw new DataResourceException( ioe.getMessage(), ioe );
		}
	}

	/**
	 * No connection is held between calls.
	 */
	public boolean isValid()
	{
		return false;
	}

	public void close()
	{
		reply = null;
	}

	private static URLConnection open( String url, String method, String loginId, String password ) throws Exception
	{
		URLConnection con = new URL( url ).openConnection();
		if( con instanceof HttpURLConnection )
		{
			( (HttpURLConnection) con ).setRequestMethod( method );
		}
		if( loginId != null )
		{
			String auth = loginId + ":" + ( password == null ? "" : password );
			con.setRequestProperty( "Authorization", "Basic " + Base64Utility.encode( auth.getBytes( "UTF-8" ) ) );
		}
		return con;
	}

	private static void checkResponse( URLConnection con ) throws Exception
	{
		if( con instanceof HttpURLConnection )
		{
			int code = ( (HttpURLConnection) con ).getResponseCode();
			if( code >= 400 )
			{
				String url = con.getURL().toString();
				throw new DataResourceException( "Server returned HTTP response code " + code + " for URL " + url,
					code == HttpURLConnection.HTTP_NOT_FOUND ? new FileNotFoundException( url ) : null );
			}
		}
	}

	private static byte[] read( URLConnection con ) throws Exception
	{
		InputStream is = con.getInputStream();
		try
		{
			return ArrayUtility.inputStreamToByteArray( is );
		}
		finally
		{
			is.close();
		}
	}
}
