/*
 * Client engine that carries storage operations to a remote SOAP web service and turns the replies
 * back into local objects or exceptions. Most remote operations fill a String array and pass it to
 * callMethod, which adds the login id, the re-encoded password and the method name, wraps the
 * values in a SOAP-encoded string array and hands four StringValue parameters to callWebService.
 * callWebService splits the host property into server and port, sends through a
 * SOAPRequestBuilder, either fresh or reused per thread from requestMap, and retries once when the
 * connection was dropped. Replies arrive as plain text, Base64, XML or Java-serialized bytes, and
 * reply text containing the exception package name becomes a DataResourceException. The stored
 * password is kept encrypted under the static key by checkForPasswordUpdate, and file uploads go
 * either in one request or through a token-based chunked stream that is committed or aborted.
 */
package com.brivolor.storage;

import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.StringValue;
import com.brivolor.data.ValueSet;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.email.Base64Utility;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyFolderType;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.CompressionUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.soap.SOAPRequestBuilder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Every configuration accessor casts getProperties() to RemoteStorageEngineInitializer, so an
 * engine built with any other initializer type fails with ClassCastException on its first accessor
 * call.
 */
public class RemoteStorageEngine
	extends ImportEngine
{

   /**
    * Static key that EncryptionUtility uses to encrypt and decrypt the login password stored in
    * the engine properties; it is shared by all instances, and the encryptionPassword parameter of
    * the upload methods shadows it inside those methods.
    */
   public static final String encryptionPassword = "ENCRYPTION_PASSWORD_PLACEHOLDER";

	/**
	 * No-argument form used by getStaticInitializerString and getStaticInitializer to reach the
	 * default initializer without loading a configured engine.
	 */
	public RemoteStorageEngine()
	{
		super();
	}

	public RemoteStorageEngine(String engineIdOrName)
		throws InitializeException
	{
		super(engineIdOrName);
	}

	public RemoteStorageEngine(String name, String xmlString)
		throws InitializeException
	{
		super(name, xmlString);
	}

	public RemoteStorageEngine(String name, DistributedEngineInitializer ei)
		throws InitializeException
	{
		super(name, ei);
	}
	
	/**
	 * Returns the concrete initializer type that the accessor casts depend on, and names the panel
	 * class shown when the engine is configured through a GUI.
	 */
	protected EngineInitializer getDefaultEngineInitializer(String name)
		throws InitializeException
	{
		RemoteStorageEngineInitializer initializer = new RemoteStorageEngineInitializer(name);
		initializer.setGUIClassName("com.brivolor.storage.RemoteStorageEnginePanel");
		return initializer;
	}

	//***************************************************************************
	// method initializeCallback
	//
	// Description:
	///   Callback method for the initializeCallback method. Method can be used
   //    when subclassing to perform logic after engine specific variables have
   //    been initialized but before engine has been marked as initialized.
   // 
   // Usage: 
   //    NA
   //
	// Parameters:
  	//    NA
	//
   // Return Value:
   //    void(NA)
   // 
 	// Throws:
 	//   InitializeException
	//
	//***************************************************************************
	protected void initializeCallback()
		throws InitializeException
	{
		try
		{
			// requestMap must exist before any call with closeSocketAfter false, because
			// getLastSOAPRequestBuilder and setLastSOAPRequestBuilder lock on it and would fail
			// with NullPointerException on a null map.
			requestMap = new HashMap();
			// A plain password entered in the configuration is converted to its stored encrypted
			// form before the engine is marked initialized.
			checkForPasswordUpdate();
		}
		catch(ThreadDeath t1)
		{
			// ThreadDeath is rethrown with its own type so a thread stop is not turned into an
			// InitializeException.
			throw t1;
		}
		catch(Throwable t)
		{
			// Every other failure, including DataResourceException from the password save, is
			// wrapped so the caller sees a single exception type with the original as cause.
			throw new InitializeException(t.getMessage(),t);
		}
	}
	
	/**
	 * After the properties are reloaded, the password may again be in plain form, so the same
	 * conversion runs as at startup.
	 */
	protected void reinitializePropertiesCallback(EngineInitializer oldInitializer)  
			throws DataResourceException
	{
		checkForPasswordUpdate();
	}
	
	/**
	 * Decrypts the password currently held in the properties; see the static overload for the
	 * fallback.
	 */
	private String getDecryptedPassword()
	throws DataResourceException
	{
		String pass = this.getPassword();
		return getDecryptedPassword(pass);
	}
	
	/**
	 * Tries to decrypt with the static key and, on any failure other than ThreadDeath, returns the
	 * input unchanged, so a value that was never encrypted passes through as is. A null input
	 * returns null without a decryption attempt.
	 */
	private static String getDecryptedPassword(String pass)
	throws DataResourceException
	{
		if(pass != null)
		{
			try
			{
				pass = EncryptionUtility.decryptString(pass, encryptionPassword);
			}
			catch(ThreadDeath t1)
			{
				throw t1;
			}
			catch(Throwable t)
			{
				//Eat exceptions here. This should run during runtime 
				//and should NOT know if the password is encrypted or not.
			}
		}
		return pass;
	}
	
	//A password that cannot be decrypted is stored in plain form. It is then
	//MD5-summed (unless it already has the length of an MD5 sum), encrypted
	//and saved back to the engine properties.
	private void checkForPasswordUpdate()
	throws DataResourceException
	{
		// The lock keeps two threads from both finding a plain password and both rewriting and
		// saving the properties.
		synchronized(this)
		{
			String pass = this.getPassword();
			if(pass != null)
			{
				String decryptedSystemAdministratorPassword = null;
				try
				{
					// A successful decryption means the stored value is already in encrypted form,
					// so nothing is changed or saved.
					decryptedSystemAdministratorPassword = 
						EncryptionUtility.decryptString(pass, encryptionPassword);
					//All good. The password was encrypted.
				}
				catch(ThreadDeath td)
				{
					throw td;
				}
				catch(Throwable t)
				{
					//So, the password was not encrypted and we caught an exception 
					//when trying to check it.
					//Compare against MD5Sum to see if the password the sysadmin put in 
					//was the old md5 format. If so, then only the MD5 sum still needs to be encrypted.
					decryptedSystemAdministratorPassword = pass;

					// Reached only when decryption failed, which is taken to mean the stored value
					// is plain text.
					log("Encrypting password for '" + this.getName(false) + "' in Engine XML.");
					try
					{
						// A value that is not 32 characters long is replaced by its MD5 sum; for
						// example a 10-character password is stored as the 32-character sum, while
						// a 32-character value is kept as it is. The decrypted value later sent by
						// callMethod is therefore the sum, not the typed text.
						if(decryptedSystemAdministratorPassword.length() != 32)
							decryptedSystemAdministratorPassword = MD5SumUtility.getSum(decryptedSystemAdministratorPassword.getBytes());
						// The sum, not the original text, is what gets encrypted with the static
						// key and written back.
						String enc = 
							EncryptionUtility.encryptString(decryptedSystemAdministratorPassword,
                                             encryptionPassword);
						// The property is updated first and then persisted, so the in-memory
						// initializer already holds the encrypted form even if saveProperties
						// fails.
						this.setPassword(enc);
						this.saveProperties();
					}
					catch(ThreadDeath td)
					{
						// ThreadDeath is logged before being rethrown so the interrupted save
						// still leaves a trace.
						log(td);
						throw td;
					}
					catch(Throwable t2)
					{
						// Other failures are only logged; the password then stays plain in the
						// properties and the next call to this method repeats the conversion.
						log(t2);
					}
				}
			}
		}
	}

	/**
	 * The host may carry a port after a colon, such as "server:8080"; callWebService splits it on
	 * each request.
	 */
	public void setHost(String newHost)
	{
		((RemoteStorageEngineInitializer)getProperties()).setHost(newHost);
	}
	
	public String getHost()
	{
		return ((RemoteStorageEngineInitializer)getProperties()).getHost();
	}
	
	
	/**
	 * Passed unchanged to the SOAP builder as the service path for every request.
	 */
	public void setWebServicePath(String path)
	{
		((RemoteStorageEngineInitializer)getProperties()).setWebServicePath(path);
	}
	
	public String getWebServicePath()
	{
		return ((RemoteStorageEngineInitializer)getProperties()).getWebServicePath();
	}
	
	/**
	 * importFiles uses this id as the parent of the timestamped folder it creates.
	 */
	public String getCaptureQueue()
	{
		return ((RemoteStorageEngineInitializer)getProperties()).getCaptureQueue();
	}
	
	public void setCaptureQueue(String captureQueueId)
	{
		((RemoteStorageEngineInitializer)getProperties()).setCaptureQueue(captureQueueId);
	}
	
	/**
	 * importFiles uses this id as the folder type of the folder it creates.
	 */
	public void setFolderType(String folderTypeId)
	{
		((RemoteStorageEngineInitializer)getProperties()).setFolderType(folderTypeId);
	}
	
	public String getFolderType()
	{
		return ((RemoteStorageEngineInitializer)getProperties()).getFolderType();
	}
	
	public void setLoginId(String loginId)
	{
		((RemoteStorageEngineInitializer)getProperties()).setLoginId(loginId);
	}
	
	public String getLoginId()
	{
		return ((RemoteStorageEngineInitializer)getProperties()).getLoginId();
	}
	
	/**
	 * Stores the value exactly as given; the next checkForPasswordUpdate encrypts it if it cannot
	 * already be decrypted.
	 */
	public void setPassword(String password)
	{
		((RemoteStorageEngineInitializer)getProperties()).setPassword(password);
	}
	
	public String getPassword()
	{
		return ((RemoteStorageEngineInitializer)getProperties()).getPassword();
	}

	/**
	 * Builds a throwaway engine to obtain its default initializer, marks it to show the GUI and
	 * returns it as XML; any BaseException yields null rather than an exception.
	 */
	public static String getStaticInitializerString()
	{
		try
		{
			EngineInitializer ei = null;
			ei = (new RemoteStorageEngine()).getDefaultEngineInitializer();
			ei.setShowGUI(true);
			return XMLUtility.encode(ei);
		}
		catch(BaseException ie)
		{
			return null;
		}
	}
	
	/**
	 * Same as getStaticInitializerString but returns the initializer object itself and leaves the
	 * GUI flag unchanged; a BaseException yields null.
	 */
	public static EngineInitializer getStaticInitializer()
	{
		try
		{
			EngineInitializer ei = null;
			ei = (new RemoteStorageEngine()).getDefaultEngineInitializer();
			return ei;
		}
		catch(BaseException ie)
		{
			return null;
		}
	}

	//***************************************************************************
	public String[] getUpdatedSynchronizeIncrementalTables(String lastTime)
		throws DataResourceException
	{
		// The "byte[]" return type routes the request through callRemoteByteArray, and the reply
		// is Base64 text holding a Java-serialized object. A deserialized value that is not a
		// String array, and an empty or null reply, both give null.
		String[] parms = new String[1];
		parms[0] = lastTime;
		String response = callMethod("getUpdatedSynchronizeIncrementalTables",parms, "byte[]");
		
		if(response != null && response.length() > 0)
		{
			byte[] bytes = null;
			try
			{
				bytes = Base64Utility.decode(response);
				Object result = SerialUtility.deserialize(bytes);
				if(!(result instanceof String[]))
					return null;
				
				return (String[])result;
			}
			catch(ThreadDeath t)
			{
				throw t;
			}
			catch(Throwable t)
			{
				// The error message carries the decoded bytes read as text when decoding
				// succeeded, otherwise the raw reply, so the server's own error text is kept.
				if(bytes != null)
					throw new DataResourceException(t.getMessage() + ": " + new String(bytes), t);
				else
					throw new DataResourceException(t.getMessage() + ": " + response, t);
			}
		}
		
		return null;
	}
	
	//***************************************************************************
	public byte[] getRemoteFileBytes(String fileId)
	throws DataResourceException
	{
		// Fetches the whole file in a single request, with the decoded Base64 reply returned as
		// the file bytes; a null or empty reply gives null.
		String[] parms = new String[1];
		parms[0] = fileId;
		
		try
		{
			String response = callMethod("getFileBytes",parms, "byte[]");
			
			if(response != null && response.length() > 0)
			{
				byte[] bytes = null;
				try
				{
					bytes = Base64Utility.decode(response);
					return bytes;
				}
				catch(ThreadDeath t)
				{
					throw t;
				}
				catch(Throwable t)
				{
					if(bytes != null)
						throw new DataResourceException(t.getMessage() + ": " + new String(bytes), t);
					else
						throw new DataResourceException(t.getMessage() + ": " + response, t);
				}
	
			}
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			//If the server ran out of heap space, try getting the bytes in 10 meg pieces.
			String message = t.getMessage();
			// When the failure message contains the heap-space text, the download is retried in 10
			// MiB pieces instead of failing.
			if(message != null && message.indexOf("Java heap space") >= 0)
				return this.getRemoteFileBytesInPieces(fileId);
			
			// DataResourceException, including the one raised by the inner decoding catch, passes
			// through unchanged; any other Throwable is wrapped.
			if(t instanceof DataResourceException)
				throw (DataResourceException)t;
			else
				throw new DataResourceException(t.getMessage(),t);
		}
		
		return null;
	}
	
	//***************************************************************************
	public byte[] getRemoteFileBytesInPieces(String fileId)
	throws DataResourceException
	{
		// 10 * 1024 * 1024 = 10,485,760 bytes requested per call.
		int bufferSize = (10  * 1024 * 1024);	//Really 10 meg.
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The total size is fetched first because it is what ends the loop once enough bytes have
		// arrived.
		long size = this.getRemoteFileSize(fileId);
		long total = 0;
		for(int i=0; i < Integer.MAX_VALUE; i++)
		{
			String[] parms = new String[3];
			parms[0] = fileId;
			parms[1] = String.valueOf(bufferSize);
			// The offset is computed as a long because the int product overflows for large files;
			// for example at i = 300 the offset is 3,145,728,000, above Integer.MAX_VALUE.
			parms[2] = String.valueOf(((long)i*bufferSize));
			String response = callMethod("getFileBytesByIndex", parms , "byte[]");
			if(response != null && response.length() > 0)
			{
				byte[] bytes = null;
				try
				{
					bytes = Base64Utility.decode(response);
					// An empty decoded piece is not written and does not advance total, so the
					// loop goes on to the next index.
					if(bytes != null && bytes.length > 0)
					{
						baos.write(bytes);
						total = total + bytes.length;
					}
				}
				catch(ThreadDeath t)
				{
					throw t;
				}
				catch(Throwable t)
				{
					if(bytes != null)
						throw new DataResourceException(t.getMessage() + ": " + new String(bytes), t);
					else
						throw new DataResourceException(t.getMessage() + ": " + response, t);
				}
				// For a 25 MiB file the pieces are 10, 10 and 5 MiB; total reaches the size after
				// the third call and the loop stops without a fourth request. An empty or null
				// reply also ends the loop.
				if(total >= size)
					break;
			}
			else
				break;
		}

		// Every piece is held in memory, so the result still needs the whole file size in heap.
		return baos.toByteArray();
	}
	
	
	//***************************************************************************
	public byte[] getRemoteFileBytesInPieces(File tmpFile, String fileId)
	throws DataResourceException
	{
	
		try
		{
			// Prepares the target location, then writes the pieces through a buffered stream that
			// is always flushed and closed; the delegate returns null, so this method returns null
			// and the bytes are only in the file.
			FileUtility.createDirectory(tmpFile);										  
		      FileOutputStream fos = new FileOutputStream(tmpFile);
		      BufferedOutputStream bos = new BufferedOutputStream(fos);
		      try
		      {
					return this.getRemoteFileBytesInPieces(bos, fileId);
		      }
		      finally
		      {
		      	// Flush and close failures are ignored so they do not hide an exception from the
		      	// download itself.
		      	try{bos.flush();bos.close();}catch(Exception e1){}
		      	try{fos.close();}catch(Exception e1){}
		      }
		}
		catch(IOException fnf)
		{
			// Failures to prepare or open the file are reported as DataResourceException.
			throw new DataResourceException(fnf.getMessage(), fnf);
		}
	}
	
	//***************************************************************************
	public byte[] getRemoteFileBytesInPieces(OutputStream os, String fileId)
	throws DataResourceException
	{
		// Same piece loop as the in-memory variant but writes each piece straight to the caller's
		// stream; the stream is neither flushed nor closed here, and the method always returns
		// null.
		int bufferSize = (10  * 1024 * 1024);	//Really 10 meg.
		long size = this.getRemoteFileSize(fileId);
		
		long total = 0;
		for(int i=0; i < Integer.MAX_VALUE; i++)
		{
			String[] parms = new String[3];
			parms[0] = fileId;
			parms[1] = String.valueOf(bufferSize);
			parms[2] = String.valueOf(((long)i*bufferSize));
			String response = callMethod("getFileBytesByIndex", parms , "byte[]");
			if(response != null && response.length() > 0)
			{
				byte[] bytes = null;
				try
				{
					bytes = Base64Utility.decode(response);
					if(bytes != null && bytes.length > 0)
					{
						os.write(bytes);
						total = total + bytes.length;
					}
				}
				catch(ThreadDeath t)
				{
					throw t;
				}
				catch(Throwable t)
				{
					if(bytes != null)
						throw new DataResourceException(t.getMessage() + ": " + new String(bytes), t);
					else
						throw new DataResourceException(t.getMessage() + ": " + response, t);
				}
				// The loop ends when the bytes written reach the remote size or a reply is empty.
				if(total >= size)
					break;
			}
			else
				break;
		}

		return null;
	}

	//***************************************************************************
	public ValueSet[] executeSQL(String sql)
		throws DataResourceException
	{
		// The reply is Base64 text of compressed bytes that decompress to a ValueSet array; when
		// decompression fails the bytes are read as error text instead.
		String[] parms = new String[1];
		parms[0] = sql;
		String response = callMethod("executeSqlAsCompressedValueSetByteArray",parms, "byte[]");
		byte[] bytes = null;
		try
		{
			bytes = Base64Utility.decode(response);
			if(bytes != null && bytes.length > 0)
			{
				try
				{
					// A result of another type raises ClassCastException, which lands in the catch
					// below and is treated as error text.
					return (ValueSet[])CompressionUtility.decompressAsObject(bytes);
				}
				catch(OutOfMemoryError oe)
			   {
			   	// OutOfMemoryError is rethrown here and in the outer catch so it is never wrapped
			   	// into a DataResourceException.
			   	throw oe;
			   }
				catch(ThreadDeath t)
				{
					throw t;
				}
				catch(Throwable t2)
				{
					//We had an error occur in the web service. It may be an exception.
					String errorText = new String(bytes);
					// Error text naming an OutOfMemoryError is raised as a new OutOfMemoryError,
					// text naming the exception package becomes a DataResourceException carrying
					// that text, and any other unreadable reply gives null.
					if(errorText.indexOf("java.lang.OutOfMemoryError") >= 0)
						throw new OutOfMemoryError(t2.getMessage());
					else if(errorText.indexOf("com.brivolor.exception") >= 0)
						throw  new DataResourceException(errorText);
					else
						return null;
				}
			}
		}
		catch(OutOfMemoryError oe)
	   {
	   	throw oe;
	   }
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			// Other failures, such as Base64 decoding errors, are reported together with the SQL
			// that was sent.
			throw new DataResourceException("Error executing SQL '" + sql + "'. Error message: " + t.getMessage(), t);
		}
		
		// Reached when the decoded reply is empty.
		return null;
	}

	//***************************************************************************
	public ValueSet[] executeSQLAsXMLValueSet(String sql)
		throws DataResourceException
	{
		// Unlike executeSQL, the reply is Base64 of XML-encoded objects and is sent through
		// callRemote; any decoding or cast failure is reported with the raw reply.
		String[] parms = new String[1];
		parms[0] = sql;
		String response = callMethod("executeSqlAsXML",parms);
		try
		{
			byte[] bytes = Base64Utility.decode(response);
			java.io.Serializable s = XMLUtility.decode(bytes);
			return (ValueSet[])s;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
	}
	
	//***************************************************************************
	public HierarchyFolder getRemoteFolder(String idOrUniqueName)
	throws DataResourceException
	{

		// The second and third values are fixed strings sent with every folder lookup. The reply
		// is XML-escaped text that is first unescaped and then decoded into the folder object.
		String[] parms = new String[3];
		parms[0] = idOrUniqueName;
		parms[1] = "false";
		parms[2] = "true";
		String response = callMethod("getUniqueFolderAsXML",parms);
		String xmlText = null;
		try
		{
			xmlText = XMLUtility.decodeString(response);
			java.io.Serializable s = XMLUtility.decode(xmlText);
			return (HierarchyFolder)s;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			// A reply that contains the exception package name is reported as a server error
			// prefixed by this engine's name; other failures carry the parser message followed by
			// the reply.
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
	}

	//***************************************************************************
	public String getRemoteExpandedString(String value,
														   String multiValueDelimiter)
	throws DataResourceException
	{

		String[] parms = new String[2];
		parms[0] = value;
		parms[1] = multiValueDelimiter;

		// checkPassword false skips the password conversion, and closeSocketAfter false reuses
		// this thread's SOAP builder, so repeated shared-variable calls can share one connection.
		String response = callMethod("expandString",parms,null,false, false);

		try
		{
			String errorText = response;
			// The exception thrown here is caught by the catch block below, which finds the same
			// text and rethrows it prefixed with the engine name; a reply such as
			// "com.brivolor.exception..." therefore surfaces as "Error occurred in '<engine>':
			// com.brivolor.exception...".
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw new DataResourceException(response);
			return response;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
	}
	
	//***************************************************************************
	public String getRemoteSharedVariable(String token,
													  String name)
	throws DataResourceException
	{

		// Reads one shared variable over the kept-open connection; error handling works as in
		// getRemoteExpandedString.
		String[] parms = new String[2];
		parms[0] = token;
		parms[1] = name;
		String response = callMethod("getSharedVariable",parms,null,false, false);

		try
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw new DataResourceException(response);
			return response;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
		
	}
	
	//***************************************************************************
	public String setAndGetRemoteSharedVariable(String token,
											    String name,
											    String value,
											    String additionalVariables)
	throws DataResourceException
	{

		// Sends all four values in order over the kept-open connection and returns the server's
		// reply text.
		String[] parms = new String[4];
		parms[0] = token;
		parms[1] = name;
		parms[2] = value;
		parms[3] = additionalVariables;
		String response = callMethod("setAndGetSharedVariable",parms, null, false, false);

		try
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw new DataResourceException(response);
			return response;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
		
	}
	
	
	//***************************************************************************
	public String[] getRemoteSharedTokens()
	throws DataResourceException
	{

		// A null parameter array is sent as an empty SOAP array.
		String[] parms = null;
		String response = callMethod("getSharedTokens",parms);

		if(response != null && response.length() > 0)
		{
			try
			{
				String errorText = response;
				if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
					throw new DataResourceException(response);
				// The reply is split on commas, so "a,b,c" gives three tokens, and trailing empty
				// fields are dropped by String.split, so "a,b," gives two. A null or empty reply
				// gives an empty array.
				return response.split(",");
			}
			catch(ThreadDeath t)
			{
				throw t;
			}
			catch(Throwable t)
			{
				String errorText = response;
				if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
					throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
				throw new DataResourceException(t.getMessage() + ": " + response, t);
			}
		}
			
		return new String[0];
	}
	
	//***************************************************************************
	public String getRemoteSharedTokenData(String token)
	throws DataResourceException
	{

		// Uses the default call flags, so the password is checked and the connection is closed
		// afterwards.
		String[] parms = new String[1];
		parms[0] = token;
		String response = callMethod("getSharedTokenData",parms);

		try
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw new DataResourceException(response);
			return response;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
		
	}
	
	//***************************************************************************
	public String startRemoteSharedVariableSession()
	throws DataResourceException
	{

		// Returns whatever the server replies for a new session, which the shared-variable methods
		// then pass as their token.
		String[] parms = null;
		String response = callMethod("startSharedVariableSession",parms);

		try
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw new DataResourceException(response);
			return response;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}		
	}
	
	//***************************************************************************
	public String stopRemoteSharedVariableSession(String token)
	throws DataResourceException
	{

		// Ends the session named by the token and returns the server's reply text.
		String[] parms = new String[1];
		parms[0] = token;
		String response = callMethod("stopSharedVariableSession",parms);
		try
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw new DataResourceException(response);
			return response;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
		
	}
	
	//***************************************************************************
	public String setRemoteSharedVariable(String token,
													  String name,
													  String value)
	throws DataResourceException
	{

		// Like setAndGetRemoteSharedVariable but with three values, sent over the kept-open
		// connection.
		String[] parms = new String[3];
		parms[0] = token;
		parms[1] = name;
		parms[2] = value;
		String response = callMethod("setSharedVariable",parms, null, false, false);
		try
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw new DataResourceException(response);
			return response;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
		
	}
	
	//***************************************************************************
	public String reconnectRemoteSharedVariableSession(String token)
	throws DataResourceException
	{

		// Returns the server's reply for the given token; error text is handled as in the other
		// shared-variable calls.
		String[] parms = new String[1];
		parms[0] = token;
		String response = callMethod("reconnectSharedVariableSession",parms);
		
		try
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw new DataResourceException(response);
			return response;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
		
	}
	
	//***************************************************************************
	public boolean isRemoteSharedSessionActive(String token)
	throws DataResourceException
	{

		String[] parms = new String[1];
		parms[0] = token;
		String response = callMethod("isSharedSessionActive",parms);
		
		try
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw new DataResourceException(response);
			// Boolean.parseBoolean gives true only for "true" in any letter case; a null reply or
			// any other text gives false.
			return Boolean.parseBoolean(response);
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
		
	}
	
	
	//***************************************************************************
	public HierarchyObject getRemoteMostRecentFolderChildByName(String id,
																				   String name)
	throws DataResourceException
	{

		// Decoded like getRemoteFolder, but the result is cast to the general hierarchy object
		// type.
		String[] parms = new String[2];
		parms[0] = id;
		parms[1] = name;
		String response = callMethod("getMostRecentFolderChildByNameAsXML",parms);
		String xmlText = null;
		try
		{
			xmlText = XMLUtility.decodeString(response);
			java.io.Serializable s = XMLUtility.decode(xmlText);
			return (HierarchyObject)s;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
	}
	
	//***************************************************************************
	public HierarchyFolder[] getRemoteRootFolders()
	throws DataResourceException
	{

		// An empty parameter array sends an empty SOAP array; the decoded value must be a
		// HierarchyFolder array or the cast fails into the error path.
		String[] parms = new String[0];
		String response = callMethod("getRootFoldersAsXML",parms);
		try
		{
			String xmlText = XMLUtility.decodeString(response);
			java.io.Serializable s = XMLUtility.decode(xmlText);
			return (HierarchyFolder[])s;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
	}

	//***************************************************************************
	public HierarchyFolderType getRemoteFolderType(String folderType)
	throws DataResourceException
	{

		// The folder type is looked up by the given string and decoded from escaped XML.
		String[] parms = new String[1];
		parms[0] = folderType;
		String response = callMethod("getFolderTypeAsXML",parms);
		try
		{
			String xmlText = XMLUtility.decodeString(response);
			java.io.Serializable s = XMLUtility.decode(xmlText);
			return (HierarchyFolderType)s;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
	}

	//***************************************************************************
	// Description:
	//    Returns the file size, in bytes, of a file handled by this engine.
	//
	// Parameters:
	//    fileId - The id of the file to return the size of.
	//
	// Return Value:
	//    (long) - The file size, in bytes, of a file handled by this engine.
	//
	// Throws:
	//    DataResourceException - if a data resource exception occurs.
	//
	//***************************************************************************
	public long getRemoteFileSize(String fileId)
	throws DataResourceException
	{

		String[] parms = new String[1];
		parms[0] = fileId;
		// Both chunked downloads call this first to know when to stop.
		String response = callMethod("getFileSize",parms);
		
		try
		{
			// A null or non-numeric reply raises NumberFormatException, which becomes a
			// DataResourceException below.
			return Long.parseLong(response);
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
	}
	
	//***************************************************************************
	// Description:
	//    Returns true if the specified object was deleted after the 
	//    supplied date time.
	//
	// Parameters:
	//    table - The table of the object.
	//    objectId - The id of the object.
	//    maxDateTimeAllowed - The date time to check against.
	//
	// Return Value:
	//    (boolean) - Returns true if the specified object was deleted.
	//
	// Throws:
	//    DataResourceException - if a data resource exception occurs.
	//
	//***************************************************************************
	public boolean wasRecentlyDeleted(String table,
									    					  String objectId,
									    					  com.brivolor.data.TimestampValue maxDateTimeAllowed)
									  	throws DataResourceException
	{
		String[] parms = new String[3];
		parms[0] = table;
		parms[1] = objectId;
		// The timestamp is sent as epoch milliseconds; a null maxDateTimeAllowed raises
		// NullPointerException, which is not wrapped because it happens before the try block.
		parms[2] = String.valueOf(maxDateTimeAllowed.getValue().getTime());
		String response = callMethod("wasRecentlyDeleted",parms);
		
		try
		{
			// Only a reply of "true" in any case gives true; error text gives false rather than an
			// exception.
			return Boolean.parseBoolean(response);
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
	}

	//***************************************************************************
	// Description:
	//    Returns the last modified date of a file handled by this engine.
	//
	// Parameters:
	//    fileId - The id of the file to return the last modified date of.
	//
	// Return Value:
	//    (TimestampValue) - The last modified date of a file handled by this engine.
	//
	// Throws:
	//    DataResourceException - if a data resource exception occurs.
	//
	//***************************************************************************
	public com.brivolor.data.TimestampValue getRemoteFileLastModifiedDate(String fileId)
	throws DataResourceException
	{
		String[] parms = new String[1];
		parms[0] = fileId;
		String response = callMethod("getFileLastModifiedDate",parms);
		try
		{
			// A reply containing "no file" in any case means the file is absent and gives null.
			if(response != null && response.toLowerCase().indexOf("no file") >= 0)
				return null;
			if(response == null || response.length() <= 0)
				return null;
			
			try
			{
				// A numeric reply is read as epoch milliseconds, so "0" gives the timestamp of the
				// epoch start.
				long millis = Long.parseLong(response);
				java.sql.Timestamp ts = new java.sql.Timestamp(millis);
				return new com.brivolor.data.TimestampValue(ts);
			}
			catch(NumberFormatException nfe)
			{
				// This exception is caught by the outer catch and wrapped again, so its message
				// becomes the reply text, a colon and the reply text once more.
				throw new DataResourceException(response);	
			}	
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
	}

	//***************************************************************************
	// Description:
	//    Returns the ids of all files in the specified capture queue which 
	//    were modified after the last supplied date.
	//
	// Parameters:
	//    includeSubFolders - The API wont return files for subfolders if false.
	//
	// Return Value:
	//    (String[]) - The ids of the files.
	//
	// Throws:
	//    DataResourceException - if a data resource exception occurs.
	//
	//***************************************************************************
	public String[] getRemoteFileIdsModifiedAfter(String parentId,
													      			  java.sql.Timestamp last,
														  			  boolean includeSubFolders)
	throws DataResourceException
	{
		String[] parms = new String[3];
		parms[0] = parentId;
		// last must not be null; it is sent as epoch milliseconds, and the flag as "true" or
		// "false".
		parms[1] = String.valueOf(last.getTime());
		parms[2] = String.valueOf(includeSubFolders);
		String response = callMethod("getFileIdsModifiedAfter",parms);
		
		if(response != null && response.length() > 0)
		{
			try
			{
				String errorText = response;
				if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
					throw new DataResourceException(response);
				// Comma-separated ids become the array; a null or empty reply gives an empty
				// array.
				return response.split(",");
			}
			catch(ThreadDeath t)
			{
				throw t;
			}
			catch(Throwable t)
			{
				String errorText = response;
				if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
					throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
				throw new DataResourceException(t.getMessage() + ": " + response, t);
			}
		}
		
		return new String[0];
	}
	
	//***************************************************************************
	// Description:
	//    Returns the ids and dates of all files in the specified capture queue
	//    which were modified after the last supplied date.
	//
	// Parameters:
	//    includeSubFolders - The API wont return files for subfolders if false.
	//
	// Return Value:
	//    (String[]) - The ids and dates of the files.
	//
	// Throws:
	//    DataResourceException - if a data resource exception occurs.
	//
	//***************************************************************************
	public String[] getRemoteFileIdsAndDatesModifiedAfter(String parentId,
																		  		java.sql.Timestamp last,
																		  		boolean includeSubFolders)
	throws DataResourceException
	{
		String[] parms = new String[3];
		parms[0] = parentId;
		parms[1] = String.valueOf(last.getTime());
		parms[2] = String.valueOf(includeSubFolders);
		String response = callMethod("getFileIdsAndDatesModifiedAfter",parms);
		
		if(response != null && response.length() > 0)
		{
			try
			{
				String errorText = response;
				if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
					throw new DataResourceException(response);
				// The reply is split on commas into one flat array; how ids and dates are arranged
				// in it is set by the server.
				return response.split(",");
			}
			catch(ThreadDeath t)
			{
				throw t;
			}
			catch(Throwable t)
			{
				String errorText = response;
				if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
					throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
				throw new DataResourceException(t.getMessage() + ": " + response, t);
			}
		}
		
		return new String[0];
	}

	//***************************************************************************
	// Description:
	//    Returns the ids of missing files in the specified capture queue which 
	//    were modified after the last supplied date.
	//
	// Parameters:
	//    includeSubFolders - The API wont return files for subfolders if false.
	//
	// Return Value:
	//    (String[]) - The ids of the files.
	//
	// Throws:
	//    DataResourceException - if a data resource exception occurs.
	//
	//***************************************************************************
	public String[] getRemoteMissingFileIdsModifiedAfter(String parentId,
																				String ids,
																				java.sql.Timestamp last,
																			 	boolean includeSubFolders)
	throws DataResourceException
	{
		String lt = "";
		// A null timestamp is sent as an empty string instead of failing, unlike the other
		// modified-after queries.
		if(last != null)
			lt = String.valueOf(last.getTime());
		String[] parms = new String[4];
		parms[0] = parentId;
		parms[1] = ids;
		parms[2] = lt;
		parms[3] = String.valueOf(includeSubFolders);
		// ids is passed as one string exactly as supplied.
		String response = callMethod("getMissingFileIdsModifiedAfter",parms);
		
		if(response != null && response.length() > 0)
		{
			try
			{
				String errorText = response;
				if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
					throw new DataResourceException(response);
				return response.split(",");
			}
			catch(ThreadDeath t)
			{
				throw t;
			}
			catch(Throwable t)
			{
				String errorText = response;
				if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
					throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
				throw new DataResourceException(t.getMessage() + ": " + response, t);
			}
		}
		
		return new String[0];
	}
	
	//***************************************************************************
	// Description:
	//    Returns the path to the local file if it exists.
	//
	// Parameters:
	//    fileId - The id of the file whose path is to be returned.
	//
	// Return Value:
	//    (String) - The path of the file, or null if none was returned.
	//
	// Throws:
	//    DataResourceException - if the remote engine returned an error.
	//
	//***************************************************************************
	public String getRemoteFilePath(String fileId)
	throws DataResourceException
	{
		String[] parms = new String[1];
		parms[0] = fileId;
		String response = callMethod("getFilePath",parms);
		
		if(response != null && response.length() > 0)
		{
			try
			{
				String errorText = response;
				if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
					throw new DataResourceException(response);
				// The reply text is the path; a null or empty reply gives null.
				return response;
			}
			catch(ThreadDeath t)
			{
				throw t;
			}
			catch(Throwable t)
			{
				String errorText = response;
				if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
					throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
				throw new DataResourceException(t.getMessage() + ": " + response, t);
			}
		}
		
		return null;
	}

	//***************************************************************************
	// Description:
	//    Returns the children under a folder.
	//
	// Parameters:
	//    id - The id of the folder whose children are to be returned.
	//
	// Return Value:
	//    (HierarchyObject[]) - The children of the folder.
	//
	// Throws:
	//    DataResourceException - if the folder id is not a valid folder id.
	//
	//***************************************************************************
	public HierarchyObject[] getRemoteFolderChildren(String id)
	throws DataResourceException
	{

		String[] parms = new String[1];
		parms[0] = id;
		String response = callMethod("getFolderChildrenAsBase64ByteArray",parms);
		
		try
		{
			// The reply is Base64 of a Java-serialized HierarchyObject array, not XML as for
			// single objects.
			byte[] bytes = Base64Utility.decode(response);
			java.io.Serializable s = SerialUtility.deserialize(bytes);
			return (HierarchyObject[])s;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
	}

	//***************************************************************************
	// Description:
	//    Deletes a remote object handled by this engine.
	//
	// Parameters:
	//    id - The id of the remote object to delete.
	//
	// Return Value:
	//    (String) - The response of the remote engine.
	//
	// Throws:
	//    DataResourceException - if the remote call fails.
	//
	//***************************************************************************
	public String deleteRemoteObject(String id)
	throws DataResourceException
	{

		String[] parms = new String[1];
		parms[0] = id;
		// The reply is returned as is, with no check for error text, so callers must inspect it
		// themselves.
		return callMethod("deleteObject",parms);
		
	}

	//***************************************************************************
	// Description:
	//    Returns a remote file.
	//
	// Parameters:
	//    id - The id of the file to get.
	//
	// Return Value:
	//    (HierarchyFile) - The file.
	//
	// Throws:
	//    DataResourceException - if the file could not be returned.
	//
	//***************************************************************************
	public HierarchyFile getRemoteFile(String id)
	throws DataResourceException
	{

		String[] parms = new String[1];
		parms[0] = id;
		String response = callMethod("getFileAsXML",parms);
		
		String xmlText = null;
		try
		{
			// The reply is escaped XML that is unescaped and decoded into the file object; a
			// different type fails the cast into the error path.
			xmlText = XMLUtility.decodeString(response);
			java.io.Serializable s = XMLUtility.decode(xmlText);
			return (HierarchyFile)s;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
	}
		
	//***************************************************************************
	// Description:
	//    Returns true if the file is encrypted by the engine.
	//
	// Parameters:
	//    id - The id of the file to check.
	//
	// Return Value:
	//    (boolean) - True if the file is encrypted.
	//
	// Throws:
	//    DataResourceException - if the remote call fails.
	//
	//***************************************************************************
	public boolean isEncrypted(String id)
	throws DataResourceException
	{

		String[] parms = new String[1];
		parms[0] = id;
		String response = callMethod("isEncrypted",parms);
		
		try
		{
			// Only a reply of "true" in any case gives true.
			return Boolean.parseBoolean(response);
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			String errorText = response;
			if(errorText != null && errorText.indexOf("com.brivolor.exception") >= 0)
				throw  new DataResourceException("Error occurred in '" + this.getName(false) + "': " + errorText);
			throw new DataResourceException(t.getMessage() + ": " + response, t);
		}
	}

	public String callMethod(String methodName,
										  String[] parameters)
	throws DataResourceException
	{
		// A null return type sends through callRemote rather than callRemoteByteArray.
		return callMethod(methodName,parameters,null);
	}
	
	public String callMethod(String methodName,
									 	 String[] parameters,
									 	 String returnType)
	throws DataResourceException
	{
		// Defaults to checking the password and closing the socket after the call.
		return callMethod(methodName,parameters,returnType,true, true);
	}
	
	public String callMethod(String methodName,
									 	 String[] parameters, 
									 	 String returnType,
									 	 boolean checkPassword,
									 	 boolean closeSocketAfter)
	throws DataResourceException
	{
		// The password conversion runs before every call unless the caller turns it off.
		if(checkPassword)
			this.checkForPasswordUpdate();
		
		String host = null;
		// The lock covers only the host and GUI checks; the request itself is sent outside it.
		synchronized(this)
		{
			host = this.getHost();
			
			if(host == null || host.length() <= 0)
				throw new DataResourceException("A valid host must be set for '" + this.getName(false) + "'.");
			
			try
			{
				checkForGUIDisplay();
			}
			catch(VetoException ve)
			{
				// A vetoed GUI check returns null without contacting the server, so callers see
				// the same result as an empty reply.
				return null;
			}
		}
			
		if(firstCall)
		{
			// The flag is cleared before the ping so the nested callMethod does not ping again and
			// recurse.
			firstCall = false;
			this.callMethod("ping", new String[0]);
		}
		
		try
		{
			com.brivolor.data.StringValue[] parms= new com.brivolor.data.StringValue[4];
			// The four parameters are, in order, login id, password, method name and the literal
			// parameter array; the password is the decrypted stored value re-encoded with the XOR
			// scheme.
			parms[0] = new com.brivolor.data.StringValue("loginId",this.getLoginId());
			
			String pwd = this.getDecryptedPassword();
			pwd = EncryptionUtility.encryptStringXORAsString(pwd);
			parms[1] = new com.brivolor.data.StringValue("password",pwd);
			
			String xml = null;
			parms[2] = new com.brivolor.data.StringValue("method",methodName);
			// Each value is XML-escaped before being placed in an item element so that markup
			// characters in a value cannot break the SOAP array.
			String literal = "<parameters SOAP-ENC:arrayType=\":string[]\" xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">";
			// A null array still sends the opening and closing parameters element, with no items.
			if(parameters != null)
			{
				for(int i=0;i<parameters.length;i++)
				{
					xml = com.brivolor.io.xml.XMLUtility.encodeString(parameters[i]);
					literal += "<item xsi:type=\"xsd:string\">" + xml + "</item>";
				}
			}
			literal+= "</parameters>";
			// The literal is passed with a null name; callWebService hands name and value to
			// AddParameter unchanged.
			parms[3] = new com.brivolor.data.StringValue((String)null,literal);
			
			
			String result = null;
			// "byte[]" in any letter case selects callRemoteByteArray; any other value, including
			// null, selects callRemote.
			if(returnType != null && returnType.equalsIgnoreCase("byte[]"))
				result = this.callWebService("callRemoteByteArray",parms, closeSocketAfter);
			else
				result = this.callWebService("callRemote",parms, closeSocketAfter);
			
			return result;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			// Anything else, including DataResourceException from the password or host steps
			// inside the try, is wrapped with its message kept.
			throw new DataResourceException(t.getMessage(),t); 
		}

	}

	//***************************************************************************
	// Description:
	//    Saves the file in imaging.
	//
	// Parameters:
	//    folderId - The id of the capture queue the file belongs to.
	//    mimeTypeId - The mimetype of the file.
	//    fileName - The name of the file.
	//    fullPath - The path to the file.
	//
	// Return Value:
	//    (String) - The id of the file that was saved.
	//
	// Throws:
	//    DataResourceException - if the file could not be saved.
	//
	//***************************************************************************
	public String saveNewFile(String folderId,
						   			  	 String mimeTypeId,
						    		 	 String fileName,
						    		 	 String fullPath,
						    		 	 boolean preEncrypt,
						    		 	 String encryptionPassword)
	throws DataResourceException
	{
		// Sends the whole file in a single request and calls callWebService directly, so it skips
		// the password conversion, the GUI check and the first-call ping that callMethod performs.
		com.brivolor.data.StringValue[] parms= new com.brivolor.data.StringValue[4];
		parms[0] = new com.brivolor.data.StringValue("loginId",this.getLoginId());
		
		String pwd = this.getDecryptedPassword();
		pwd = EncryptionUtility.encryptStringXORAsString(pwd);
		parms[1] = new com.brivolor.data.StringValue("password",pwd);
		
		FileInputStream is = null;
		ByteArrayOutputStream os = null;
		byte[] bytes = null;
		String fileXml = null;
		String encoded = null;
		
		// With preEncrypt the file is encrypted into memory using the encryptionPassword
		// parameter, which shadows the static key of the same name.
		if(preEncrypt)
		{		
			//Encrypt into memory.
			try
			{
				is = new FileInputStream(fullPath);
			}
			catch (FileNotFoundException fn)
			{
				throw new DataResourceException(fn.getMessage(),fn);
			}
			
			try
			{
				os = new ByteArrayOutputStream();
				EncryptionUtility.encryptDataToStreamWithESFormat(is, os, encryptionPassword, false, null);
				bytes = os.toByteArray();
			}
			finally
			{
			  	try
			  	{
			  		// The input stream is closed even when encryption fails; a close failure is
			  		// reported in place of any earlier exception.
			  		is.close();
			  	}
			  	catch(IOException ioe)
			  	{
			  		throw new DataResourceException(ioe.getMessage(),ioe);
			  	}
			}
		}
		else
		{
			try
			{
				// Without pre-encryption the file is read whole into memory.
				bytes = FileUtility.read(fullPath);
			}
			catch(IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		
		// Base64 produces 4 characters for every 3 bytes, so a 30,000,000-byte file becomes a
		// 40,000,000-character string held in memory.
		encoded = Base64Utility.encode(bytes);

		StringBuilder header = new StringBuilder();
		StringBuilder footer = new StringBuilder();
		// The header describes the new object as a ValueControl array: object type File, parent
		// folder id, an empty Id, the escaped name and the mime type id.
		header.append("<java.io.Serializable-array>");
		header.append("<com.brivolor.data.ValueControl>");
			header.append("<name>Object Type</name>");
			header.append("<control>hidden</control>");
			header.append("<value>File</value>");
			header.append("</com.brivolor.data.ValueControl>");
		header.append("<com.brivolor.data.ValueControl>");	
			header.append("<name>Parent</name>");
			header.append("<id>");
			header.append(folderId);
			header.append("</id>");
			header.append("</com.brivolor.data.ValueControl>");
			header.append("<com.brivolor.data.ValueControl>");	
			header.append("<name>Id</name>");
			header.append("<control>hidden</control>");
			header.append("</com.brivolor.data.ValueControl>");
		header.append("<com.brivolor.data.ValueControl>");	
			header.append("<name>Name</name>");
			header.append("<control>hidden</control>");
			header.append("<value>");
			header.append(com.brivolor.io.xml.XMLUtility.encodeString(fileName));
			header.append("</value>");
			header.append("</com.brivolor.data.ValueControl>");
		header.append("<com.brivolor.data.ValueControl>");	
			header.append("<name>Mime Type</name>");
			header.append("<id>");
			header.append(mimeTypeId);
		// Both branches close the Mime Type id; with preEncrypt an extra Preencrypted control is
		// opened, and the close two steps below ends whichever control is still open.
		if(preEncrypt)
		{
			header.append("</id>");
			header.append("</com.brivolor.data.ValueControl>");
			header.append("<com.brivolor.data.ValueControl>");	
			header.append("<name>Preencrypted</name>");
			header.append("<control>hidden</control>");
			header.append("<value>true</value>");
		}
		else
			header.append("</id>");
		header.append("</com.brivolor.data.ValueControl>");
		header.append("<com.brivolor.data.ValueControl>");	
		header.append("<name>Bytes</name>");
		header.append("<control>hidden</control>");
		header.append("<value>");
		
		//Here, the bytes are added between the header and footer.
		
		footer.append("</value>");
		// The footer closes the Bytes value and control and adds the original filename, escaped
		// the same way as the name.
		footer.append("</com.brivolor.data.ValueControl>");
		footer.append("<com.brivolor.data.ValueControl>");	
		footer.append("<name>Original Filename</name>");
		footer.append("<control>hidden</control>");
		footer.append("<value>");
		footer.append(com.brivolor.io.xml.XMLUtility.encodeString(fileName));
		footer.append("</value>");
			footer.append("</com.brivolor.data.ValueControl>");
		footer.append("</java.io.Serializable-array>");
		
		parms[2] = new com.brivolor.data.StringValue("method","saveObjectAsDisplayXML");
		
		// Header and footer are escaped as text for the SOAP item, while the Base64 is appended
		// without escaping because its alphabet contains no XML markup characters.
		StringBuilder lit = new StringBuilder();
		lit.append("<parameters SOAP-ENC:arrayType=\":string[]\" xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">");	
		lit.append("<item xsi:type=\"xsd:string\">");
		lit.append(XMLUtility.encodeString( header.toString() ));
		lit.append(encoded);
		lit.append(XMLUtility.encodeString( footer.toString() ));
		lit.append("</item>");
		lit.append("</parameters>");
		String literal = lit.toString();
		
		parms[3] = new com.brivolor.data.StringValue((String)null,literal);
		
		// The default call form closes the socket after the request.
		String fileId = this.callWebService("callRemote",parms);
		
		if(fileId != null && fileId.length() > 0)
		{
			// Only a reply of exactly 36 characters is taken as the file id; any other non-empty
			// reply is treated as error text and thrown as the message.
			if(fileId.length() != 36)
				throw new DataResourceException(fileId);
			return fileId;
		}
		else
			throw new DataResourceException("The file id was not returned from the Storage Web Service.");
	}
	
	//***************************************************************************
	// Description:
	//    Saves the file in imaging by streaming it to the server in chunks.
	//
	// Parameters:
	//    folderId - The id of the capture queue the file belongs to.
	//    mimeTypeId - The mimetype of the file.
	//    fileName - The name of the file.
	//    fullPath - The path to the file.
	//    preEncrypt - set true to preencrypt file before calling streaming web service APIs
	//    encryptionPassword - the password used for preencryption (not used if preEncrypt is false)
	//
	// Return Value:
	//    (String) - The id of the file that was saved.
	//
	// Throws:
	//    DataResourceException - if the file could not be saved.
	//
	//***************************************************************************
	public String streamSaveNewFile(String folderId,
						   			  	 String mimeTypeId,
						    		 	 String fileName,
						    		 	 String fullPath,
						    		 	 boolean preEncrypt,
						    		 	 String encryptionPassword)
	throws DataResourceException
	{
		// Uploads in three phases: a metadata request returns a 36-character token, the bytes
		// follow in 10 MiB Base64 chunks tagged with that token, and a commit returns the file id;
		// a failure while sending chunks triggers an abort.
		com.brivolor.data.StringValue[] parms= new com.brivolor.data.StringValue[4];
		parms[0] = new com.brivolor.data.StringValue("loginId",this.getLoginId());
		
		String pwd = this.getDecryptedPassword();
		pwd = EncryptionUtility.encryptStringXORAsString(pwd);
		parms[1] = new com.brivolor.data.StringValue("password",pwd);
		
		FileInputStream is = null;
		FileOutputStream os = null;
		
		String temp = null;
		String fileXml = null;
		
		try
		{
			// With preEncrypt the file is encrypted to a temporary file instead of memory, and
			// that file becomes the upload source; the finally block deletes it.
			if(preEncrypt)
			{		
				//Encrypt streaming to temporary file.
				try
				{
					is = new FileInputStream(fullPath);
				}
				catch (FileNotFoundException fn)
				{
					throw new DataResourceException(fn.getMessage(),fn);
				}
				
				try
				{
					temp = FileUtility.getTempFileName();
					os = new FileOutputStream(temp);
					EncryptionUtility.encryptDataToStreamWithESFormat(is, os, encryptionPassword, false, null);
					// The output is closed and cleared before reading back so the encrypted file
					// is complete and the finally block does not close it again.
					os.close();
					os = null;
				}
				finally
				{
				  	try
				  	{
				  		// is is cleared after closing so the finally block skips it if reopening
				  		// the temporary file fails.
				  		is.close();
				  		is = null;
				  	}
				  	catch(IOException ioe)
				  	{
				  		throw new DataResourceException(ioe.getMessage(),ioe);
				  	}
				}
				try
				{
					is = new FileInputStream(temp);
				}
				catch (FileNotFoundException fn)
				{
					throw new DataResourceException(fn.getMessage(),fn);
				}
			}
			else
			{
				try
				{
					is = new FileInputStream(fullPath);
				}
				catch (FileNotFoundException fn)
				{
					throw new DataResourceException(fn.getMessage(),fn);
				}
			}
			
			// Same metadata as saveNewFile except the Bytes control has no value element, since
			// the bytes are not part of this request.
			StringBuilder header = new StringBuilder();
			StringBuilder footer = new StringBuilder();
			header.append("<java.io.Serializable-array>");
			header.append("<com.brivolor.data.ValueControl>");
				header.append("<name>Object Type</name>");
				header.append("<control>hidden</control>");
				header.append("<value>File</value>");
				header.append("</com.brivolor.data.ValueControl>");
			header.append("<com.brivolor.data.ValueControl>");	
				header.append("<name>Parent</name>");
				header.append("<id>");
				header.append(folderId);
				header.append("</id>");
				header.append("</com.brivolor.data.ValueControl>");
				header.append("<com.brivolor.data.ValueControl>");	
				header.append("<name>Id</name>");
				header.append("<control>hidden</control>");
				header.append("</com.brivolor.data.ValueControl>");
			header.append("<com.brivolor.data.ValueControl>");	
				header.append("<name>Name</name>");
				header.append("<control>hidden</control>");
				header.append("<value>");
				header.append(com.brivolor.io.xml.XMLUtility.encodeString(fileName));
				header.append("</value>");
				header.append("</com.brivolor.data.ValueControl>");
			header.append("<com.brivolor.data.ValueControl>");	
				header.append("<name>Mime Type</name>");
				header.append("<id>");
				header.append(mimeTypeId);
			if(preEncrypt)
			{
				header.append("</id>");
				header.append("</com.brivolor.data.ValueControl>");
				header.append("<com.brivolor.data.ValueControl>");	
				header.append("<name>Preencrypted</name>");
				header.append("<control>hidden</control>");
				header.append("<value>true</value>");
			}
			else
				header.append("</id>");
			header.append("</com.brivolor.data.ValueControl>");
			header.append("<com.brivolor.data.ValueControl>");	
			header.append("<name>Bytes</name>");
			header.append("<control>hidden</control>");
			
			//The bytes are sent separately after the token is returned.
			
			footer.append("</com.brivolor.data.ValueControl>");
			footer.append("<com.brivolor.data.ValueControl>");	
			footer.append("<name>Original Filename</name>");
			footer.append("<control>hidden</control>");
			footer.append("<value>");
			footer.append(com.brivolor.io.xml.XMLUtility.encodeString(fileName));
			footer.append("</value>");
			footer.append("</com.brivolor.data.ValueControl>");
			footer.append("</java.io.Serializable-array>");
			
			// This method name returns a token for the chunk calls instead of a saved object id.
			parms[2] = new com.brivolor.data.StringValue("method","saveStreamedFileAsDisplayXML");
			
			StringBuilder lit = new StringBuilder();
			lit.append("<parameters SOAP-ENC:arrayType=\":string[]\" xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">");	
			lit.append("<item xsi:type=\"xsd:string\">");
			lit.append(XMLUtility.encodeString( header.toString() ));
			lit.append(XMLUtility.encodeString( footer.toString() ));
			lit.append("</item>");
			lit.append("</parameters>");
			String literal = lit.toString();
			
			parms[3] = new com.brivolor.data.StringValue((String)null,literal);
			
			// The token request goes through callWebService directly, so no password check or
			// first-call ping happens for it.
			String token = this.callWebService("callRemote",parms);
			
			if(token != null && token.length() > 0)
			{
				// A non-empty reply that is not exactly 36 characters is treated as server error
				// text.
				if(token.length() != 36)
					throw new DataResourceException("An error occured on the server during the save: " + token);
			}
			else
				throw new DataResourceException("The token was not returned from the Storage Web Service.");
			
			//After we get the token, we stream the bytes in as base64 chunks.
			String fileId = null;
			try
			{
				// One 10,485,760-byte buffer is reused for every chunk.
				int bufferSize = (10  * 1024 * 1024);	//Really 10 meg.
				byte[] buffer = new byte[ bufferSize ];
				int bytesRead = 0;
				while((bytesRead = is.read(buffer,0,bufferSize)) > 0)
				{
					byte[] chunk = buffer;
					// A short read is copied to its exact length so stale bytes from the previous
					// chunk are not sent; a 25 MiB file read in full reads is sent as 10, 10 and 5
					// MiB.
					if(bytesRead < bufferSize)
						chunk = (byte[])ArrayUtility.copyArray(buffer, 0, bytesRead);
					String encoded = Base64Utility.encode( chunk );
					
					String[] chunkParms = new String[2];
					chunkParms[0] = token;
					chunkParms[1] = encoded;
					// Each chunk goes through callMethod with default flags, so each one checks
					// the password and closes the connection afterwards.
					String response = this.callMethod("saveStreamedFileBytesBase64Encoded",chunkParms);
					
					if(response != null && response.length() > 0)
					{
						// Each chunk reply must again be exactly 36 characters; anything else
						// aborts the upload.
						if(response.length() != 36)
							throw new DataResourceException("An error occured on the server during the save: " + response);
					}
					else
						throw new DataResourceException("The token was not returned from the Storage Web Service.");
				}
		
			}
			catch(Throwable err)
			{
				// On any failure while sending chunks the server is told to abort the token before
				// the error is rethrown; an exception from the abort call itself replaces the
				// original one.
				String[] errParms = new String[1];
				errParms[0] = token;
				this.callMethod("abortStreamedFileSave", errParms);
				
				// The original error is rethrown with its type kept when it is ThreadDeath or
				// DataResourceException, and wrapped otherwise.
				if(err instanceof ThreadDeath)
				  throw (ThreadDeath)err;
				else if(err instanceof DataResourceException)
					throw (DataResourceException)err;
				else
					throw new DataResourceException(err.getMessage(), err);
			}
			
			String[] commitParms = new String[1];
			commitParms[0] = token;
			// The commit reply is the saved file id and is checked like the token.
			fileId = this.callMethod("commitStreamedFileSave",commitParms);

			if(fileId != null && fileId.length() > 0)
			{
				if(fileId.length() != 36)
					throw new DataResourceException("An error occured on the server during the save: " + fileId);
			}
			else
				throw new DataResourceException("The token was not returned from the Storage Web Service.");

			return fileId;
		}
		catch (FileNotFoundException fnf)
		{
			// FileNotFoundException is a subclass of IOException, so both catches produce the same
			// wrapped exception.
			throw new DataResourceException(fnf.getMessage(),fnf);
		}
		catch (IOException fnf)
		{
			throw new DataResourceException(fnf.getMessage(),fnf);
		}
	   finally
	   {
	   	  // Cleanup runs on every path: streams are closed with errors ignored, and the temporary
	   	  // encrypted file, if one was created, is deleted.
	   	  if(is != null)
	   	  {
	   		  try
	   		  {
	   			  is.close();
	   		  }
	   		  catch(Exception e1) {}
	   		  is = null;
	   	  }
	   	  if(os != null)
	   	  {
	   		  try
	   		  {
	   			  os.close();
	   		  }
	   		  catch(Exception e1) {}
	   		  os = null;
	   	  }
	   	  if(temp != null)
	   	  {
	   		  try
	   		  {
	   			  FileUtility.delete(temp);
	   		  }
	   		  catch(Exception e1) {}
	   		  temp = null;
	   	  }
	   }
	}

	public String saveNewFile(String folderId,
	  			 	   String mimeTypeId,
	    		 	  String fileName,
	    		 	  String fullPath)
	throws DataResourceException
	{
		// Uploads in one request without pre-encryption.
		return this.saveNewFile(folderId, mimeTypeId, fileName, fullPath, false, null);
	}
		
	//***************************************************************************
	// Description:
	//    Saves an updated version of the file in imaging.
	//
	// Parameters:
	//    fileId - The id of the file being updated.
	//    fileName - The name of the file.
	//    fullPath - The path to the file.
	//
	// Return Value:
	//    (String) - The response of the remote engine.
	//
	// Throws:
	//    DataResourceException - if the file could not be read or saved.
	//
	//***************************************************************************
	public String saveFile(String fileId,
						    		 String fileName,
						    		 String fullPath)
	throws DataResourceException
	{
		// Replaces an existing file's content in one request, sending the whole file as a single
		// Base64 parameter through callMethod.
		byte[] bytes = null;
		try
		{
			bytes = FileUtility.read(fullPath);
		}
		catch(IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
		
		String encoded = null;
		encoded = Base64Utility.encode( bytes );

		String[] parms = new String[2];
		parms[0] = fileId;
		parms[1] = encoded;

		// The reply is returned as is, without the 36-character check used elsewhere.
		return this.callMethod("saveFileBytesBase64Encoded",parms);
	}
	
	//***************************************************************************
	// Description:
	//    Stream saves an updated version of the file in imaging.
	//
	// Parameters:
	//    fileId - The id of the file being updated.
	//    fileName - The name of the file.
	//    fullPath - The path to the file.
	//
	// Return Value:
	//    (String) - The id of the file that was saved.
	//
	// Throws:
	//    DataResourceException - if the file could not be saved.
	//
	//***************************************************************************
	public String streamSaveFile(String fileId,
						    		 	  String fileName,
						    		 	  String fullPath)
	throws DataResourceException
	{
		// Same three-phase token upload as streamSaveNewFile, but the metadata names an existing
		// file by its id instead of a parent folder, and there is no mime type or pre-encryption.
		com.brivolor.data.StringValue[] parms= new com.brivolor.data.StringValue[4];
		parms[0] = new com.brivolor.data.StringValue("loginId",this.getLoginId());
		
		String pwd = this.getDecryptedPassword();
		pwd = EncryptionUtility.encryptStringXORAsString(pwd);
		parms[1] = new com.brivolor.data.StringValue("password",pwd);
		
		FileInputStream is = null;
		FileOutputStream os = null;
		
		String temp = null;
		
		try
		{
			try
			{
				is = new FileInputStream(fullPath);
			}
			catch (FileNotFoundException fn)
			{
				throw new DataResourceException(fn.getMessage(),fn);
			}
			
			StringBuilder header = new StringBuilder();
			StringBuilder footer = new StringBuilder();
			header.append("<java.io.Serializable-array>");
			header.append("<com.brivolor.data.ValueControl>");
				header.append("<name>Object Type</name>");
				header.append("<control>hidden</control>");
				header.append("<value>File</value>");
				header.append("</com.brivolor.data.ValueControl>");
			header.append("<com.brivolor.data.ValueControl>");	
				// The Id control carries the given file id as its value, which is what points the
				// save at the existing file.
				header.append("<name>Id</name>");
				header.append("<value>");
				header.append(fileId);
				header.append("</value>");
				header.append("<control>hidden</control>");
				header.append("</com.brivolor.data.ValueControl>");
			header.append("<com.brivolor.data.ValueControl>");	
			header.append("<name>Name</name>");
			header.append("<control>hidden</control>");
			header.append("<value>");
			header.append(com.brivolor.io.xml.XMLUtility.encodeString(fileName));
			header.append("</value>");
			header.append("</com.brivolor.data.ValueControl>");
		header.append("<com.brivolor.data.ValueControl>");	
			header.append("<name>Bytes</name>");
			header.append("<control>hidden</control>");
			
			//The bytes are sent separately after the token is returned.
			
			footer.append("</com.brivolor.data.ValueControl>");
			footer.append("<com.brivolor.data.ValueControl>");	
			footer.append("<name>Original Filename</name>");
			footer.append("<control>hidden</control>");
			footer.append("<value>");
			footer.append(com.brivolor.io.xml.XMLUtility.encodeString(fileName));
			footer.append("</value>");
		footer.append("</com.brivolor.data.ValueControl>");
		footer.append("</java.io.Serializable-array>");
		
		parms[2] = new com.brivolor.data.StringValue("method","saveStreamedFileAsDisplayXML");
			
		StringBuilder lit = new StringBuilder();
		lit.append("<parameters SOAP-ENC:arrayType=\":string[]\" xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">");	
		lit.append("<item xsi:type=\"xsd:string\">");
		lit.append(XMLUtility.encodeString( header.toString() ));
		lit.append(XMLUtility.encodeString( footer.toString() ));
		lit.append("</item>");
		lit.append("</parameters>");
		String literal = lit.toString();
			
		parms[3] = new com.brivolor.data.StringValue((String)null,literal);
			
		// The token request is sent directly through callWebService and checked for the
		// 36-character length.
		String token = this.callWebService("callRemote",parms);
		
		if(token != null && token.length() > 0)
		{
			if(token.length() != 36)
				throw new DataResourceException("An error occured on the server during the save: " + token);
		}
		else
			throw new DataResourceException("The token was not returned from the Storage Web Service.");
		
		//After we get the token, we stream the bytes in as base64 chunks.
		String savedFileId = null;
		try
		{
			int bufferSize = (10  * 1024 * 1024);	//Really 10 meg.
			byte[] buffer = new byte[ bufferSize ];
			int bytesRead = 0;
			// Chunks are read and sent exactly as in streamSaveNewFile, each through callMethod.
			while((bytesRead = is.read(buffer,0,bufferSize)) > 0)
			{
				byte[] chunk = buffer;
				if(bytesRead < bufferSize)
					chunk = (byte[])ArrayUtility.copyArray(buffer, 0, bytesRead);
				String encoded = Base64Utility.encode( chunk );
				
				String[] chunkParms = new String[2];
				chunkParms[0] = token;
				chunkParms[1] = encoded;
				String response = this.callMethod("saveStreamedFileBytesBase64Encoded",chunkParms);
				
				if(response != null && response.length() > 0)
				{
					if(response.length() != 36)
						throw new DataResourceException("An error occured on the server during the save: " + response);
				}
				else
					throw new DataResourceException("The token was not returned from the Storage Web Service.");
			}
	
		}
		catch(Throwable err)
		{
			// Any failure while sending chunks aborts the token on the server before the error is
			// rethrown.
			String[] errParms = new String[1];
			errParms[0] = token;
			this.callMethod("abortStreamedFileSave", errParms);
			
			if(err instanceof ThreadDeath)
			  throw (ThreadDeath)err;
			else if(err instanceof DataResourceException)
				throw (DataResourceException)err;
			else
				throw new DataResourceException(err.getMessage(), err);
		}
		
		String[] commitParms = new String[1];
		commitParms[0] = token;
		// The commit reply is the saved file id and must be 36 characters long.
		savedFileId = this.callMethod("commitStreamedFileSave",commitParms);

		if(savedFileId != null && savedFileId.length() > 0)
		{
			if(savedFileId.length() != 36)
				throw new DataResourceException("An error occured on the server during the save: " + savedFileId);
		}
		else
			throw new DataResourceException("The token was not returned from the Storage Web Service.");

	   return savedFileId;
	}
	   finally
	   {
	   	  // Only the input stream is ever opened in this method; the cleanup of os and temp
	   	  // follows the same pattern as streamSaveNewFile.
	   	  if(is != null)
	   	  {
	   		  try
	   		  {
	   			  is.close();
	   		  }
	   		  catch(Exception e1) {}
	   		  is = null;
	   	  }
	   	  if(os != null)
	   	  {
	   		  try
	   		  {
	   			  os.close();
	   		  }
	   		  catch(Exception e1) {}
	   		  os = null;
	   	  }
	   	  if(temp != null)
	   	  {
	   		  try
	   		  {
	   			  FileUtility.delete(temp);
	   		  }
	   		  catch(Exception e1) {}
	   		  temp = null;
	   	  }
	   }
	}
	
	//***************************************************************************
	// Description:
	//    Saves a new folder in the remote Engine.
	//
	// Parameters:
	//    folderName - The name of the folder to save.
	//    parentId - The id of the parent folder(can be the id of the capture queue).
	//    folderTypeId - The id of the folder type the folder belongs to.
	//
	// Return Value:
	//    (String) - The id of the folder that was saved.
	//
	// Throws:
	//    DataResourceException - if the folder could not be saved.
	//
	//***************************************************************************
	public String saveNewFolder(String folderName,
						    				  String parentId,
						    				  String folderTypeId)
	throws DataResourceException
	{
		// Like saveNewFile, this calls callWebService directly and so skips the password
		// conversion and the GUI check.
		com.brivolor.data.StringValue[] parms= new com.brivolor.data.StringValue[4];
		parms[0] = new com.brivolor.data.StringValue("loginId",this.getLoginId());
		
		String pwd = this.getDecryptedPassword();
		pwd = EncryptionUtility.encryptStringXORAsString(pwd);
		parms[1] = new com.brivolor.data.StringValue("password",pwd);
		
		String xml = null;
		
		// Values are escaped once to be valid inside the inner XML, and the whole inner XML is
		// escaped again below to sit in the SOAP item as text.
		folderName = XMLUtility.encodeString( folderName );
		parentId = XMLUtility.encodeString( parentId );
		folderTypeId = XMLUtility.encodeString( folderTypeId );
		
		xml = "<java.io.Serializable-array>" +
				"<com.brivolor.data.ValueControl>" + 
				  "<name>Object Type</name>" + 
				  "<control>hidden</control>" + 
				  "<value>Folder</value>" + 
			      "<required>false</required>" + 
			   "</com.brivolor.data.ValueControl>" + 
			   "<com.brivolor.data.ValueControl>" +
			      "<name>Name</name>" + 
			      "<control>hidden</control>" + 
			      "<value>" + folderName + "</value>" + 
			      "<required>false</required>" + 
			   "</com.brivolor.data.ValueControl>" +
			   "<com.brivolor.data.ValueControl>" +
			      "<name>Parent</name>" + 
			      "<id>" + parentId + "</id>" + 
			      "<required>false</required>" + 
			   "</com.brivolor.data.ValueControl>" +
			   "<com.brivolor.data.ValueControl>" +
			      "<name>Id</name>" + 
			      "<control>hidden</control>" + 
			      "<required>false</required>" + 
			   "</com.brivolor.data.ValueControl>" +
			   "<com.brivolor.data.ValueControl>" +
			      "<name>Folder Type</name>" + 
			      "<id>" + folderTypeId + "</id>" + 
			      "<required>false</required>" + 
			   "</com.brivolor.data.ValueControl>" +
			   "</java.io.Serializable-array>";
		
		xml = XMLUtility.encodeString(xml);
		
		parms[2] = new com.brivolor.data.StringValue("method","saveObjectAsDisplayXML");
		
		String literal = "<parameters SOAP-ENC:arrayType=\":string[]\" xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"><item xsi:type=\"xsd:string\">" + 
						 xml + 
						 "</item></parameters>";
		
		parms[3] = new com.brivolor.data.StringValue((String)null,literal);
		
		String folderId = this.callWebService("callRemote",parms);
		// A null reply is reported as a missing id; an empty reply fails the length check below
		// and is thrown with an empty message.
		if(folderId == null)
			throw new DataResourceException("The folder id was not returned from the Storage Web Service.");
		if(folderId.length() != 36)
			throw new DataResourceException(folderId);
		
		return folderId;
	}

	public String[] importFiles(String[] fileNames)
	throws DataResourceException
	{
		// Imports without pre-encryption.
		return this.importFiles(fileNames,false, null);
	}
	
	//***************************************************************************
	// method importFiles
	//
	// Description:
	//   Imports files in the filesystem into the image object archive.
	//
	// Parameters:
	//    fileNames -> The list of fully qualified names of the files to import.
	//
	// Return Value:
	//   (String[]) - The names of the files that can be parsed from the supplied
	//                fully qualified file names.
	//
	// Throws:
	//   DataResourceException if an exception occurs.
	//
	//***************************************************************************
	public String[] importFiles(String[] fileNames, 
								boolean preEncrypt,
								String encryptionPassword)
		throws DataResourceException
	{
		// The password is converted before the lock is taken; the rest of the import holds the
		// engine lock throughout.
		checkForPasswordUpdate();
		synchronized(this)
		{
			// An empty or null list is rejected before any remote call.
			if(fileNames == null || fileNames.length <= 0)
				throw new DataResourceException("At least one filename must be supplied to import.");
			
			String host = this.getHost();
			if(host == null || host.length() <= 0)
				throw new DataResourceException("A valid host must be set to import the supplied files.");
			
			try
			{
				// A GUI veto gives null instead of a list of names.
				checkForGUIDisplay();
			}
			catch(VetoException ve)
			{
				return null;
			}
			String outputFile = null;
			// The result has one entry per input, in input order, holding the expanded file name
			// and not the remote id.
			String[] outputFiles = new String[fileNames.length];
			
			String folderId = null;
			for(int i=0;i<fileNames.length;i++)
			{
				outputFile = FileUtility.getFileName(fileNames[i]);
				outputFile = com.brivolor.data.StringValue.expandString(outputFile);
				outputFiles[i] = outputFile;
				
				try
				{
					// Null entries still get a result slot but cause no remote call.
					if(fileNames[i] != null)
					{
						// A single folder is created lazily for the first non-null file and reused
						// for every later file in the same call.
						if(folderId == null)
						{
							com.brivolor.data.StringValue[] parms= new com.brivolor.data.StringValue[4];
							parms[0] = new com.brivolor.data.StringValue("loginId",this.getLoginId());
							
							String pwd = this.getDecryptedPassword();
							pwd = EncryptionUtility.encryptStringXORAsString(pwd);
							parms[1] = new com.brivolor.data.StringValue("password",pwd);
							
							String xml = null;
							
							// The folder is named with the current time in the pattern yyyy-MM-dd
							// HH:mm:ss, placed under the capture queue and given the configured
							// folder type.
							java.util.Date dt = new java.util.Date(System.currentTimeMillis());
							java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String folderName = df.format(dt);
							String captureQueueId = this.getCaptureQueue();
							String folderTypeId = this.getFolderType();
							
							folderName = XMLUtility.encodeString( folderName );
							captureQueueId = XMLUtility.encodeString( captureQueueId );
							folderTypeId = XMLUtility.encodeString( folderTypeId );
							
							xml = "<java.io.Serializable-array>" +
								"<com.brivolor.data.ValueControl>" + 
								  "<name>Object Type</name>" + 
								  "<control>hidden</control>" + 
								  "<value>Folder</value>" + 
							      "<required>false</required>" + 
							   "</com.brivolor.data.ValueControl>" + 
							   "<com.brivolor.data.ValueControl>" +
							      "<name>Name</name>" + 
							      "<control>hidden</control>" + 
							      "<value>" + folderName + "</value>" + 
							      "<required>false</required>" + 
							   "</com.brivolor.data.ValueControl>" +
							   "<com.brivolor.data.ValueControl>" +
							      "<name>Parent</name>" + 
							      "<id>" + captureQueueId + "</id>" + 
							      "<required>false</required>" + 
							   "</com.brivolor.data.ValueControl>" +
							   "<com.brivolor.data.ValueControl>" +
							      "<name>Id</name>" + 
							      "<control>hidden</control>" + 
							      "<required>false</required>" + 
							   "</com.brivolor.data.ValueControl>" +
							   "<com.brivolor.data.ValueControl>" +
							      "<name>Folder Type</name>" + 
							      "<id>" + folderTypeId + "</id>" + 
							      "<required>false</required>" + 
							   "</com.brivolor.data.ValueControl>" +
							   "</java.io.Serializable-array>";
							xml = XMLUtility.encodeString(xml);
							
							parms[2] = new com.brivolor.data.StringValue("method","saveObjectAsDisplayXML");
							
							String literal = "<parameters SOAP-ENC:arrayType=\":string[]\" xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"><item xsi:type=\"xsd:string\">" + 
											 xml + 
											 "</item></parameters>";
							
							parms[3] = new com.brivolor.data.StringValue((String)null,literal);
							
							// The folder reply must be exactly 36 characters long to be used as
							// the parent of the files.
							folderId = this.callWebService("callRemote",parms);
							if(folderId == null)
								throw new DataResourceException("The folder id was not returned from the Storage Web Service.");
							if(folderId.length() != 36)
								throw new DataResourceException(folderId);
						}
						File f = new File(fileNames[i]);
						// StringBuilder.append writes the text "null" for a null String, so the
						// Mime Type id in each upload header is that text.
						String mimeTypeId = null;
						// Each file goes through the single-request upload and the returned id is
						// discarded.
						saveNewFile(folderId, mimeTypeId, f.getName(), fileNames[i], preEncrypt, encryptionPassword);
					}
				}
				catch(ThreadDeath t)
				{
					throw t;
				}
				catch(Throwable t)
				{
					// The first failure ends the loop; files already uploaded stay on the server.
					throw new DataResourceException(t.getMessage(),t);
				}
			}
			
			return outputFiles;
		}
	}
	
	/**
	 * Maps each calling Thread to the SOAPRequestBuilder it reuses when closeSocketAfter is false;
	 * entries are replaced or set to null but never removed, and the map is created by
	 * initializeCallback.
	 */
	java.util.HashMap requestMap;
	
	/**
	 * Returns the calling thread's builder, or null when none is stored or the last one was
	 * dropped.
	 */
	private SOAPRequestBuilder getLastSOAPRequestBuilder()
	throws DataResourceException
	{
		Thread td = Thread.currentThread();
		synchronized(requestMap)
		{
			return (SOAPRequestBuilder)requestMap.get(td);
		}
	}
	
	/**
	 * Stores the builder for the calling thread; passing null makes the next call build a fresh
	 * one.
	 */
	private void setLastSOAPRequestBuilder(SOAPRequestBuilder builder)
	throws DataResourceException
	{
		Thread td = Thread.currentThread();
		synchronized(requestMap)
		{
			requestMap.put(td, builder);
		}
	}
	
	public String callWebService(String methodName,
										  StringValue[] parameters)
	throws DataResourceException
	{
		// Defaults to closing the socket after the request.
		return callWebService(methodName,parameters,true);
	}
	
	public String callWebService(String methodName,
										  StringValue[] parameters,
										  boolean closeSocketAfter)
	throws DataResourceException
	{
		try
		{
			//Send request.
			int errorCount = 0;
			// At most two attempts are made, and only a dropped connection leads to the second
			// one.
			while(errorCount < 2) //Retry once when the connection was dropped.
			{
				SOAPRequestBuilder builder = null;
				if(!closeSocketAfter)
					builder = getLastSOAPRequestBuilder();
				
				// A builder is reused only when the socket stays open; a reused builder has its
				// previous parameters cleared before new ones are added.
				if(builder == null)
				{
					builder = new SOAPRequestBuilder();
					if(!closeSocketAfter)
						setLastSOAPRequestBuilder(builder);
				}
				else
					builder.ClearParameters();
	
				// The host is parsed again on every attempt, so a property change takes effect on
				// the next request.
				String host = this.getHost();
				int port = 80;
				if(host != null)
				{
					// idx > 0 means a colon at position 0 does not count as a port separator;
					// "server:8080/" gives host "server" and port 8080 after slashes are removed,
					// and a host without a colon uses port 80.
					int idx = host.indexOf(":");
					if(idx > 0)
					{
						String portString = host.substring(idx + 1);
						try
						{
							portString = portString.replaceAll("/", "");
							port = Integer.valueOf(portString);
						}
						catch(ThreadDeath t)
						{
							throw t;
						}
						catch(Throwable t)
						{
							// A port that is not a number fails the call with the offending text
							// in the message.
							throw new DataResourceException("Error trying to convert the port '" + portString + "' to an integer.");
						}
						host = host.substring(0,idx);
					}
				}
				
				builder.Port = port;
				builder.Server = host;
				builder.MethodName = methodName;
				// The namespace and SOAP action are fixed for every request.
				builder.XmlNamespace = "http://storage.webservice.example";
				
				builder.WebServicePath = this.getWebServicePath();
				
				builder.SoapAction = "es_soap";
	
				if(parameters != null)
					for(int i=0; i< parameters.length; i++)
					{
						// Null entries in the parameter array are skipped rather than sent.
						if(parameters[i] != null)
							builder.AddParameter(parameters[i].getName(),parameters[i].getValue());
					}
						
				try
				{
					return builder.sendRequest(closeSocketAfter);
				}
				catch(DataResourceException dre)
				{
					//If the connection was dropped, then delete the builder, 
					//recreate it and attempt to call the method a second time.
					if(dre.getMessage() != null && 
						(dre.getMessage().toLowerCase().indexOf("No bytes available from connection".toLowerCase()) == 0
						||
						dre.getMessage().toLowerCase().indexOf("socket is closed".toLowerCase()) == 0))
					{
						// A message starting with either dropped-connection phrase, in any case,
						// clears this thread's builder so the next attempt opens a new connection;
						// any other DataResourceException is rethrown at once.
						setLastSOAPRequestBuilder(null);
						errorCount++;
					}
					else
						throw dre;
				}
			}
			// After two dropped connections the method gives null instead of an exception.
			return null;
		}
		catch(ThreadDeath t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			// A DataResourceException rethrown from the inner catch also arrives here and is
			// wrapped in a new one with the same message and the original as cause.
			throw new DataResourceException(t.getMessage(),t);
		}
	}

	public boolean isLicensed() throws InitializeException
	{
		// Always reports licensed, with no check.
		return true;
	}
	
	/**
	 * Starts true and is cleared by the first callMethod that passes the host and GUI checks,
	 * which then sends one ping before its own request.
	 */
	private boolean firstCall = true;
}
