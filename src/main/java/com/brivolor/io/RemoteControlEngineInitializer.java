/*
 * Holds configuration values for a remote-control engine on top of DistributedEngineInitializer,
 * exposed through plain getters and setters with no checks or side effects. Delay settings are
 * kept as numeric text with preset defaults. The three boolean flags start out true, and the other
 * strings and arrays stay null until set.
 */
package com.brivolor.io;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.EngineInitializer;

public class RemoteControlEngineInitializer extends DistributedEngineInitializer {

    /**
     * Default constructor.
     */
    public RemoteControlEngineInitializer() {
        super();
    }

    /**
     * Creates an initializer for the named engine.
     */
    public RemoteControlEngineInitializer(String engineName) {
        super(engineName);
    }

    String remoteStorageEngine = null;
    String imageFormat = null;
    String colorFormat = null;
    String jpegCompression = null;
    /**
     * Delays are stored as text and never parsed here, so a setter accepts any string, including
     * non-numeric text or null; code that uses a delay must parse it.
     */
    String defaultServerImageDelay = "1000";
    String defaultServerCommandsDelay = "500";
    String defaultClientImageDelay = "1000";

    /**
     * A separate default for the server command delay while paused; at 30000 it is sixty times the
     * unpaused 500.
     */
    String defaultServerCommandsDelayWhenPaused = "30000";

    /**
     * All three flags default to true and keep that value until their setters are called.
     */
    boolean showSystemTrayIcon = true;
    boolean defaultViewOnlyMode = true;
    boolean serverStartPaused = true;
    String defaultMode = null;
    String relaunchProgram = null;
    String[] relaunchProgramParameters = null;
    /**
     * Transient, so Java serialization leaves it out. It is written by
     * setProtectedEngineInitializers and read by getEngineInitializers, whose names do not match.
     */
    private transient EngineInitializer[] engineInitializers = null;
    String nativeApplicationPath = null;


    public String getRemoteStorageEngine() {
        return remoteStorageEngine;
    }

    public void setRemoteStorageEngine(String value) {
        remoteStorageEngine = value;
    }


    public String getImageFormat() {
        return imageFormat;
    }

    public void setImageFormat(String value) {
        imageFormat = value;
    }


    public String getColorFormat() {
        return colorFormat;
    }

    public void setColorFormat(String value) {
        colorFormat = value;
    }

    public String getJPEGCompression() {
        return jpegCompression;
    }

    public void setJPEGCompression(String value) {
        jpegCompression = value;
    }


    /**
     * Keeps the caller's array itself, so later changes to its elements show through
     * getEngineInitializers.
     */
    public void setProtectedEngineInitializers(EngineInitializer[] values) {
        engineInitializers = values;
    }

    public boolean getShowSystemTrayIcon() {
        return showSystemTrayIcon;
    }

    public void setShowSystemTrayIcon(boolean value) {
        showSystemTrayIcon = value;
    }

    public boolean getDefaultViewOnlyMode() {
        return defaultViewOnlyMode;
    }

    public void setDefaultViewOnlyMode(boolean value) {
        defaultViewOnlyMode = value;
    }

    public boolean getServerStartPaused() {
        return serverStartPaused;
    }

    public void setServerStartPaused(boolean value) {
        serverStartPaused = value;
    }


    public String getDefaultServerImageDelay() {
        return defaultServerImageDelay;
    }

    public void setDefaultServerImageDelay(String value) {
        defaultServerImageDelay = value;
    }

    public String getDefaultServerCommandsDelay() {
        return defaultServerCommandsDelay;
    }

    public void setDefaultServerCommandsDelay(String value) {
        defaultServerCommandsDelay = value;
    }

    public String getDefaultServerCommandsDelayWhenPaused() {
        return defaultServerCommandsDelayWhenPaused;
    }

    public void setDefaultServerCommandsDelayWhenPaused(String value) {
        defaultServerCommandsDelayWhenPaused = value;
    }

    public String getDefaultClientImageDelay() {
        return defaultClientImageDelay;
    }

    public void setDefaultClientImageDelay(String value) {
        defaultClientImageDelay = value;
    }

    public String getDefaultMode() {
        return defaultMode;
    }

    public void setDefaultMode(String value) {
        defaultMode = value;
    }


    public String getRelaunchProgram() {
        return relaunchProgram;
    }

    public void setRelaunchProgram(String value) {
        relaunchProgram = value;
    }

    /**
     * Returns the stored array itself, not a copy, just as setRelaunchProgramParameters keeps the
     * caller's array.
     */
    public String[] getRelaunchProgramParameters() {
        return relaunchProgramParameters;
    }

    public void setRelaunchProgramParameters(String[] value) {
        relaunchProgramParameters = value;
    }

    public EngineInitializer[] getEngineInitializers() {
        return engineInitializers;
    }

    public String getNativeApplicationPath() {
        return nativeApplicationPath;
    }

    public void setNativeApplicationPath(String value) {
        nativeApplicationPath = value;
    }

}
