/*
 * Extends the distributed engine settings with preferences for encryption, decryption, updates and
 * registration, each held in a field with a plain getter and setter. Defaults come from the field
 * initializers and apply with either constructor. No setter validates or reacts to its value, so
 * any checks are left to the code that reads these settings.
 */
package com.brivolor.security;

import com.brivolor.distributed.DistributedEngineInitializer;

public class EncryptionEngineInitializer extends DistributedEngineInitializer
{
    /**
     * Fixed, so serialization does not compute a class-derived id for these settings.
     */
    private static final long serialVersionUID = 905549851649088162L;
    /**
     * Defaults to 1; the setter accepts any int, including zero or negative values.
     */
    private int     shredPasses                = 1;
    /**
     * Defaults: delete after encryption off, overwrite on, recursive off.
     */
    private boolean deleteAfterEncryptionDefault = false;
    private boolean overwriteEncryptionDefault   = true;
    private boolean recursiveDefault      = false;
    private boolean showSystemTrayIcon    = true;
    // Decryption Preferences
    private boolean openFileAfterDecryption        = false;
    /**
     * Both completion-dialog flags default to true, while opening the file after decryption
     * defaults to false.
     */
    private boolean showDecryptionCompleteDialog   = true;
    private boolean showEncryptionCompleteDialog   = true;
    /**
     * Zero by default; the unit and meaning of other values are left to the code that reads this
     * setting.
     */
    private long    sessionExpiration = 0;
    // Update Preferences
    private boolean checkForUpdates     = true;
    /**
     * Both remote addresses have fixed defaults, and their setters replace them without any format
     * check.
     */
    private String  remoteVersionFileURL = "https://updates.example/EncryptionEngine.version";
    private String  remoteInstallerFileURL = "https://updates.example/downloads/demos/es_encrypt/upgrade_es_encrypt.exe";
    /**
     * Defaults to 604800000, and lastUpdateCheck defaults to 0; nothing here compares the two, so
     * the reader of these settings decides when a check is due.
     */
    private long    updateCheckFrequency   = 604800000;
    private long    lastUpdateCheck        = 0;
    
    /**
     * Both registration values are Strings and stay null until set; registered is not a boolean
     * flag.
     */
    private String registrationId = null;
    private String registered = null;
    
    /**
     * Both constructors only defer to the superclass, and the second passes the engine name along.
     */
    public EncryptionEngineInitializer() 
    {
      super();
    }

    public EncryptionEngineInitializer(String engineName)
    {
      super(engineName);
    }
    
    public int getShredPasses()
    {
      return shredPasses;
    }
    public void setShredPasses(int value)
    {
      shredPasses = value;
    }
    
    public boolean getDeleteAfterEncryptionDefault()
    {
      return deleteAfterEncryptionDefault;
    }
    public void setDeleteAfterEncryptionDefault(boolean value)
    {
      deleteAfterEncryptionDefault = value;
    }

    public boolean getOverwriteEncryptionDefault()
    {
      return overwriteEncryptionDefault;
    }
    public void setOverwriteEncryptionDefault(boolean value)
    {
      overwriteEncryptionDefault = value;
    }

    public boolean getRecursiveDefault()
    {
      return recursiveDefault;
    }
    public void setRecursiveDefault(boolean value)
    {
      recursiveDefault = value;
    }
    

    
    public boolean getShowSystemTrayIcon()
    {
      return showSystemTrayIcon;
    }
    public void setShowSystemTrayIcon(boolean value)
    {
      showSystemTrayIcon = value;
    }
    
    public boolean getOpenFileAfterDecryption()
    {
      return openFileAfterDecryption;
    }
    public void setOpenFileAfterDecryption(boolean value)
    {
      openFileAfterDecryption = value;
    }    

    public boolean getShowDecryptionCompleteDialog()
    {
      return showDecryptionCompleteDialog;
    }
    public void setShowDecryptionCompleteDialog(boolean value)
    {
      showDecryptionCompleteDialog = value;
    }    
    
    public boolean getShowEncryptionCompleteDialog()
    {
      return showEncryptionCompleteDialog;
    }
    public void setShowEncryptionCompleteDialog(boolean value)
    {
      showEncryptionCompleteDialog = value;
    }    
    
    public long getSessionExpiration()
    {
      return sessionExpiration;
    }
    
    public void setSessionExpiration(long value)
    {
      sessionExpiration = value;
    }
    
    public boolean getCheckForUpdates()
    {
      return checkForUpdates;
    }
    public void setCheckForUpdates(boolean value)
    {
      checkForUpdates = value;
    }
    
    public String getRemoteVersionFileURL()
    {
      return remoteVersionFileURL;
    }
    public void setRemoteVersionFileURL(String value)
    {
      remoteVersionFileURL = value;
    }
    
    public String getRemoteInstallerFileURL()
    {
      return remoteInstallerFileURL;
    }
    public void setRemoteInstallerFileURL(String value)
    {
      remoteInstallerFileURL = value;
    }
    
    public long getUpdateCheckFrequency()
    {
      return updateCheckFrequency;
    }
    public void setUpdateCheckFrequency(long value)
    {
      updateCheckFrequency = value;
    }
    
    public long getLastUpdateCheck()
    {
      return lastUpdateCheck;
    }
    public void setLastUpdateCheck(long value)
    {
      lastUpdateCheck = value;
    }
    

    public void setRegistrationId(String value) 
    {
      registrationId = value;
    }

    public String getRegistrationId() 
    {
      return registrationId;
    }

    public void setRegistered(String value) 
    {
      registered = value;
    }

    public String getRegistered() 
    {
      return registered;
    }
}
