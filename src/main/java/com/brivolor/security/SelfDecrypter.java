/*
 * Wraps an encrypted byte array in a serializable holder and decrypts it on request: decryptSelf
 * passes the bytes to EncryptionUtility.decryptWeak, and decryptSelfAsObject hands the whole
 * holder to EncryptionUtility.decryptAsObject.
 */
package com.brivolor.security;

import com.brivolor.exception.DataResourceException;

import java.io.Serializable;

public final class SelfDecrypter implements Serializable
{
	
	  static final long serialVersionUID = 9919520242324536L;	
	
	  private byte [] encryptedData = null;
	  
	  public SelfDecrypter(byte [] encryptedData)
	  {
		setEncryptedData(encryptedData);
	  }
	  
	  public final byte [] getEncryptedData()
	  {
		return encryptedData;
	  }

	  public final void  setEncryptedData(byte [] _encryptedData)
	  {
		encryptedData = _encryptedData;
	  }
	  
      public final byte [] decryptSelf() throws DataResourceException
      {
		// Null data returns null without calling EncryptionUtility, and the same holds in
		// decryptSelfAsObject.
		if( encryptedData != null )
		  return EncryptionUtility.decryptWeak(encryptedData);
		return null;
      }
      
      public final Serializable decryptSelfAsObject() throws DataResourceException
      {
     	if( encryptedData != null )
     		return EncryptionUtility.decryptAsObject(this);
      	return null;     	
      }
}
