package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.gui.swing.GUIEngine;

import javax.swing.JOptionPane;

/**
 * ClipboardMonitorEngine monitors the primary Clipboard for images, HTML, text
 * and file lists. Each time new content is detected, it is delivered to the
 * configured printer driver engine or printer driver launcher engine.<br />
 * <br />
 * The Clipboard Monitor Engine (CME) works in conjunction with ES printer drivers.
 * When a printer driver is configured, the CME will print any captured clipboard
 * content to this printer driver automatically. In essence, the printer driver
 * becomes a &quot;plug-in&quot; to the CME.<br />
 * <br />
 */
public class ClipboardMonitorEngine extends DistributedEngine implements java.awt.datatransfer.ClipboardOwner, java.awt.event.ActionListener, java.awt.event.MouseListener {
    
    /**
     * True from the start of a delivery until lostOwnership is called.
     */
    private boolean owner = false;

    /**
     * Last content seen for each flavour; matching content is skipped as a repeat. These fields
     * are read and written only inside checkClipboard's lock.
     */
    private java.io.File[] lastFiles = null;
    private String lastHtml = null;
    private String lastText = null;

    /**
     * Creates a new instance of ClipboardMonitorEngine
     */
    public ClipboardMonitorEngine()
    {
    }

    /**
     * Creates a ClipboardMonitorEngine with a specific key.
     * @param key The key value of the ClipboardMonitorEngine.
     * @see com.brivolor.engine.Engine
     * @throws InitializeException If the Engine cannot be initialized.
     */
    public ClipboardMonitorEngine(String key)
        throws InitializeException
    {
        super(key);
    }

    /**
     * Creates a ClipboardMonitorEngine with an initial property XML string.
     * @param key The key value of the ClipboardMonitorEngine.
     * @param xmlString The initial properties contained in an XML string.
     * @throws InitializeException If the ClipboardMonitorEngine cannot be instantiated.
     */
    public ClipboardMonitorEngine(String key, String xmlString)
        throws InitializeException
    {
        super(key, xmlString);
    }

    /**
     * Creates a ClipboardMonitorEngine with a <code>DistributedEngineInitializer</code>
     * instance.
     * @param key The primary instance key name.
     * @param dei The initializer containing initial properties.
     * @throws InitializeException If the ClipboardMonitorEngine cannot be initialized.
     * @see com.brivolor.distributed.DistributedEngineInitializer
     * @see com.brivolor.engine.EngineInitializer
     */
    public ClipboardMonitorEngine(String key, DistributedEngineInitializer dei)
        throws com.brivolor.exception.InitializeException
    {
        super(key, dei);
    }

    /**
     * Returns the default initializer for this engine, without a GUI class.
     */
    protected com.brivolor.engine.EngineInitializer getDefaultEngineInitializer(String key)
        throws InitializeException
    {
        // The GUI class is cleared so the default initializer carries no GUI.
        ClipboardMonitorEngineInitializer initializer = new ClipboardMonitorEngineInitializer(key);
        initializer.setGUIClassName(null);
        return initializer;
    }
    
    /**
     * All property accessors cast getProperties() to ClipboardMonitorEngineInitializer. They fail
     * with ClassCastException if the engine was set up with another initializer type.
     */
    public void setPrinterDriverEngineName(String value)
    {
        ((ClipboardMonitorEngineInitializer)getProperties()).setPrinterDriverEngineName(value);
    }

    public String getPrinterDriverEngineName()
    {
        return ((ClipboardMonitorEngineInitializer)getProperties()).getPrinterDriverEngineName();
    }

    public void setConfirmClipboardCapture(boolean value)
    {
        ((ClipboardMonitorEngineInitializer)getProperties()).setConfirmClipboardCapture(value);
    }

    public boolean getConfirmClipboardCapture()
    {
        return ((ClipboardMonitorEngineInitializer)getProperties()).getConfirmClipboardCapture();
    }

    public void setShowSystemTrayIcon(boolean value)
    {
        ((ClipboardMonitorEngineInitializer)getProperties()).setShowSystemTrayIcon(value);
    }

    public boolean getShowSystemTrayIcon()
    {
        return ((ClipboardMonitorEngineInitializer)getProperties()).getShowSystemTrayIcon();
    }

    public void setClearClipboardAfterCapture(boolean value)
    {
        ((ClipboardMonitorEngineInitializer)getProperties()).setClearClipboardAfterCapture(value);
    }

    public boolean getClearClipboardAfterCapture()
    {
        return ((ClipboardMonitorEngineInitializer)getProperties()).getClearClipboardAfterCapture();
    }
    
    public void setCaptureHtml(boolean value) {
        ((ClipboardMonitorEngineInitializer)getProperties()).setCaptureHtml(value);
    }
    
    public boolean getCaptureHtml() {
        return ((ClipboardMonitorEngineInitializer)getProperties()).getCaptureHtml();
    }
    
    public void setCaptureText(boolean value) {
        ((ClipboardMonitorEngineInitializer)getProperties()).setCaptureText(value);
    }
    
    public boolean getCaptureText() {
        return ((ClipboardMonitorEngineInitializer)getProperties()).getCaptureText();
    }
    
    public void setCaptureFiles(boolean value) {
        ((ClipboardMonitorEngineInitializer)getProperties()).setCaptureFiles(value);
    }
    
    public boolean getCaptureFiles() {
        return ((ClipboardMonitorEngineInitializer)getProperties()).getCaptureFiles();
    }

    /**
     * Invoked when the mouse button has been released on a component.
     */
    public void mouseReleased(java.awt.event.MouseEvent e)
    {
    }

    /**
     * Invoked when the mouse button has been clicked (pressed
     * and released) on a component.
     */
    public void mouseClicked(java.awt.event.MouseEvent e)
    {
    }

    /**
     * Invoked when the mouse enters a component.
     */
    public void mouseEntered(java.awt.event.MouseEvent e)
    {
    }

    /**
     * Invoked when the mouse exits a component.
     */
    public void mouseExited(java.awt.event.MouseEvent e)
    {
    }

    /**
     * Invoked when a mouse button has been pressed on a component.
     */
    public void mousePressed(java.awt.event.MouseEvent e)
    {
        // The left button on the tray icon opens the driver settings. Failures are only logged, so
        // nothing propagates out of the listener.
        if(e.getButton() == e.BUTTON1) {
            try {
                showPropertiesDialog();
            }catch(Throwable t) {
                Engine.log(t);
            }
        }
    }

    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        // These commands come from the tray menu built in addToSystemTrayStatic and are compared
        // ignoring case.
        String key = e.getActionCommand();
        if(key!=null) {
            if(key.equalsIgnoreCase("settings")) {
                try {
                    showPropertiesDialog();
                }catch(Throwable t) {
                    Engine.log(t);
                }
            }else if(key.equalsIgnoreCase("shutdown")) {
                // System.exit in finally ends the VM even when shutDown throws an unchecked
                // exception. The exit status is 1 in every case.
                try {
                    shutDown();
                }catch(com.brivolor.exception.DataResourceException justexit) {
                    Engine.log(justexit);
                }finally {
                    System.exit(1);
                }
            }
        }
    }

    protected void initializeCallback()
        throws com.brivolor.exception.InitializeException
    {
        // The tray icon is added only when enabled. Tray failures are logged and do not stop
        // initialization.
        addToSystemTray();
    }

    protected void shutDownCallback()
        throws com.brivolor.exception.DataResourceException
    {

        // Tray cleanup errors are swallowed so super.shutDownCallback always runs.
        try{clearSystemTray();}catch(Throwable t){}
        super.shutDownCallback();

    }

    public final void updateSystemTray(int id, String title, String message)
    {
         try
        {
            // Does nothing when the tray icon is disabled, and tray errors are ignored.
            if(getShowSystemTrayIcon())
                com.brivolor.gui.awt.SystemTrayUtility.setMessage(id, title, message, com.brivolor.gui.awt.SystemTrayUtility.MESSAGE_INFO);
        }catch(Throwable t){}
    }

    /**
     * Returns the tray id. It returns -1 when the tray is unsupported, the icon resource is
     * missing, or any step fails; failures are logged.
     */
    private final static int addToSystemTrayStatic(ClipboardMonitorEngine engine)
    {
        try
        {
            if(!com.brivolor.gui.awt.SystemTrayUtility.isSupported())
                return -1;

            java.awt.Image img = null;

            java.awt.PopupMenu pm = new java.awt.PopupMenu();

            // Action commands must match the strings handled in actionPerformed.
            java.awt.MenuItem mi0 = new java.awt.MenuItem();
            mi0.setActionCommand("settings");
            mi0.addActionListener(engine);
            mi0.setLabel("Settings");
            pm.add(mi0);

            java.awt.MenuItem mi = new java.awt.MenuItem();
            mi.setActionCommand("shutdown");
            mi.addActionListener(engine);
            mi.setLabel("Shutdown");
            pm.add(mi);

            com.brivolor.io.ResourceReader rr = new com.brivolor.io.ResourceReader("/images/clipboard.png");
            byte[] bytes = rr.getBytes();
            if(bytes==null)
                return -1;

            // ImageIO.read returns null when no reader handles the bytes, so img may be null here.
            img = decodeAsBuffered(bytes);

            int id = com.brivolor.gui.awt.SystemTrayUtility.addToSystemTray(img, "ES Clipboard Monitor Engine",pm, engine);
            com.brivolor.gui.awt.SystemTrayUtility.setToolTip(id,"ES Clipboard Monitor Engine");
            return id;
        }catch(Throwable t) {
            Engine.log(t);
        }

        return -1;
    }


    /**
     * An IOException is rewrapped as ImageException. Undecodable data yields null rather than an
     * exception.
     */
    private final static java.awt.image.BufferedImage decodeAsBuffered(byte[] bytes)
        throws com.brivolor.exception.ImageException
    {
        try
        {
            java.io.InputStream stream = com.brivolor.io.ArrayUtility.byteArrayToInputStream(bytes);
            return javax.imageio.ImageIO.read(stream);
        }catch(java.io.IOException ioe) {
            throw new com.brivolor.exception.ImageException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Returns -1 without touching the tray when the icon setting is off.
     */
    public final int addToSystemTray()
    {
        if(getShowSystemTrayIcon())
            return addToSystemTrayStatic(this);
        return -1;
    }

    /**
     * Clears only when the icon setting is on, matching addToSystemTray.
     */
    public final void clearSystemTray()
    {
        if(getShowSystemTrayIcon())
            clearSystemTrayStatic();
    }


    private final static void clearSystemTrayStatic()
    {
        try
        {
            com.brivolor.gui.awt.SystemTrayUtility.clear();
        }catch(Throwable t){}
    }

    /**
     * <p>Shows the settings of the configured printer driver engine or printer
     * driver launcher engine, loading it from the XML directory if it is not
     * registered.</p>
     */
    public void showPropertiesDialog()
        throws DataResourceException
    {
        // The driver name is both the registry key and the base name of "<driver>.xml" in the XML
        // directory, which is used when no engine is registered. Any load failure, or an
        // initializer of another type, becomes a DataResourceException.
        ClipboardMonitorEngineInitializer initializer = (ClipboardMonitorEngineInitializer)getProperties();
        String driver = initializer.getPrinterDriverEngineName();
        Object object = EngineRegistry.getEngine(driver);
        if(object==null) {
            // Try to load from XML directory!
            try
            {
                String dir = com.brivolor.engine.XMLEngine.getXMLDirectory();
                EngineInitializer ei =
                    com.brivolor.engine.XMLEngine.getEngineInitializerFromXMLFile(dir + java.io.File.separator + driver + ".xml");

                if(ei instanceof com.brivolor.storage.PrinterDriverEngineInitializer) {
                    object = new com.brivolor.storage.PrinterDriverEngine(driver);
                }else if(ei instanceof com.brivolor.storage.PrinterDriverLauncherEngineInitializer) {
                    object = new com.brivolor.storage.PrinterDriverLauncherEngine(driver);
                }else{
                    throw new com.brivolor.exception.DataResourceException("'"
                                                                           + driver
                                                                           + "' is not a valid PrinterDriverEngine or PrinterDriverLauncherEngine.");
                }
            }catch(Throwable t){
                throw new com.brivolor.exception.DataResourceException(t.getMessage(), t);
            }

        }

        // A registered engine of any other type is ignored without error.
        if(object instanceof PrinterDriverEngine) {
            PrinterDriverEngine printer = (PrinterDriverEngine)object;
            printer.showPropertiesDialog();
        }else if(object instanceof PrinterDriverLauncherEngine) {
            PrinterDriverLauncherEngine printer = (PrinterDriverLauncherEngine)object;
            try
            {
                printer.showSettings();
            }catch(com.brivolor.exception.VetoException ve) {
                throw new com.brivolor.exception.DataResourceException(ve.getMessage(), ve);
            }
        }

    }

    /**
     * With block true the monitor runs on the caller's thread, and this returns only when it
     * finishes. Otherwise it runs in a new thread and returns at once.
     */
    public void startClipboardMonitor(boolean block)
        throws com.brivolor.exception.DataResourceException
    {
        ClipboardMonitorThread t = new ClipboardMonitorThread(this);
        if(block) {
            t.run();
        }else{
            t.start();
        }
    }

    public void checkClipboard()
        throws com.brivolor.exception.DataResourceException
    {
        // Shows the confirmation dialog when the properties ask for one.
        checkClipboard(false);
    }

    public void checkClipboard(boolean noConfirm)
        throws com.brivolor.exception.DataResourceException
    {
        // The whole check holds the engine lock, so the last* fields and clipboard replacement
        // never interleave between the monitor thread and other callers.
        synchronized(this)
        {
            boolean image = com.brivolor.io.memory.ClipboardUtility.containsImage();
            boolean text = com.brivolor.io.memory.ClipboardUtility.containsText();
            boolean html = com.brivolor.io.memory.ClipboardUtility.containsHTML();
            boolean files = com.brivolor.io.memory.ClipboardUtility.containsFileList();

            String cb_html = null;
            String cb_text = null;
            java.io.File[] cb_files = null;

            if(!image && !text && !html && !files) {
                return;
            }

            if(files) {
                try
                {
                    cb_files = com.brivolor.io.memory.ClipboardUtility.getFileList();
                    // A new list counts as a repeat of lastFiles only when both have the same
                    // length and every new file equals some previous file. Order is ignored. A
                    // null list from the clipboard ends the check without capturing anything.
                    if(cb_files!=null && lastFiles!=null) {
                        // This is a possible duplicate, must compare contents 
                        boolean same = true;
                        int a, b;
                        // Shortcut!!! - Check length of arrays!
                        if(cb_files.length == lastFiles.length) {
                            for(a=0;a<cb_files.length;a++) {
                                // Not found among the previous files yet
                                boolean sameFile = false;
                                for(b=0;b<lastFiles.length;b++) {
                                    // Check if this file is a file from a previous clipboard
                                    boolean isOneFile = cb_files[a].equals(lastFiles[b]);
                                    if(isOneFile) {
                                        // Found a place where the file is from the list
                                        sameFile = true;
                                        break;
                                    }
                                }
                                
                                // any of the files didn't exist, then this must not be a 
                                // the last copied/cut files, so break out!
                                if(!sameFile) {
                                    same = false;
                                    break;
                                }
                            }
                        }else{
                            same = false;
                        }

                        if(same) {
                            return;
                        }
                    }else if(cb_files==null){
                        return;
                    }
                    
                    // lastFiles is updated even when file capture is off, so the same list is not
                    // reconsidered on the next check. When reading the list fails, lastFiles keeps
                    // its old value and cb_files stays null, so HTML and text are still tried.
                    lastFiles = cb_files;
                }catch(java.io.IOException ioe) {
                    System.out.println(ioe.getMessage());
                }catch(java.awt.datatransfer.UnsupportedFlavorException ioe) {
                    System.out.println(ioe.getMessage());
                }

                // Dropping cb_files when capture is off lets the HTML and text branches run. Each
                // of those runs only while nothing of higher priority was kept.
                if(!getCaptureFiles()){
                    cb_files = null;
                }
            }

            // Priority is files, then HTML, then text, then image. Each branch reads its flavour
            // only when nothing above it was kept.
            if(html && cb_files==null){
                try
                {
                    cb_html = com.brivolor.io.memory.ClipboardUtility.getHtml();
                    // HTML equal to the last seen HTML ends the whole check, so an unchanged
                    // clipboard is processed once. The comparison runs before the capture-HTML
                    // setting is applied, so lastHtml tracks HTML even when HTML is not captured.
                    if(lastHtml!=null && lastHtml.equals(cb_html)) {
                        return;
                    }
                    lastHtml = cb_html;
                }catch(java.io.IOException ioe) {
                    System.out.println(ioe.getMessage());
                }catch(java.awt.datatransfer.UnsupportedFlavorException ioe) {
                    System.out.println(ioe.getMessage());
                }

                if(!getCaptureHtml()){
                    cb_html = null;
                }
            }

            if(text && cb_html==null && cb_files==null){
                try
                {
                    cb_text = com.brivolor.io.memory.ClipboardUtility.getText();
                    if(lastText!=null && lastText.equals(cb_text)) {
                        return;
                    }
                    lastText = cb_text;
                    
                }catch(java.io.IOException ioe) {
                    System.out.println(ioe.getMessage());
                }catch(java.awt.datatransfer.UnsupportedFlavorException ioe) {
                    System.out.println(ioe.getMessage());
                }

                if(!getCaptureText()){
                    cb_text = null;
                }
            }

            // Ignore compatible image clipboard data!
            if(image && cb_html==null && cb_text==null && cb_files==null && com.brivolor.io.memory.ClipboardUtility.isCompatibleImageClipboardData()) {
                return;
            }

            // Nothing left to process
            if(!image && cb_text==null && cb_html==null && cb_files==null) {
                return;
            }

            // Check the user preferences; if the user wants a confirmation message dialog, display it...
            if(getConfirmClipboardCapture() && noConfirm==false) {

                // Prompt a dialog giving the user a chance to confirm or cancel the clipboard capture...
                Object[] options = {"OK","CANCEL"};
                java.awt.Component parent = null;

                // Set up the message...
                javax.swing.JLabel panel = null;
                // The message is picked from the flavour flags in the same files, HTML, text,
                // image order as the capture.
                if(files==true) {
                    panel = new javax.swing.JLabel("Do you want to process the file(s) captured to the clipboard?");
                }else if(html==true) {
                    panel = new javax.swing.JLabel("Do you want to process the HTML captured to the clipboard?");
                }else if(text==true) {
                    panel = new javax.swing.JLabel("Do you want to process the text captured to the clipboard?");
                }else{
                    panel = new javax.swing.JLabel("Do you want to process the image captured to the clipboard?");
                }
                javax.swing.JOptionPane optionPane = new javax.swing.JOptionPane(panel);
                optionPane.setMessageType(javax.swing.JOptionPane.PLAIN_MESSAGE);
                optionPane.setOptionType(javax.swing.JOptionPane.OK_CANCEL_OPTION);
                optionPane.setOptions(options);
                optionPane.setInitialValue(options[0]);

                javax.swing.JDialog dialog = optionPane.createDialog(null, "ES Clipboard Monitor Image Capture");
                com.brivolor.gui.swing.GUIUtility.setAlwaysOnTop(dialog, true);
                dialog.setVisible(true);

                Object selectedValue = optionPane.getValue();
                // A closed dialog and any answer other than OK both count as a cancel.
                int n = -1;
                if(selectedValue == null)
                    n = JOptionPane.CLOSED_OPTION; // X'd out
                else{
                    if (selectedValue.equals(options[0]))
                        n = JOptionPane.YES_OPTION;
                    else
                        n = JOptionPane.NO_OPTION;
                }

                // The user cancelled or closed the dialog
                if(n!=JOptionPane.YES_OPTION) {
                    try
                    {

                        // On cancel, an image-only clipboard is swapped for its compatible form so
                        // the check above ignores it from then on. Text, HTML and file content are
                        // left alone and rely on the last* fields instead. Errors here are logged
                        // and the capture is still cancelled.
                        if((image!=false && (text==false && html==false && files==false))) {
                            // Replace the old image that cannot be used as input
                            java.awt.Image image0 = (java.awt.Image)com.brivolor.io.memory.ClipboardUtility.getRawClipboardData();
                            com.brivolor.io.memory.ClipboardUtility.replaceCompatibleImageClipboardData(image0, this);
                        }
                    }catch(Throwable t) {
                        Engine.log(t);
                    }
                    return;   // the rest of this!
                }

            }

            // Check if the demo/current license allows this engine to operate! Otherwise, throw exception
            java.io.Serializable smallImg = null;
            try
            {
                // Throws DataResourceException when the license does not allow the engine to run.
                // The capture is then dropped after an error dialog.
                useDemoLicense();
            }catch(com.brivolor.exception.DataResourceException dre) {
                try
                {
                    // As with a cancel, an image-only clipboard is replaced so the refused image
                    // is not retried on every check. A failure here is thrown in place of the
                    // license error dialog.
                    if((image!=false && (text==false && html==false && files==false))) {
                        // Replace the old image that cannot be used as input
                        java.awt.Image image0 = (java.awt.Image)com.brivolor.io.memory.ClipboardUtility.getRawClipboardData();
                        com.brivolor.io.memory.ClipboardUtility.replaceCompatibleImageClipboardData(image0, this);
                    }
                }catch(Throwable t) {
                    throw new DataResourceException(t.getMessage(), t);
                }
                GUIEngine.showErrorDialog(dre);
                return;
            }

            boolean clear = getClearClipboardAfterCapture();

            // Set before the clipboard is cleared or replaced. lostOwnership resets it when
            // another program takes the clipboard.
            setOwner(true);

            try
            {

                // This path runs only when no files, HTML or text were kept. The raw data must be
                // a BufferedImage; any other type fails the cast and surfaces as the
                // DataResourceException below, as does any clipboard error.
                if(image!=false && cb_html==null && cb_text==null && cb_files==null) {
                    // Retrieve the image from the clipboard
                    java.awt.image.BufferedImage image0 = (java.awt.image.BufferedImage)com.brivolor.io.memory.ClipboardUtility.getRawClipboardData();
                    // Put aside, so that it is not taken again; a clear follows once the driver is found
                    com.brivolor.io.memory.ClipboardUtility.replaceCompatibleImageClipboardData(image0, this);

                    // The encoded BMP must be a byte[], or it is rejected before delivery.
                    smallImg = com.brivolor.imaging.JAIEncoderUtility.encode(image0, com.brivolor.imaging.ImageFormat.BMP);
                }

            }catch(Throwable t) {

                throw new DataResourceException("An error occurred while attempting to retrieve from the clipboard: " + t.getMessage(), t);

            }

            byte[] bytes = null;

            // With no text, HTML or files, bytes holds the encoded image. For a file list bytes
            // stays null, because the files are passed by name and no temp file is written.
            if(cb_html==null && cb_text==null && cb_files==null){
                if(! (smallImg instanceof byte[])) {
                    throw new DataResourceException("The clipboard did not contain a valid image.");
                }
                bytes = (byte[])smallImg;
            }else {
                // Encode using the platform's default charset
                if(cb_files==null) {
                    if(cb_html!=null) {
                        bytes = cb_html.getBytes();
                    }else if(cb_text!=null) {
                        bytes = cb_text.getBytes();
                    }
                }
            }

            // Check if the engine name exists, if not an exception must be thrown
            String driver = getPrinterDriverEngineName();

            // Checked before the clipboard is cleared, so a capture that cannot be delivered stays there.
            if(driver==null) {
                throw new DataResourceException("There is no Printer Driver Engine name set for the Clipboard Engine.");
            }


            // A registered engine has restart() called before each delivery. Otherwise an engine
            // is built from "<XML directory>/<driver>.xml". A load failure, or an initializer of
            // another type, becomes a DataResourceException.
            Object object = EngineRegistry.getEngine(driver);
            if(object instanceof PrinterDriverEngine) {
                PrinterDriverEngine printer = (PrinterDriverEngine)object;
                printer.restart();
            }else if(object instanceof PrinterDriverLauncherEngine) {
                PrinterDriverLauncherEngine launcher = (PrinterDriverLauncherEngine)object;
                launcher.restart();
            }else{
                // Try to load from XML directory!
                try
                {
                    String dir = com.brivolor.engine.XMLEngine.getXMLDirectory();
                    EngineInitializer ei =
                        com.brivolor.engine.XMLEngine.getEngineInitializerFromXMLFile(dir + java.io.File.separator + driver + ".xml");

                    if(ei instanceof com.brivolor.storage.PrinterDriverEngineInitializer) {
                        object = new com.brivolor.storage.PrinterDriverEngine(driver);
                    }else if(ei instanceof com.brivolor.storage.PrinterDriverLauncherEngineInitializer) {
                        object = new com.brivolor.storage.PrinterDriverLauncherEngine(driver);
                    }else{
                        throw new com.brivolor.exception.DataResourceException("'"
                                                                               + driver
                                                                               + "' is not a valid PrinterDriverEngine or PrinterDriverLauncherEngine.");
                    }
                }catch(Throwable t){
                    throw new com.brivolor.exception.DataResourceException(t.getMessage(), t);
                }

            }

            // After clearing, lastHtml and lastText are reset so copying the same HTML or
            // text again is captured again. lastFiles is kept, so the same file list still
            // counts as a repeat.
            if(clear){
                com.brivolor.io.memory.ClipboardUtility.clearClipboard();
                // Reset the last clipboard
                lastHtml = null;
                lastText = null;
            }

            // Write the captured image, HTML or text to a temp file
            String tempFile = null;

            if(cb_files==null) {

                tempFile = com.brivolor.io.FileUtility.getTempFileName();

                try
                {
                    com.brivolor.io.FileUtility.write(tempFile, bytes);
                }catch(java.io.IOException ioe) {
                    throw new DataResourceException("An error occurred while trying to write the temp file '"
                                                    + tempFile
                                                    + "':"
                                                    + ioe.getMessage(), ioe);
                }catch(Throwable ioe) {
                    throw new DataResourceException("An error occurred while trying to write the temp file '"
                                                    + tempFile
                                                    + "':"
                                                    + ioe.getMessage(), ioe);
                }

            }

            // Determine the type that needs to be processed
            String[] fileNames = null;
            if(tempFile!=null) {
                fileNames = new String[1];
                fileNames[0] = tempFile;
            }else{
                int a = 0;
                // Sized for one name per clipboard entry. A directory's slot is reused by its
                // first file and the array grows by the rest, so 3 entries where the second is a
                // directory of 4 files give 3 + 4 - 1 = 6 names. An empty directory adds nothing,
                // and its slot stays null at the end.
                fileNames = new String[cb_files.length];
                for(int f=0;f<cb_files.length;f++) {
                    try
                    {
                        if(cb_files[f].isDirectory()==false) {
                            // Add as is!
                            fileNames[a] = cb_files[f].getCanonicalPath();
                            a++;
                        }else {
                            java.io.File[] subFiles = com.brivolor.io.FileUtility.getFiles(cb_files[f], (byte)0, true);
                            // Dump the files
                            if(subFiles!=null && subFiles.length > 0) {
                                // Increase the array; the directory's own slot is reused
                                fileNames = (String[])com.brivolor.io.ArrayUtility.changeArraySizeTo(fileNames, fileNames.length + subFiles.length - 1);
                                for(int z=0;z<subFiles.length;z++) {
                                    // Add the file name
                                    fileNames[a] = subFiles[z].getCanonicalPath();
                                    a++;
                                }
                            }
                        }
                    }catch(java.io.IOException ioe) {
                        throw new DataResourceException(ioe.getMessage(), ioe);
                    }
                }
            }

            
            // A plain image goes through the one-argument call. HTML and text temp files carry an
            // "html" or "txt" type hint, while a file list carries none. Any failure removes the
            // temp file and is rethrown as DataResourcePrimaryFunctionException.
            if(object instanceof PrinterDriverEngine) {
                PrinterDriverEngine pde = (PrinterDriverEngine)object;
                try
                {
                    if(cb_html==null && cb_text==null && cb_files==null) {
                        // Call print file op indicating plain image file!
                        pde.printFiles(fileNames);
                    }else{
                        if(cb_files!=null) {
                            pde.printFiles(fileNames, (String[])null, false, (String)null, false);
                        }else if(cb_html!=null){
                            // Tell the print op to treat this file as HTML
                            pde.printFiles(fileNames, (String[])null, false, "html", true);
                        }else if(cb_text!=null){
                            pde.printFiles(fileNames, (String[])null, false, "txt", true);
                        }
                    }
                }catch(Throwable t) {
                    removeFilesSafely(new String[] {tempFile});
                    throw new com.brivolor.exception.DataResourcePrimaryFunctionException(t.getMessage(), t);
                }

            }else if(object instanceof PrinterDriverLauncherEngine) {
                PrinterDriverLauncherEngine pde = (PrinterDriverLauncherEngine)object;
                try
                {
                    if(cb_html==null && cb_text==null && cb_files==null) {
                        // Launch with a plain image file!
                        pde.launch(fileNames);
                    }else{
                        if(cb_files!=null) {
                            pde.launch(fileNames, (String[])null, false, (String)null, false);
                        }else if(cb_html!=null){
                            // Tell the launch op to treat this file as HTML
                            pde.launch(fileNames, (String[])null, false, "html", true);
                        }else if(cb_text!=null){
                            pde.launch(fileNames, (String[])null, false, "txt", true);
                        }
                    }
                }catch(Throwable t) {
                    removeFilesSafely(new String[] {tempFile});
                    throw new com.brivolor.exception.DataResourcePrimaryFunctionException(t.getMessage(), t);
                }
            }

            // Cleanup the temp file!
            if(tempFile!=null) {
                // A delete failure is only logged, since the content has already been delivered.
                java.io.File f = new java.io.File(tempFile);
                if(f.exists()) {
                    try
                    {
                        com.brivolor.io.FileUtility.delete(f);
                    }catch(Throwable t) {
                        log(t);
                    }
                }
            }

        }

    }

    private void removeFilesSafely(String[] files) {
       for(int f=0;f<files.length;f++) {

            if(files[f] != null && com.brivolor.io.FileUtility.exists(files[f])) {
                try
                {
                    com.brivolor.io.FileUtility.delete(files[f]);
                }catch(Throwable t) {
                    log(t);
                }
            }
        }

    }

    /**
     * Built from a fresh no-arg instance. Returns null on BaseException.
     */
    public static String getStaticInitializerString()
    {
        try{
            EngineInitializer ei = null;
            ei = (new ClipboardMonitorEngine()).getDefaultEngineInitializer();
            return com.brivolor.io.xml.XMLUtility.encode(ei);
        }catch(BaseException ie){ return null; }
    }

    public static EngineInitializer getStaticInitializer()
    {
        try{
            EngineInitializer ei = null;
            ei = (new ClipboardMonitorEngine()).getDefaultEngineInitializer();
            return ei;
        }catch(BaseException ie){ return null; }
    }

    /**
     * This method returns the static version for the ClipboardMonitorEngine.
     * @return The static version for the ClipboardMonitorEngine.
     */
    public static String getVersion()
    {
        return "1.4.2";
    }

    public void setOwner(boolean value) {
        owner = value;
    }

    public boolean isOwner() {
        return owner;
    }

    /**
     * This method is called when ownership of the clipboard is taken by another process.
     * It marks this engine as no longer owning the clipboard.
     */
    public void lostOwnership(java.awt.datatransfer.Clipboard clipboard, java.awt.datatransfer.Transferable contents) {

        setOwner(false);
    }

    /**
     * When in standalone mode, this method can be used to launch the ES
     * Clipboard monitor.<br />
     * <br />
     * @param args The first argument is the name of the engine to start; when
     * missing, the default name is used.
     */
    public static void main(String[] args)
    {
        // The working directory serves as the XML directory only until the engine name resolves
        // its own directory below.
        try {
            
            // Start with the working directory as the XML directory
            com.brivolor.engine.XMLEngine.setXMLDirectory(com.brivolor.io.FileUtility.getWorkingDirectory());
            
            // Initialize the look and feel properties for the GUI engines
            com.brivolor.gui.swing.SkinLookAndFeelObject.init();
            
            // Without arguments, main calls itself with the default name. That call blocks in the
            // monitor or returns after logging a failure, so exit(0) runs only once it returns.
            if(args==null || args.length < 1) {
                // Initialize this application with the default name!
                String[] newArgs = new String[1];
                newArgs[0] = "Clipboard Monitor Engine";
                main(newArgs);
                // Once this instance closes, terminate the VM completely!
                System.exit(0);
            }
            
            // Define the product id and version for licensing
            com.brivolor.security.LicenseEngine.mp = "cme";
            com.brivolor.security.LicenseEngine.productVersion = getVersion();
            
            // args[0] is both the engine key and the name that locates its XML directory.
            String dir = com.brivolor.engine.XMLEngine.getEngineXMLFullPathName(args[0]);
            com.brivolor.engine.XMLEngine.setXMLDirectory(dir);
            String mainLog = com.brivolor.engine.XMLEngine.getXMLDirectory()
                + java.io.File.separator
                + "logs"
                + java.io.File.separator
                + "main"
                + ".log";

            // Logging starts in main.log because the engine's own log is named after the engine,
            // which exists only after construction.
            com.brivolor.io.Log.initialize(mainLog);
            
            com.brivolor.gui.swing.SkinLookAndFeelObject.init();
            
            ClipboardMonitorEngine cme = new ClipboardMonitorEngine(args[0]);
            
            String log = com.brivolor.engine.XMLEngine.getXMLDirectory()
                + java.io.File.separator
                + "logs"
                + java.io.File.separator
                + cme.getName()
                + ".log";
            // Switch to the engine's own log file
            com.brivolor.io.Log.initialize(log);
            
            // Close the splash if present
            try
            {
                com.brivolor.splash.Splash.hide();
            }catch(Throwable t){}
            
            // Start the monitoring thread
            cme.startClipboardMonitor(true);
            
        }catch(Throwable t) {
            Engine.log(t);
            GUIEngine.showFriendlyErrorDialog(t, "the ES Clipboard Monitor Engine");
        }
    }

}
