/*
 * Moves raw bytes or serialized Java objects to and from the single URL given to the constructor,
 * using java.net.URLConnection. Every send, receive or size query opens a fresh connection, and
 * the URL is the only state between calls. Receiving reads the stream in chunks of up to 32767
 * bytes, joins them into one array, then returns it raw or deserializes it. Sending serializes the
 * object, or takes a byte array as is, and writes it in chunks of the same size. Failures surface
 * as DataResourceException.
 */
package com.brivolor.distributed;

import com.brivolor.exception.DataResourceException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.SerialUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public final class FileTransferProtocol
  extends Protocol {

  /**
   * Also the default remotePort of FileTransferProtocolEngineInitializer.
   */
  public static final int DEFAULT_PORT = 21;

  private static final int MAX_BUFFER_SIZE = 32767;

  /**
   * Stays null when the one-argument constructor is used, and the transfer methods then fail while
   * building the URL.
   */
  private String ftpURL = null;


  protected FileTransferProtocol(String className) { super(className); }

  public FileTransferProtocol(String className, String ftpURL) {
    super(className);
    this.ftpURL = ftpURL;
  }


  /**
   * An empty stream leaves no array, so this throws rather than returning an empty array.
   */
  public byte[] receiveFile() throws DataResourceException {
    Serializable s = receiveObject(false);
    if(s instanceof byte[]) {
      return (byte []) s;
    }
    throw new DataResourceException("The received data is not a byte array."); 
  }

  public java.io.Serializable receiveObject()
    throws DataResourceException {
    return receiveObject(true);
  }

  public int getAvailableSize() throws DataResourceException
  {
  	return getAvailableSize(ftpURL);
  }
  /**
   * InputStream.available only counts bytes readable without blocking, which can be less than the
   * whole resource; a missing resource returns -1.
   */
  public static int getAvailableSize(String ftpURL) throws DataResourceException
  {
  	try {
	    InputStream ris = null;
			URL url = new URL(ftpURL);
			URLConnection urlc = url.openConnection();
	    ris = urlc.getInputStream();
	    int size = 0;
	    try { size = ris.available(); } 
	    finally { ris.close(); }
	    return size;
  	} catch(FileNotFoundException t) { return -1; }
  	catch(Throwable t) { throw new DataResourceException(t.getMessage(), t); }
	}
  /**
   * Each read is appended to fullArray, trimmed when short; a 40000-byte stream read as 32767 then
   * 7233 bytes yields one 40000-byte array, and reads shorter than the buffer in mid-stream are
   * still joined in order.
   */
  private Serializable receiveObject(boolean deserializeBytes)
    throws DataResourceException {
    try {
	    byte []bytes = null;
	    int maxBufferSize = MAX_BUFFER_SIZE;
			int bufferSize = maxBufferSize;
			int bytesRead = 0;
			InputStream ris = null;
			byte []fullArray = null;
			URL url = new URL(ftpURL);
			URLConnection urlc = url.openConnection();
			BufferedInputStream bis = null;
	    ris = urlc.getInputStream();
	    try {
		    bis = new BufferedInputStream(ris);
	      int bytesActuallyRead = -1;
	      bytes = new byte[bufferSize];
	      bytesRead = 0;
	      while((bytesActuallyRead = bis.read(bytes,0,bufferSize)) >= 0)
	      {
	        if(bytesActuallyRead < bufferSize)
	        {
	        	if(fullArray == null) fullArray = (byte []) ArrayUtility.changeArraySizeTo(bytes, bytesActuallyRead);
	        	else {
		        	bytes = (byte []) ArrayUtility.changeArraySizeTo(bytes, bytesActuallyRead);
		        	fullArray = (byte []) ArrayUtility.appendToArray(fullArray, bytes);
		        	// A fresh buffer is allocated after a short read, so the next read does not
		        	// overwrite the array just trimmed and appended.
		        	bytes = new byte[bufferSize];
	        	}
	        }
	        else {
	        	if(fullArray == null) fullArray = (byte []) ArrayUtility.copyArray(bytes);
	        	else fullArray = (byte []) ArrayUtility.appendToArray(fullArray, bytes);
	        }
	        bytesRead += bytesActuallyRead;
	      }
	    }
	    finally
	    {
	      // Errors while closing are ignored so they cannot hide the data already read.
	      try {
	        bis.close();
	        ris.close();
	      } catch(Throwable t) { }
	    }
	    bytes = fullArray;
			Serializable obj = null;
			// A deserialization failure is printed and null is returned instead of an exception.
			if(deserializeBytes)
			{
		      try {
		        obj = SerialUtility.deserialize(bytes);
		      } catch(Throwable t) { t.printStackTrace(); }
			}
			else obj = bytes;
	    return obj;
    } catch(Throwable t) { throw new DataResourceException(t.getMessage(), t); }
  }
	public void sendFile(String bytes)
	  throws DataResourceException
	{
	  // Uses the platform default charset; a null string sends nothing and opens no connection.
	  if(bytes != null) { byte []val = bytes.getBytes(); sendFile(val); }
	}

	public void sendFile(byte []bytes)
		throws DataResourceException { sendObject(bytes, false); }
	public void sendObject(java.io.Serializable object)
		throws DataResourceException {
		sendObject(object, true);
	}

	/**
	 * When sendAsJavaObject is false the object must be a byte array, or the cast fails and is
	 * wrapped as DataResourceException.
	 */
	private void sendObject(java.io.Serializable object, boolean sendAsJavaObject)
	  throws DataResourceException
	{
	  OutputStream os = null;
	  BufferedOutputStream bos = null;
	  try {
			int maxBufferSize = MAX_BUFFER_SIZE;
			int bufferSize = maxBufferSize;
			int bytesWritten = 0;
		  byte []bytes = null;
		  if(sendAsJavaObject) bytes = SerialUtility.serialize(object);
		  else bytes = (byte []) object;
			URL url = new URL(ftpURL);
			URLConnection urlc = url.openConnection();
		  os = urlc.getOutputStream();
		  bos = new BufferedOutputStream(os);
	    int bytesToWrite = 0;
	    // write the data in chunks of at most bufferSize bytes
	    while(true)
	    {
	      // Each pass writes the smaller of the buffer size and what remains: 40000 bytes go out
	      // as 32767 then 7233; an empty array writes nothing, then flushes and returns.
	      bytesToWrite = bytes.length;
	      if(bytesToWrite > bufferSize) bytesToWrite = bufferSize;
	      if(bytesWritten + bytesToWrite > bytes.length)
	        bytesToWrite = bytes.length - bytesWritten;
	      bos.write(bytes, bytesWritten, bytesToWrite);
	      bytesWritten += bytesToWrite;
	      if(bytesWritten >= bytes.length) { bos.flush(); return; }
	      bos.flush();
	    }
	  }	catch (UnknownHostException t) {
	  	throw new DataResourceException("Unable to find host: " + t.getMessage(), t); }
	  catch(Throwable t) {
	  	throw new DataResourceException(t.getMessage(), t); }
	  finally { try {	bos.close(); os.close();	} catch(Throwable t) {} }
	}
		
	public boolean isValid() {
		
		synchronized(this) {
			
		}
		return false;
	}
	public void close() {
		
	}
}
