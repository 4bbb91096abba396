/*
 * Installs a printer driver on Mac OS only. It shows a note about needing the JDK and, if enabled,
 * a license that must be accepted. It then copies the installer jar's bytes into a new temporary
 * directory under /var/tmp and runs that jar as "sudo -S java -jar", retrying after failures.
 * executeProgramUsingConsole runs the installer and watches its console output for a password
 * prompt. It asks the user for the password in a dialog and writes the answer to the process's
 * standard input. Any throwable that reaches main's outer catch is shown as a friendly error
 * before the JVM exits with code 1.
 */
package com.brivolor.installer.printer;

import com.brivolor.exception.DataResourceException;
import com.brivolor.gui.swing.AccessibleLabel;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.ConsoleProcessExecutor;
import com.brivolor.io.ConsoleProcessPanel;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Holds only static methods; main drives the install and calls executeProgramUsingConsole for each
 * launch attempt.
 */
public final class MacOSXPrinterDriverInstallLauncher {
  /**
   * Reads args by position: args[0] is the installer jar resource, args[1] is a license resource
   * or the word "null" to skip the license, and any further arguments are passed on to the
   * installer jar. Every path ends the JVM with System.exit: 2 for a non-Mac system, 1 after a
   * caught error, and 0 otherwise.
   */
  public static void main(String[] args) {
    try {
      
    	 
  		String os = System.getProperty("os.name");
  		
  		// The test is a case-insensitive substring match, so "Mac OS X" passes; a missing os.name
  		// property is treated as not a Mac.
  		if(os == null || os.toLowerCase().indexOf("mac os") < 0) {
  			GUIEngine.showMessageDialog("Warning: This installer only works for Mac OS X.  Please find another installer for your appropriate operating system.", 
  					                    "Image Printer Driver Installer", 
  					                    null /* parent */, 
  					                    300 /* pixel width */, 
  					                    100 /* pixel height */, 
  					                    true /* center */);
  			System.exit(2);
  			return;
  		}
      
    	 GUIEngine.showMessageDialog("NOTE: For the driver to work properly, you must have Java installed as the JDK," + 
                                   " and the 'java' executable must be in the system path.", 
                                   "Image Printer Driver Installer", 
                                   null /* parent */, 
                                   300 /* pixel width */, 
                                   100 /* pixel height */, 
                                   true /* center */);
    	 
      ResourceReader jar = null;
      
      String customInstallerJar = null;
      String jarRes = null;
      // A non-empty args[0] is kept as customInstallerJar so the temp copy can reuse its file
      // name; jarRes keeps the name for the read-failure message.
      if (args != null && args.length > 0) {
        customInstallerJar = args[0];
        jarRes = customInstallerJar;
        jar = new ResourceReader(customInstallerJar);
      }
      else { // Otherwise, use the jar supplied with this main res
        jarRes = "/native/macosx/printer/es_macosx_printer_driver_installer.jar";
        jar = new ResourceReader(jarRes);
      }
      
 
    
      ResourceReader lic = null;
      boolean showLicense = true;
      
      // Only an explicit "null", in any case, turns the license off; with fewer than two arguments
      // the bundled license text is used.
      if (args != null && args.length > 1) {
        if (args[1] != null && args[1].equalsIgnoreCase("null")) {
          showLicense = false;
        }
        else {
          lic = new ResourceReader(args[1]);
        }
      }
      else {
        lic = new ResourceReader("/native/macosx/printer/license.txt");
      }
      
      if (showLicense) {
        JOptionPane licenseOptions = new JOptionPane();
        String[] licenseButtons = new String[] {
          "Agree",
          "Disagree"
        };
        licenseOptions.setOptions(licenseButtons);
        String licenseText = null;
        // An unreadable license resource is not fatal: showLicense drops to false and the install
        // continues without the agreement dialog.
        try {
          licenseText = new String(lic.getBytes());
        }
        catch(Throwable t) {
          // We'll take it
          showLicense = false;
        }
        if (showLicense) {
          if (licenseButtons.length > 0 &&
              licenseButtons[0] != null) {
            licenseOptions.setInitialValue(licenseButtons[0]);
          }
          AccessibleLabel licenseLabel = new AccessibleLabel(licenseText);
          JScrollPane licenseScrollPane = new JScrollPane(licenseLabel);
          licenseScrollPane.setPreferredSize(new Dimension(500, 400)); // X pixels, Y pixels
          licenseOptions.setMessage(licenseScrollPane);
          JDialog licenseDialog = licenseOptions.createDialog(null, "License Agreement");
          licenseDialog.setModal(true);
          licenseDialog.setVisible(true);
          // Only an equals match with "Agree" lets the install go on; "Disagree" or closing the
          // dialog exits with code 0.
          Object licenseChoice = licenseOptions.getValue();
          licenseDialog.dispose();
          boolean good = false;
          if (licenseChoice != null &&
              licenseChoice.equals(licenseButtons[0])
              ) {
            good = true;
          }
          if (!good) {
            System.exit(0);
          }
        }
      }
      
      // The installer jar is written out to a folder under /var/tmp that only this user can access
      FileUtility.setTempDirectory("/var/tmp");
      // createTempDirectory makes a new, uniquely named directory with this prefix on every run,
      // so files from earlier runs are not reused.
      String tmpDir = Files.createTempDirectory(Paths.get(FileUtility.getTempDirectory()), "es_printer_installer").toFile().getPath();
      
      
      byte[] bytes = null;
      
      String installerFilePath = null;
      
     if (customInstallerJar != null && customInstallerJar.length() > 0) {
        String jarFileName = customInstallerJar;
        // Scans backwards for the last slash or backslash so the temp copy keeps only the file
        // name; for "/Users/a/inst.jar" the scan stops at index 8 and gives "inst.jar".
        for (int i = customInstallerJar.length()-1; i > 0; i--) {
          if (customInstallerJar.charAt(i) == '\\' || 
              customInstallerJar.charAt(i) == '/') {
            jarFileName = customInstallerJar.substring(i+1);
            break;
          }
        }
        installerFilePath = tmpDir + File.separator + jarFileName;
      }
      else {
        installerFilePath = tmpDir + File.separator + "es_macosx_printer_driver_installer.jar";
      }
      // The whole jar is held in memory and written out before launching; a null or empty result
      // takes the else branch, whose exception the outer catch reports.
      bytes = jar.getBytes();
      if (bytes != null && bytes.length > 0) {
        FileUtility.write(installerFilePath, bytes);
        
        bytes = null;
        
        boolean done = false;
        int tryCount = 0;

          // "-S" makes sudo read the password from standard input, which is how
          // executeProgramUsingConsole supplies it; both arrays end with the jar path so extra
          // arguments follow it.
          String[] sudoParms = new String[] { "-S", "java", "-jar", installerFilePath };
          String[] javaParms = new String[] { "-jar", installerFilePath };
          
          // Drops the jar and license arguments and appends the rest to both launch arrays; for
          // args {a.jar, null, -x, y}, sudoParms becomes {-S, java, -jar, path, -x, y}. With one
          // or two arguments, both arrays keep their original contents.
          if (args != null && args.length > 0) {
            // Advance past the jar and license arguments
            if (args.length > 2) {
              // Then we have some more arguments to pass down the line
              String[] trimmedArgs = new String[args.length - 2];
              for (int i = 2; i < args.length; i++) {
                trimmedArgs[i-2] = args[i];
              }
              args = trimmedArgs;
            }
            else {
              // Then we have no more arguments to pass, so send a blank array
              args = new String[0];
            }
            
            String[] newparms = new String[sudoParms.length + args.length];
            for (int z = 0; z < sudoParms.length; z++) {
              newparms[z] = sudoParms[z];
            }
            for (int z = 0; z < args.length; z++) {
              newparms[z + sudoParms.length] = args[z];
            }
            sudoParms = newparms;
            
            
            newparms = new String[javaParms.length + args.length];
            for (int z = 0; z < javaParms.length; z++) {
              newparms[z] = javaParms[z];
            }
            for (int z = 0; z < args.length; z++) {
              newparms[z + javaParms.length] = args[z];
            }
            javaParms = newparms;
          }
          
        // Each pass is one launch attempt; a false result, from exit code 1 or a rejected
        // password, raises tryCount, and after six failed attempts the user is told the install
        // was aborted.
        do {
        
          boolean ok = false;
          
          try {
            ok = executeProgramUsingConsole("sudo",
                                            sudoParms
                                            );
          }
          catch (Throwable t) {
            try {
              ok = executeProgramUsingConsole("java",
                                              javaParms
                                              );
            }
            catch (Throwable t2) {
              // Both attempts failed, so report the first failure
              throw t;
            }
          }
          if (ok) {
            done = true;
            break;
          }
          else {
            tryCount++;
            if (tryCount > 5) {
              GUIEngine.showMessageDialog("Aborting installation because of errors.");
              break;
            }
          }
        } while (!done);
        // Reached both after success and after giving up, so the exit code is 0 in either case.
        System.exit(0);
      }
      else {
        // The outer catch wraps this exception, so the user sees the unreadable resource name in
        // the error dialog.
        throw new NullPointerException("The resource '"+jarRes+"' could not be read.");
      }
    }
    catch(Throwable t) {
      // Catches every Throwable, including errors from the dialogs, prints the stack trace, and
      // shows the message wrapped in a DataResourceException before exiting with code 1.
      t.printStackTrace();
      DataResourceException dre = new DataResourceException("An error occurred during install.  Please make sure a JDK is installed before trying again.  " + 
                                                         "Message: " + t.getMessage(), 
                                                         t);
      GUIEngine.showFriendlyErrorDialog(dre, "Image Printer Driver Installer Error");
      System.exit(1);
    }
  }
  
  
  
 
  
  /**
   * Puts program first and appends parms through ArrayUtility.appendToArray, runs it with
   * environmentVariables as its environment, and blocks until it ends. It prints the exit code and
   * then returns true whatever that code was. Failures to start, or an interrupt while waiting,
   * come back as DataResourceException.
   */
  public static boolean executeProgram(String program, String[] parms, String[] environmentVariables) throws DataResourceException {
    try {
      
      if (program == null) {
        throw new DataResourceException("Please supply a valid console program to execute.");
      }
      
      String[] progs = new String[] {program};// create an array
      progs = (String[])ArrayUtility.appendToArray(progs, parms);

      // With a null environment array, Runtime.exec lets the child inherit this process's
      // environment.
      Process proc = Runtime.getRuntime().exec(progs, environmentVariables);
      int wait = proc.waitFor();
         System.out.println(program + " had return code of " + String.valueOf(wait));
         
         
         
      return true;
    }
    catch(DataResourceException t) {
      throw t;
    }
    catch(Throwable t) {
      throw new DataResourceException(t.getMessage(), t);
    }
  }
  
  
  
  /**
   * Starts the program through ConsoleProcessExecutor, whose output collects in a
   * ConsoleProcessPanel, and polls that text every 10 ms. The first password prompt opens a dialog
   * and sends the answer to the process. A second prompt means the password was rejected, so the
   * method returns false. Once the process finishes, exit value 1 gives false. Cancel or closing
   * the password dialog exits the JVM with code 0.
   */
  public static boolean executeProgramUsingConsole(String program, String[] parameters) throws DataResourceException {
    try {
      
      if (program == null) {
        throw new DataResourceException("Please supply a valid console program to execute.");
      }
    
      ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(
                                                              program, 
                                                              parameters);
      cpe.setWriteToStandardStream(true);
      ConsoleProcessPanel cp = new ConsoleProcessPanel(cpe);
      boolean wroteOnce = false;
      cpe.addConsoleProcessListener(cp);
      cpe.start();
      
      String password = null;
  
      // The loop has no timeout; it ends only by a return, a thrown exception or System.exit.
      while(true) {
        String val = cp.getText();
        // The match is case-insensitive over the whole panel text, which is why the text is
        // cleared once the password is sent; otherwise the old prompt would be seen again and
        // taken as a rejection.
        if (val != null && val.toLowerCase().indexOf("password:") >= 0) {
          // We need to gather a password
          if (wroteOnce) {
            cpe.getProcess().destroy(); // ends the program that rejected the password, so the retry does not wait behind it
            return false; // The password was asked for again, so it was rejected
          }
          JPanel dialogPanel = new JPanel();
          dialogPanel.setLayout(new BorderLayout());
          JPanel userPanel = new JPanel();
          userPanel.setLayout(new BorderLayout());
          JLabel userLabel = new JLabel("User Name:           ");
          userPanel.add("West", userLabel);
          JTextField userField = new JTextField();
          userField.setColumns(20);
          userPanel.add("East", userField);
         
          String userName = "";
          
          userField.setText(userName);
          
          JPanel passwordPanel = new JPanel();
          passwordPanel.setLayout(new BorderLayout());
          JLabel passwordLabel = new JLabel("Admin Password:           ");
          passwordPanel.add("West", passwordLabel);
          JPasswordField passwordField = new JPasswordField();
          passwordField.setColumns(20);
          passwordPanel.add("East", passwordField);
          
          
          dialogPanel.add("Center", passwordPanel);
        
          JScrollPane scrollPane = new JScrollPane(dialogPanel);
          JOptionPane optionPane = new JOptionPane();
          String[] buttons = new String[] {
            "Ok",
            "Cancel"
          };
          optionPane.setOptions(buttons);
          if (buttons.length > 0 &&
              buttons[0] != null) {
            optionPane.setInitialValue(buttons[0]);
          }
          optionPane.setMessage(scrollPane);
          JDialog dialog = optionPane.createDialog(dialogPanel, "Please Authenticate To Continue Install");
          dialog.setModal(true);
          dialog.setVisible(true);
          Object choice = optionPane.getValue();
          dialog.dispose();
          
          // A null choice means the dialog was closed, and it is handled like Cancel.
          if (choice != null) {
        
            if (choice.equals(buttons[0])) {
              password = passwordField.getText();
            }
            else {
              // They pressed cancel or the window close button
              System.exit(0);
            }
          }
          else {
            System.exit(0);
          }
          
          wroteOnce = true;
          cp.setText("");
          
          // We'll send the password on down the line
          Process proc = cp.getProcess();
          if (proc != null) {
        
            OutputStream outs = proc.getOutputStream();
        
            // The line separator completes the input line so the waiting program reads the
            // password as a full line.
            password += ResourceReader.getLineSeparator();
            outs.write(password.getBytes());
            outs.flush();
           
          }
          
          
        } // End if a password was requested
        
        
        if (cp.isFinished()) {
          
          int ev = cpe.getExitValue();
          // Only exit value 1 counts as failure and also clears the panel text; any other code,
          // including other non-zero ones, is reported as success.
          if (ev == 1) {
            cp.setText("");
            return false;
          }
          else {
            return true;
          }
          
        }
        
        // A short sleep between polls keeps the loop from spinning while the process produces
        // output.
        Thread.sleep(10);
      }
      
    }
    catch(DataResourceException t) {
      throw t;
    }
    catch(Throwable t) {
      throw new DataResourceException(t.getMessage(), t);
    }
  }
  
  

}
