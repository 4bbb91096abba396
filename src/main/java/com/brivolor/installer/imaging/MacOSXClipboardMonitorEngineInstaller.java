package com.brivolor.installer.imaging;

import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.io.CompressionUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * An installer that performs an install of the clipboard monitor on Mac OS X.
 */
public final class MacOSXClipboardMonitorEngineInstaller {
  /**
   * Performs an install.
   */
  public static void main(String[] args) {
    try {
      String customInstallDir = null;
      String customApp = null;

      // An argument names the application zip to install instead of the bundled demo one.
      ResourceReader zip = null;

      // If we supply a zip argument, use that to override the values.
      if (args != null && args.length > 0)
        zip = new ResourceReader(args[0]);
      else
        zip = new ResourceReader("/native/macosx/clipboard_monitor/demo_clipboard_monitor_engine.zip");

      ResourceReader userMan = new ResourceReader("/native/macosx/clipboard_monitor/user_manual.zip");

      ResourceReader f1 = new ResourceReader("/native/macosx/clipboard_monitor/brivolor_software_homepage.html");
      ResourceReader f2 = new ResourceReader("/native/macosx/clipboard_monitor/license.txt");
      ResourceReader f3 = new ResourceReader("/native/macosx/clipboard_monitor/order_es_clipboard_monitor_engine.html");

      String installDir = null;
      customApp = "ES Clipboard Monitor.app";

      // Call this code to get the installation directory.
      installDir = getApplicationFolderPath();
      // Only a warning: installation continues into whatever folder was found, falling back to
      // /Applications when the lookup returns null.
      if (installDir == null || !installDir.equalsIgnoreCase("/Applications")) {
        if (installDir == null)
          installDir = "/Applications";

        GUIEngine.showMessageDialog("Warning: The application path for the installer requires '/Applications'.  " +
                                    "Create a symbolic link to the '" + installDir +
                                    "' path to assure the product will work correctly.", "Clipboard Monitor Installer",
                                    300, 100);
      }

      // All helper files and the unzipped application go into this subfolder.
      installDir += (File.separator + "ES Clipboard Monitor");
      // The two zip files below are staged here, each in a fresh file: the folder is shared.
      FileUtility.setTempDirectory("/private/tmp");

      byte[] bytes = null;
      String f1File = installDir + File.separator + "brivolor_software_homepage.html";
      bytes = f1.getBytes();
      FileUtility.write(f1File, bytes);

      bytes = null;
      String f2File = installDir + File.separator + "license.txt";
      bytes = f2.getBytes();
      FileUtility.write(f2File, bytes);

      bytes = null;
      String f3File = installDir + File.separator + "order_es_clipboard_monitor_engine.html";
      bytes = f3.getBytes();
      FileUtility.write(f3File, bytes);

      bytes = null;
      String[] validateParams = { "-v" };
      // sudo -v only refreshes cached credentials; failures here and in the repeated calls below
      // are logged and ignored so the install goes on.
      try { chmod("sudo", validateParams); } catch (Throwable t) { com.brivolor.engine.Engine.log(t); }

      String zipFile = null;
      zipFile = File.createTempFile("demo_clipboard_monitor_engine", ".zip", new File(FileUtility.getTempDirectory())).getPath();

      bytes = zip.getBytes();
      FileUtility.write(zipFile, bytes);
      bytes = null;

      String userManFile = null;
      userManFile = File.createTempFile("user_manual", ".zip", new File(FileUtility.getTempDirectory())).getPath();
      bytes = userMan.getBytes();
      FileUtility.write(userManFile, bytes);
      bytes = null;

      // Unzip the application into the install directory.
      try {
        // An unzip failure is rethrown with the zip path and ends the install through the outer
        // catch.
        CompressionUtility.unzipFile(zipFile, installDir);
      } catch (IOException ioe) {
        throw new com.brivolor.exception.DataResourceException("An error occurred while trying to unzip '" + zipFile +
                                                               "': " + ioe.getMessage(), ioe);
      }

      try { chmod("sudo", validateParams); } catch (Throwable t) { com.brivolor.engine.Engine.log(t); }

      // Remove this file from the temp directory; expand the user manual beside the product and remove it too.
      try { File f = new File(zipFile); f.delete(); CompressionUtility.unzipFile(userManFile, installDir); new File(userManFile).delete(); } catch (Throwable ioe) { com.brivolor.engine.Engine.log(ioe); }

      try { chmod("sudo", validateParams); } catch (Throwable t) { com.brivolor.engine.Engine.log(t); }

      String[] parms0 = null;
      byte[] result = null;

      try { chmod("sudo", validateParams); } catch (Throwable t) { com.brivolor.engine.Engine.log(t); }

      // Update all file permissions in the install directory.
      String[] chmodParams = { "-S", "chmod", "-v", "-R", "-L", "755", installDir + File.separator };
      // Unlike the earlier calls this one is not caught: -S makes sudo read the password from
      // standard input, which chmod supplies, and a failure reaches the error dialog.
      chmod("sudo", chmodParams);

      GUIEngine.showMessageDialog("Installation is complete!", "Clipboard Monitor Installer", null, 300, 100, true);

      // Exits with status 0 on success and, in the catch below, after an error too.
      System.exit(0);
    } catch (Throwable t) {
      com.brivolor.engine.Engine.log(t);

      GUIEngine.showFriendlyErrorDialog(t, "Clipboard Monitor Installer");
      System.exit(0);
    }
  }// End of method main.

  /**
   * Runs any console program, not only chmod, and blocks until it finishes, answering password
   * prompts through a dialog.
   */
  public static void chmod(String program, String[] parameters) throws com.brivolor.exception.DataResourceException {
    try {
      if (program == null)
        throw new com.brivolor.exception.DataResourceException("Please supply a valid console program to execute.");

      // If you pass in sudo to run something, make sure to pass in the -S (you will be prompted) or -k (refresh a
      // session) parameters.
      String password = null;
      // Start the application.
      com.brivolor.io.ConsoleProcessExecutor cpe = new com.brivolor.io.ConsoleProcessExecutor(program, parameters);
      cpe.setWriteToStandardStream(true);

      com.brivolor.io.ConsoleProcessPanel cp = new com.brivolor.io.ConsoleProcessPanel(cpe);
      cpe.addConsoleProcessListener(cp);
      cpe.start();
      // Wait for the process to finish.
      while (true) {
        String val = cp.getText();
        // The whole console output is searched, so a prompt is detected whenever "password:"
        // appears in it, in any case.
        if (val != null && val.toLowerCase().indexOf("password:") >= 0) {
          // If the system has prompted us for a password, show an authentication dialog.
          {
            javax.swing.JPanel jp = new javax.swing.JPanel();
            jp.setLayout(new java.awt.BorderLayout());

            javax.swing.JLabel label = new javax.swing.JLabel("Password:           ");
            jp.add(java.awt.BorderLayout.WEST, label);

            javax.swing.JPasswordField passwordField = new javax.swing.JPasswordField();
            passwordField.setColumns(20);

            jp.add(java.awt.BorderLayout.EAST, passwordField);

            javax.swing.JScrollPane jsp = new javax.swing.JScrollPane(jp);
            javax.swing.JOptionPane c = new javax.swing.JOptionPane();

            String[] buttons = { "Ok" };
            c.setOptions(buttons);
            if (buttons.length > 0 && buttons[0] != null)
              c.setInitialValue(buttons[0]);

            c.setMessage(jsp);
            javax.swing.JDialog jd = c.createDialog(jp, "Please Authenticate To Continue Install");
            jd.setModal(true);
            jd.setVisible(true);

            Object o = c.getValue();
            jd.dispose();

            // If the user pressed ok, use the entered password.
            if (o != null && o.equals(buttons[0]))
              password = passwordField.getText();
          }
        } else {
          // With no prompt, polls every 10 ms until the process finishes, then falls through to
          // the finish check below.
          Thread.sleep(10);
          if (!cp.isFinished())
            continue;
        }

        // Stays null until OK has been pressed in the dialog, so nothing is written before that.
        if (password != null) {
          // Pipe the password into the process.
          Process proc = cp.getProcess();
          if (proc != null) {
            java.io.OutputStream outs = proc.getOutputStream();
            // The line separator ends the entry so the program reads it as a complete line.
            password = password + ResourceReader.getLineSeparator();
            outs.write(password.getBytes());
            outs.flush();
            cp.setText("");
          }
        }

        // If the process is finished, return out of this method.
        if (cp.isFinished())
          return;

        Thread.sleep(100);
      }
    } catch (com.brivolor.exception.DataResourceException t) {
      // Rethrown unchanged so it is not wrapped a second time by the catch below.
      throw t;
    } catch (Throwable t) {
      throw new com.brivolor.exception.DataResourceException(t.getMessage(), t);
    }
  }// End of method chmod.

  /**
   * This method returns the path to the folder specified.
   * @param folderKind The Macintosh four character OSType code for the folder type required.
   * @see #getApplicationFolderPath()
   */
  public static String getFolderPath(int folderKind) {
    // Use reflection to get around compile and link time problems. Tries com.apple.eio.FileManager first, then falls
    // back to com.apple.mrj.MRJFileUtils.
    try {
      // Reflection avoids a compile-time dependency; this API returns the path as a String.
      Class clazz = Class.forName("com.apple.eio.FileManager");
      Method m = clazz.getMethod("findFolder", new Class[] { Integer.TYPE });

      return (String)m.invoke(null, new Object[] { new Integer(folderKind) });
    } catch (Throwable t) {
      try {
        // The fallback API takes an MRJOSType and returns a File, converted here to its canonical
        // path.
        Class clazz = Class.forName("com.apple.mrj.MRJFileUtils");
        Class macOsTypeClazz = Class.forName("com.apple.mrj.MRJOSType");

        Constructor c = macOsTypeClazz.getConstructor(new Class[] { Integer.TYPE });
        Object macOsType = c.newInstance(new Object[] { new Integer(folderKind) });

        Method m = clazz.getMethod("findFolder", new Class[] { macOsTypeClazz });

        return ((File)m.invoke(null, new Object[] { macOsType })).getCanonicalPath();
      } catch (Throwable t1) { }
    }

    // Reached only when both lookups fail; every error from them is swallowed.
    return null;
  }// End of static method getFolderPath.

  public static String getApplicationFolderPath() {
    // Packs the four characters into one int, high byte first: 'a', 'p', 'p', 's' give 0x61707073.
    int kApplicationFolder = ('a' << 24) + ('p' << 16) + ('p' << 8) + ('s' << 0);
    return getFolderPath(kApplicationFolder);
  }
}// End of class MacOSXClipboardMonitorEngineInstaller.
