package com.brivolor.engine;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.ResourceReader;
import com.brivolor.io.xml.XMLFileInitializer;
import com.brivolor.io.xml.XMLFileResource;
import com.brivolor.io.xml.XMLMemoryInitializer;
import com.brivolor.io.xml.XMLMemoryResource;
import com.brivolor.io.xml.XMLUtility;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLDecoder;

/**
 * This class will deal with XML files and get properties from them.
 */
public class XMLEngine extends Engine {

	/**
	 * A temp variable used to hold the directory for the xml config files.
	 */
	private static transient String xmlDirectory = null;
	private String xmlString = null;
	private long lastInitializerModifiedTime = 0;

	public static final transient String XML_DIR = "xml.dir";

	protected XMLEngine() {
		super();	
	}
	
	/**
	 * Creation of a new engine.
	 * @param name The name to give our engine.
	 * @throws InitializeException
	 */
	protected XMLEngine(String name) throws InitializeException {
		super(name);
	}	
	
	/**
	 * Creation of an engine from XML.
	 * @param name The name of the engine.
	 * @param xmlString The XML string to use for the engine.
	 * @throws InitializeException
	 */
	public XMLEngine(String name, String xmlString) throws InitializeException {
		super(name, false);
		// This constructor starts the engine right away from the given XML; startup failures
		// surface as InitializeException.
		initialize(name, xmlString);
	}
		
	protected XMLEngine getXMLEngine() { return null; }	
	/**
	 * An XMLEngine never delegates to another XML engine; any value passed is replaced by null.
	 */
	protected void setXMLEngine(XMLEngine value) { super.setXMLEngine(null); }
	
	
	public boolean isLicensed() throws InitializeException {
		return true;
	}

	
	/**
	 * Startup the engine.
	 * @param name The engine to start.
	 * @throws DataResourceException
	 */
	@Override
	public final void startUp(String name) throws DataResourceException {
		startUp(name,null);
	}
	
	
	/**
	 * Start up with stuff.
	 * @param name
	 * @param xmlString Optional xml string only used in embedded xml, versus stored on disk.
	 * @throws DataResourceException
	 */
	protected final void startUp(String name, String xmlString)	throws DataResourceException {
		try {
			// Stored before the name check so that a later reinitialize(name) and
			// hasInitializerChanged reuse the same source: null means XML looked up by name,
			// non-null means embedded XML.
			this.xmlString = xmlString;			
			if(name == null) {
				throw new DataResourceException("The engine to start must have a valid name.");
			}
			// The already-started check, the reload and the availability flag all run under one
			// lock on this engine, so two concurrent startUp calls cannot both pass the check.
			synchronized(this) {	
				String fileName = null;
				// XML Based
				if(xmlString == null) {					
					String filePath = getEngineXMLFullPathName(name);
					// Get just the relative name of the file without any extension.
					fileName = FileUtility.getFileName(name);
					
					// Only the XML looked up by name is refused when the engine is already
					// available; the embedded branch below reloads without this check.
					if(isAvailable()) {
						throw new DataResourceException("The engine called '" + fileName + "' is already started.");
					}
					
					try {
						if(filePath != null) {
							setXMLDirectory(filePath);
							log("Engine Name: '" + fileName + "' using explicit xml Directory: " + filePath, "info");		
						}
						else {
							log("Engine Name: '" + fileName + "' using implicit xml Directory: " + getXMLDirectory(), "info");
						}
						reinitialize(fileName);					
					}
					catch(IOException ioe) {						
						throw new DataResourceException("Error getting xml resource path", ioe);
					}
					catch(InitializeException ie) {
						throw new DataResourceException(ie.getMessage(), ie);
					}
				}
				// Initialize based
				else {
					// Embedded XML keeps the name exactly as passed, with no directory or
					// extension stripped.
					fileName = name;	
					try {
						reinitialize(fileName, xmlString);
					}
					catch(InitializeException ie) {
						throw new DataResourceException(ie.getMessage(), ie);
					}
				}
				// startupCallback runs only after reinitialize has loaded the properties; any
				// failure above skips both it and setAvailable.
				startupCallback();
				setAvailable(true);
			}
		}
		catch(DataResourceException dre) {
			log(dre);
			throw dre;
		}
	}	
	
		
	
	/* (non-Javadoc)
	 * @see com.brivolor.engine.Engine#getResource()
	 */
	public InitializerResource getResource() throws DataResourceException {
		return initializerResource;
	}
	
	
	/* (non-Javadoc)
	 * @see com.brivolor.engine.Engine#setResource(com.brivolor.engine.InitializerResource)
	 */
	protected void setResource(InitializerResource resource) throws DataResourceException {
		initializerResource = resource;
	}
	
	
	
	public static String getEngineXMLFullPathName(String engineName) {
		String filePath = null;
		String name = engineName;
		// A name like "conf/mail" is looked up as the classpath resource "conf/mail.xml".
		String resourcePath = name + ".xml";
		
		// If we have xml resource on the classpath get it from there.
		ResourceReader rr = new ResourceReader(resourcePath);
		if(rr.exists()) {
			URL url = rr.getURL();
			String urlPath = url.getPath();
			// URL paths are percent-encoded (a space arrives as %20), so the path is decoded
			// before being used as a File path.
			urlPath = URLDecoder.decode(urlPath);
			File file = new File(urlPath);	
			
			try {
				// Keeps only the directory part of the canonical path; on IOException the result
				// stays null and callers fall back to the current XML directory.
				filePath = FileUtility.getFilePath(file.getCanonicalPath());
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Else, derive the path from the name itself.
		else {
			filePath = FileUtility.getFilePath(name);
		}
		return filePath;
	}
	
	public static boolean getEngineXMLExists(String engineName) {
		return XMLInitializerResource.getEngineXMLExists(engineName);
	}
	
	/**
	 * If there is a String that can be returned as the actual initializer, then return.  This is
	 * used in order to initialize the engine, possibly creating a stored properties XML file.
     * @return A XML file or URL to an XML file to initialize an engine.
	 */
	public static String getStaticInitializerString() { return null; }
	
	
	/**
	 * Initialize the engine.
	 * @throws InitializeException
	 */
	protected void initialize(String name) throws InitializeException {
		initialize(name, null);
	}
	/**
	 * Initialize the engine.
	 * @throws InitializeException
	 */
	protected void initialize(String name, String xmlString) throws InitializeException {
		try {
			startUp(name, xmlString);
		}
		catch(DataResourceException dre) {
			throw new InitializeException(dre.getMessage(), dre);
		}
	}	
	
		
	/**
	 * Get the directory for the xml config files.
	 * @return The directory to get XML configuration files from.
	 * @throws IOException
	 */
	public static final String getRelativeXMLDirectory(String relativePath) throws IOException {
		if(relativePath == null) {
			return getXMLDirectory();
		}
		// Fully specified path, return as such.
		if(new File(relativePath).isAbsolute() || relativePath.charAt(0) == '/' || relativePath.charAt(0) == '\\') {
			return relativePath;
		}
		else {
			String fullPath = getXMLDirectory();
			// With XML directory "/opt/app" and "conf/a.xml" this gives "/opt/app" + separator +
			// "conf/a.xml".
			relativePath = fullPath + File.separator + relativePath;
		}
		return relativePath;
	}	
		
	
	public static final String getXMLDirectory() throws IOException {
		// Defaults lazily to the working directory and also publishes it as the xml.dir system
		// property.
		if(xmlDirectory == null) {
			xmlDirectory = FileUtility.getWorkingDirectory();	
			setXMLDirectory(xmlDirectory);
		}
		return xmlDirectory;
	}
	
	
	public static final void setXMLDirectory(String value) {
		xmlDirectory = value;
		if(value != null) {
			// A null value clears the field but leaves any earlier xml.dir system property in
			// place.
			System.setProperty(XML_DIR, value);
		}
	}
	
	
	/**
	 * Cause a reinitiailization of the engine.
	 * @param name
	 * @throws InitializeException
	 */
	public void publicReinitialize(String name) throws InitializeException {
		reinitialize(name);
	}
	
	
	/**
	 * A timestamp of zero or less means nothing has been loaded yet, so it always counts as
	 * changed. A memory initializer is checked before the file on disk; when neither can be found,
	 * or the file is gone, the result is true.
	 */
	public boolean hasInitializerChanged(String name) throws InitializeException {
		// If our memory control has been changed
		if(xmlString == null) {
			long now = 0;
			if(lastInitializerModifiedTime <= 0) {
				return true;
			}		
			// Look up for memory
			XMLMemoryInitializer xmlMemoryInitializer = XMLInitializerResource.getEngineXMLMemoryInitializerForEngineName(name);
			if(xmlMemoryInitializer != null) {
				now = xmlMemoryInitializer.getLastModified();
				if(now != lastInitializerModifiedTime) {
					return true;
				}
				return false;
			}
			// Else, look up for file on disk
			else {
				XMLFileInitializer xmlFileInitializer = XMLInitializerResource.getEngineXMLFileInitializerForEngineName(name,false);
				if(xmlFileInitializer != null) {
					String fileName = xmlFileInitializer.getFileName();
					if(fileName != null) {
						File f = new File(fileName);
						if(f.exists()) {	
							now = f.lastModified();
							if(now != lastInitializerModifiedTime) {
								return true;
							}
							return false;
						}
					}
				}
			}			
			return true;
		}
		// Else check our stored string.
		else {
			// For embedded XML, a missing memory initializer counts as unchanged.
			if(lastInitializerModifiedTime <= 0) {
				return true;
			}
			XMLMemoryInitializer xmlMemoryInitializer = XMLInitializerResource.getEngineXMLMemoryInitializerForEngineName(name);
			if(xmlMemoryInitializer != null) {
				long now = xmlMemoryInitializer.getLastModified();
				if(now != lastInitializerModifiedTime) {
					return true;
				}
				return false;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Reinitialize with a new engine initializer.
	 * @param name
	 * @throws InitializeException
	 */
	protected void reinitialize(String name) throws InitializeException {
		reinitialize(name, xmlString);
	}
	
	/**
	 * Set the InitializerResource.
	 * @param resource
	 * @throws DataResourceException
	 */
	public void setPublicResource(InitializerResource resource) throws DataResourceException {
		setResource(resource);
	}

	/**
	 * Save the properties for the engine.
	 * @throws DataResourceException
	 */
	public void saveProperties() throws DataResourceException 	{
		synchronized(this) {
			if(xmlEngine != null) {
				xmlEngine.saveProperties();
				return;
			}
			// Writes the current initializer back through the resource, then re-reads its
			// timestamp so this save is not later reported as an outside change.
			initializerResource.setInitializer(initializerResource.getInitializer(), true);
			XMLInitializerResource xmlir = null;
			try {
				boolean handled = false;
				if(xmlString == null) {	
					// Need to get the latest save time so that checks for modification will be correct.
					xmlir = new XMLInitializerResource(getName(),false);
					XMLMemoryResource memoryResource = xmlir.getXMLMemoryResource();
					if(memoryResource != null) {
						XMLMemoryInitializer memoryInitializer = memoryResource.getXmlMemoryInitializer();
						if(memoryInitializer != null) {
							lastInitializerModifiedTime = memoryInitializer.getLastModified();
							handled = true;
						}
					}
					if(!handled) {
						XMLFileResource fileResource = xmlir.getXMLFileResource();
						if(fileResource != null) {
							lastInitializerModifiedTime = fileResource.getLastModified();
						}
					}
				}
				else {				
					xmlir = new XMLInitializerResource(xmlString, true);
					XMLMemoryResource memoryResource = xmlir.getXMLMemoryResource();
					if(memoryResource != null) {
						XMLMemoryInitializer memoryInitializer = memoryResource.getXmlMemoryInitializer();
						if(memoryInitializer != null) {
							lastInitializerModifiedTime = memoryInitializer.getLastModified();
							handled = true;
						}
					}
					if(!handled) {
						// Any positive time works here; it only has to mark the embedded XML as
						// loaded.
						lastInitializerModifiedTime = System.currentTimeMillis();
					}
				}
			}
			catch(InitializeException ie) {
				throw new DataResourceException(ie.getMessage(), ie);
			}
		}
	}
	
	/**
	 * Reload the initializer resource, either from the named XML or from the given XML string,
	 * and set up the engine properties from it.
	 * @param name The name of the engine.
	 * @param xmlString Optional XML string to use instead of the stored XML.
	 * @throws InitializeException
	 */
	protected void reinitialize(String name, String xmlString)	throws InitializeException {		
		try		 {		
			// The engine reports unavailable for the whole reload, and stays so if any step below
			// throws.
			setAvailable(false);	
			
			XMLInitializerResource xmlir = null;
			if(xmlString == null) {
				xmlir = new XMLInitializerResource(name, false);
				boolean handled = false;
				XMLMemoryResource memoryResource = xmlir.getXMLMemoryResource();
				if(memoryResource != null) {
					XMLMemoryInitializer memoryInitializer = memoryResource.getXmlMemoryInitializer();
					if(memoryInitializer != null) {
						// A memory initializer takes priority over the file; if neither exists the
						// previous timestamp is kept.
						lastInitializerModifiedTime = memoryInitializer.getLastModified();
						handled = true;
					}
				}
				if(!handled) {
					XMLFileResource fileResource = xmlir.getXMLFileResource();
					if(fileResource != null) {
						lastInitializerModifiedTime = fileResource.getLastModified();
					}
				}			
			}
			else {	
				boolean handled = false;
				xmlir = new XMLInitializerResource(xmlString, true);
				XMLMemoryResource memoryResource = xmlir.getXMLMemoryResource();
				if(memoryResource != null) {
					XMLMemoryInitializer memoryInitializer = memoryResource.getXmlMemoryInitializer();
					if(memoryInitializer != null) {
						lastInitializerModifiedTime = memoryInitializer.getLastModified();
						handled = true;
					}
				}
				if(!handled) {
					// Gives embedded XML without a memory initializer a positive timestamp, so
					// hasInitializerChanged does not see it as never loaded.
					lastInitializerModifiedTime = System.currentTimeMillis();
				}
			}			
			// The new resource is installed before getProperties is called below.
			setResource(xmlir);			
			
			// Get just the relative name of the file without any extension.
			name = FileUtility.getFileName(name);
			
			EngineInitializer ie = null;
			ie = getProperties();
			
			// Fall back to the default initializer when no properties are stored.
			boolean resaveProperties = true;
			if(ie == null) {
				if(name != null)
					ie = getDefaultEngineInitializer(name);	// Engine name.
				else
					ie = getDefaultEngineInitializer();
				if(ie == null) {
					throw new InitializeException("The " + this.getClass().toString() + " class does not return a valid default engine initializer.");
				}
				resaveProperties = false;
			}
			ie.setOwner(this);
			
			// A null or empty name still fails here, after the default initializer has already
			// been looked up.
			if(name == null || name.length() == 0) {
				throw new InitializeException("A valid name must be supplied.");
			}			
			ie.setEngineName(name);					
			setProperties(ie);
			
			// Generate a guid if the engine does not have one yet.
			String guid = getGUID();
			// A GUID is generated only once; later reloads keep the stored one.
			if(guid == null) {
				setGUID(GUIDUtility.generateGUIDString());
			}
			
			// Make sure the directory is available for our engine.
			setWorkingDirectory();				
			
			// Re-save the stored properties; a freshly created default initializer is not saved here.
			if(resaveProperties) {
				if(!isReadOnly()) {
					saveProperties();
				}
			}
			
			// Let subclasses do additional initialization.
			initializeCallback();						
			setAvailable(true);
		}
		catch(InitializeException t) {
			log(t);
			throw t;
		}	
		catch(Throwable t) {
			log(t);
			throw new InitializeException(t.getMessage(), t);
		}
	}
	
	
	/**
	 * Get the initializer for this engine when passed a name. 
	 * @return The default EngineInitializer for this engine.
	 * @throws InitializeException
	 */
	protected EngineInitializer getDefaultEngineInitializer(String engineName) throws InitializeException	{
		return new XMLEngineInitializer();
	}
	
	/**
	 * The initializeCallback() will be called whenever the engine has completed it's initilization phase.  It
	 * should establish connections for the new initializer.
	 */
	protected void initializeCallback() throws InitializeException {}
	
	
	/**
	 * Write the EngineInitializer object out to it's own XML file.
	 * @param name The name of the XML engine for which you would like to wite xml.
	 * @param ei The EngineInitializer to write.
	 * @throws DataResourceException
	 */
	public static final void writeEngineInitializer(String name, EngineInitializer ei) throws DataResourceException {
		// Read-only initializers are skipped without writing anything or raising an error.
		if(!ei.isReadOnly()) {
			try {
				String dir = getXMLDirectory();
				dir = dir + File.separator + name + ".xml";
				String val = XMLUtility.encode(ei);
				// getBytes without a charset uses the platform default encoding.
				byte[] bs = val.getBytes();
				FileUtility.write(dir, bs);			
			}
			catch(IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
	}
	/**
	 * Write the EngineInitializer object out to it's own XML file.
	 * @param name The name of the XML engine for which you would like to wite xml.
	 * @param outputDir The directory to write the XML file to.
	 * @param ei The EngineInitializer to write.
	 * @throws DataResourceException
	 */
	public static final void writeEngineInitializer(String name, EngineInitializer ei, String outputDir) throws DataResourceException {
		if(!ei.isReadOnly()) {
			try {
				String dir = outputDir;
				dir = dir + File.separator + name + ".xml";
				String val = XMLUtility.encode(ei);
				byte[] bs = val.getBytes();
				FileUtility.write(dir, bs);
			}
			catch(IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
	}
	
	
	/**
	 * Get the array of initializers from the current directory.
	 * @return An array of EngineInitializer objects that exist in the current directory.
	 * @throws DataResourceException
	 */
	public static final EngineInitializer[] getEngineInitializersFromXMLDirectory() throws DataResourceException {
		try {
			String dir = getXMLDirectory();
			File[] fs = FileUtility.getFiles(dir);
			EngineInitializer[] es = null;
			if(fs != null) {
				for(int i = 0; i < fs.length; i++) {
					if(fs[i] != null) {
						String fn = fs[i].getName();
						// Matches ".xml" anywhere in the name, so "a.xml.bak" is read as well. The
						// result stays null when no file matches.
						if(fn != null && fn.toLowerCase().indexOf(".xml") >= 0) {
							// One unreadable or non-engine XML file makes the whole listing fail.
							EngineInitializer e = getEngineInitializerFromXMLFile(fs[i].getCanonicalPath());
							if(es == null) {
								es = new EngineInitializer[0];
							}
							// The array grows by one slot per file, so it never holds empty slots.
							es = (EngineInitializer[])ArrayUtility.incrementArraySize(es);
							es[es.length-1] = e;
						}
					}
				}
			}
			return es;
		}
		catch(IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
	}
	
	
	/**
	 * Get a single EngineInitializer for the name specified.
	 * @param name The name of the EngineInitializer to return.
	 * @return The EngineInitializer for the name passed.
	 * @throws DataResourceException
	 */
	public static final EngineInitializer getEngineInitializerFromXML(String name) throws DataResourceException {
		try {
			String dir = getXMLDirectory();
			dir = dir + File.separator + name + ".xml";
			if(!FileUtility.exists(dir)) {
				throw new DataResourceException("There is no XML for the engine named '" + name + "' at " + getXMLDirectory());
			}
			byte[] data = FileUtility.read(dir);
			Object o = XMLUtility.decode(data);
			if(!(o instanceof EngineInitializer)) {
				throw new DataResourceException("The XML for the engine named '" + name + "' at " + getXMLDirectory() + " is not valid Engine XML.");
			}
			return (EngineInitializer)o;
		}
		catch(IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
	}
	
	
	/**
	 * Get a single EngineInitializer for the file name specified.
	 * @param fileName The name of the file where the EngineInitializer is stored.
	 * @return The EngineInitializer object for the name of the file specified.
	 * @throws DataResourceException
	 */
	public static final EngineInitializer getEngineInitializerFromXMLFile(String fileName) throws DataResourceException {
		try {
			String dir = fileName;
			if(!FileUtility.exists(dir)) {
				throw new DataResourceException("There is no XML file '" + fileName + "'");
			}
			byte[] data = FileUtility.read(dir);
			Object o = XMLUtility.decode(data);
			if(!(o instanceof EngineInitializer)) {
				throw new DataResourceException("The XML for the file '" + fileName + "' is not valid Engine XML.");
			}
			return (EngineInitializer)o;
		}
		catch(IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
	}
	
	
	/**
	 * Get the class name for an XML engine given the name.  This will automatically look up
	 * the XML and save the initializer if its class name has to be corrected.
	 * @param name The name of the engine.
	 * @return The class name attribute look up based on the passed engine name.
	 * @throws DataResourceException
	 */
	public static final String getEngineClassFromXML(String name) throws DataResourceException {
		return getEngineClassFromXML(name, null);
	}
	
	/**
	 * Get the class name for an engine given the name.  This will automatically look up
	 * the XML or string based XML and save the initializer if its class name has to be corrected.
	 * @param name The name of the engine.
	 * @param xmlString The XML string representation of the engine.
	 * @return The class name attribute looked up based on the passed engine name.
	 * @throws DataResourceException
	 */
	public static final String getEngineClassFromXML(String name, String xmlString) throws DataResourceException {
		String filePath = null;
		filePath = getEngineXMLFullPathName(name);
		String fileName = FileUtility.getFileName(name);		
		if(filePath != null) {
			// Changes the process-wide XML directory as a side effect of looking up a class name.
			setXMLDirectory(filePath);
		}
		
		XMLInitializerResource xmlir = null;
		try {
			if(xmlString == null) {
				// Looked up by its bare name in the XML directory just set, as startUp does.
				xmlir = new XMLInitializerResource(fileName, false);					
			}
			else {			
				xmlir = new XMLInitializerResource(xmlString, true);
			}
		}
		catch(InitializeException ie) {
			throw new DataResourceException(ie.getMessage(), ie);
		}
	    EngineInitializer ei = xmlir.getInitializer();	    
	    if(ei != null) {
	    	String cn = ei.getClassName();
	    	// Additional code, to double-check and fix the class name if it diverges.
	    	String realClass = ei.getClass().getName();
	    	// Removes the last 11 characters whatever they are: "com.x.MailEngineInitializer"
	    	// becomes "com.x.MailEngine". The comparison below ignores case.
	    	String end = "initializer";
			if(realClass.length() > end.length())
				realClass = realClass.substring(0, realClass.length() - end.length());
			if(!realClass.equalsIgnoreCase(cn)) {
				Engine.log("WARNING: The real class name '" + realClass + "' does not match the specified class name of '" + cn + "' in the XML file for engine '" + name + "'.  It has been set to the real class name.");	    			
    			ei.setClassName(realClass);
    			cn = realClass;
			}
			// A class name still pointing at the base XMLEngine is replaced with the initializer
			// class name cut before its first "Initializer", and the fix is saved to the stored
			// XML.
			if(cn != null && cn.equalsIgnoreCase("com.brivolor.engine.XMLEngine")) {
				cn = ei.getClass().getName();		
				if(cn != null) {
					int ind = cn.indexOf("Initializer");
					// Requires "Initializer" to appear after the first character; otherwise the
					// class name is left unchanged.
					if(ind > 0) {
						String sub = cn.substring(0,ind);
						ei.setClassName(sub);
					}
				}
				ei.save();
				return ei.getClassName();
			}
			return cn;
	    }
	    else {
	    	throw new DataResourceException("Could not obtain a valid EngineInitializer from the XML.");
	    }
	}
	
	
	/**
	 * This utility method will cause an Engine to start itself up by looking up the name from  
	 * the engine configuration properties.
	 * @param name The name of the engine to start.
	 * @return The engine that has been started.
	 * @throws InitializeException
	 */
	public static final Engine startEngineFromXML(String name) throws InitializeException {
		try {
			String engineClass = getEngineClassFromXML(name);
			if(engineClass == null) {
				throw new InitializeException(name + " does not have a valid 'className' set in the XML.");
			}
			Class engCls = Class.forName(engineClass);
			// "".getClass() is String.class. getConstructor finds only public constructors, so the
			// engine class needs a public constructor taking one String.
			Class[] conArgs = { "".getClass() };	// Constructor with one String param.
			Constructor cs = null;			
			try {
				cs = engCls.getConstructor(conArgs);	
			}
			catch(Throwable t) {
				throw new InitializeException("The specified engine name '" + name + "' had an invalid class name of '" + engineClass + "' set.  Please verify that the XML is not corrupt.", t);
			}
			if(cs == null) {
				throw new InitializeException(name + " does not have a constructor that takes a single String parameter.");
			}
			Object[] strValues = { name };
			// Constructing the engine with its name is what starts it; startup errors arrive
			// wrapped in an InvocationTargetException.
			Object engine = cs.newInstance(strValues);
			if(!(engine instanceof Engine)) {
				throw new InitializeException(name + " is not an instance of an Engine.");
			}
			return (Engine)engine;
		}
		catch(Throwable t) {
			// InitializeExceptions raised above are wrapped once more, so the original message is
			// reached through the cause.
			throw new InitializeException(t.getMessage(), t);
		}
	}	
	
	
	public static String getVersion() {
		return "1.0.2";
	}
		
}
