/*
 * Holds settings for a file-transfer protocol engine: remote host, port defaulting to 21,
 * directory, file name, login, password and three flags. Only the password has logic: setPassword
 * stores it encrypted and Base64-encoded, and getPassword returns it decrypted.
 * getDecryptedPassword decodes a value, and getEncryptedPassword builds the stored form that it
 * decodes.
 */
package com.brivolor.distributed;

import com.brivolor.email.Base64Utility;
import com.brivolor.exception.DataResourceException;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.security.SelfDecrypter;

public class FileTransferProtocolEngineInitializer
	extends ProtocolEngineInitializer
	{
	private short remotePort = FileTransferProtocol.DEFAULT_PORT;
	private String remoteHostName = null;
	private String remoteDirectory = null;
	private String remoteFileName = null;
	private String loginId = null;
	private String password = null;
	private boolean useRemoteFileName = true;
	private boolean detectExistingRemoteFileNames = false;
	private boolean useSFTP = false;
	public FileTransferProtocolEngineInitializer() { super(); }
	public FileTransferProtocolEngineInitializer(String engine)
		{ super(engine); }
	public short getRemotePort()
		{ return remotePort; }
	public void setRemotePort(short value)
		{ remotePort = value; }
	public String getRemoteHostName()
		{ return remoteHostName; }
	public void setRemoteHostName(String value)
		{ remoteHostName = value; }
	public String getRemoteDirectory()
		{ return remoteDirectory; }
	public void setRemoteDirectory(String value)
		{ remoteDirectory = value; }
	public String getRemoteFileName()
		{ return remoteFileName; }
	public void setRemoteFileName(String value)
		{ remoteFileName = value; }
	public String getLoginId()
		{ return loginId; }
	public void setLoginId(String value)
		{ loginId = value; }
	/**
	 * If decryption fails, the stored value is returned as is rather than throwing.
	 */
	public String getPassword()
		{ 
		String value = password;
		try {
			value = getDecryptedPassword(value); }
		catch(Throwable t) {}
		return value; }
	public void setPassword(String value)
		throws DataResourceException
		{ 
		// Plain text passes through decryption unchanged and is then encrypted; an already
		// encrypted value is decrypted and encrypted again; null is stored as null.
		String pw = getDecryptedPassword(value);
		if(pw != null)
		{
			value = getEncryptedPassword(pw);
		}
		password = value; }
	// Values that are not a Base64-encoded object are returned unchanged.
	public static String getDecryptedPassword(String value)
		throws DataResourceException
		{
		// Returns null for null, the input unchanged when it is not a Base64-encoded object, the
		// decrypted string from a SelfDecrypter, and throws for any other decoded object.
		try {
			String encpw = value;
			if(encpw == null) return null;
			Object o = null;
			try { o = Base64Utility.decodeAsObject(encpw); }
			catch(Throwable t) { return encpw; }
			if(o instanceof SelfDecrypter)
			{
				SelfDecrypter sd = (SelfDecrypter) o;
				Object od = sd.decryptSelfAsObject();
				if(od instanceof String)
				{
					return (String) od;
				}
			}
		}
		catch(Throwable t)
		{
			throw new DataResourceException(
				"Error trying to read SMTP password: " + t.getMessage(), t); 
		}
		throw new DataResourceException(
			"Error trying to read SMTP password." ); }
	/**
	 * Produces the Base64 form of the SelfDecrypter that getDecryptedPassword reverses.
	 */
	private final static String getEncryptedPassword(String pw)
		throws DataResourceException
		{
		SelfDecrypter sd = EncryptionUtility.encrypt(pw);
		try {
			return Base64Utility.encode(sd); }
		catch(Throwable t) { throw new DataResourceException(t.getMessage(), t); } }
	public boolean getUseRemoteFileName()
		{ return useRemoteFileName; }
	public void setUseRemoteFileName(boolean value)
		{ useRemoteFileName = value; }

	public boolean getDetectExistingRemoteFileNames()
		{ return detectExistingRemoteFileNames; }
	public void setDetectExistingRemoteFileNames(boolean value)
		{ detectExistingRemoteFileNames = value; }
	
	public boolean getUseSFTP() {
	  return useSFTP;
	}

	public void setUseSFTP(boolean value) {
	  useSFTP = value;
	}
  }
