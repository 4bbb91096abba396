package com.brivolor.installer.printer;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.io.ConsoleProcessExecutor;
import com.brivolor.io.ConsoleProcessPanel;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;
import com.brivolor.security.LicenseEngine;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

/**
 * Copies the bundled "License Engine.xml" into the installed driver's Resources folder to register
 * it.
 */
final public class MacOSXPrinterDriverRegistration {
	
	
	public static void main(String[] args) {
		try {
			ResourceReader licenseResource = new ResourceReader("/License Engine.xml");
			String installDir = null;
			String licensePath = null;
			boolean different = false;

			// We have a particular folder in mind
			for (int i = 0; i < 2; i++) {
				installDir = null;
				different = false;
				if (i >= 1) { // Then we have the option to choose any path in the system
					try {
						installDir = findLicenseEngineFile("/"); // EVEN RECURSIVE!
					} catch (StackOverflowError toe) {
						Engine.log(toe);
						GUIEngine.showMessageDialog("The printer driver license information could not be found to register.  The stack overflowed while trying to recurse the folders (do you have a symbolic link in a directory pointing to a parent?)", "Problem with Registration", null /*parent*/, 300, 100, true);
						System.exit(0);
					}
					if (installDir != null) {
						different = true;
					}
				} else {
					// Then just find the path of the default 'Applications' folder
					installDir = getApplicationFolderPath();
				}

				// A folder found by the search already holds the file and is used as is. Otherwise
				// the driver's path inside Applications is appended, with "/Applications" used
				// when the folder lookup returns null.
				if (!different) { // THEN WE HAVE TO ADD ON OUR OWN PATH ELEMENTS
					if (installDir == null) {
						installDir = "/Applications";
					}

					installDir += File.separator + "Utilities" + File.separator + "es_image_printer_driver/ES Image Printer Driver.app/Contents/Resources";
				}
				licensePath = installDir + File.separator + "License Engine.xml";

				File licenseFileHandle = new File(licensePath);
				// Only an existing license file is overwritten. A miss on the first pass moves to
				// the search, and a miss on the search ends with a message.
				if (!licenseFileHandle.exists()) {
					// Then we have to show them a warning and exit
					if (i >= 1) {
						GUIEngine.showMessageDialog("The printer driver license information could not be found to register.", "Problem with Registration", null /* parent */,
								300, /* pixel width */
								100, /* pixel height */
								true /* center */
						);
						System.exit(0);
					}

				} else {
					// Missing write permission only warns, and the write is still attempted.
					if (!licenseFileHandle.canWrite()) {
						GUIEngine.showMessageDialog("WARNING: May not have write permission to register the driver.  If registration fails, register as the system administrator.", "Problem with Registration", null /* parent */,
								300, /* pixel width */
								100, /* pixel height */
								true /* center */
						);
					}
					// Quit trying
					break;
				}
			}

			byte[] bytes = null;

			// A missing bundled license ends with a message. Other read errors go to the outer
			// handler.
			try {
				bytes = licenseResource.getBytes();
			} catch (FileNotFoundException fnfe) {
				GUIEngine.showMessageDialog("No license could be found inside the registration installer.  Please contact 'support@vendor.example'.", "Problem with Registration", null /* parent */,
						300, /* pixel width */
						100, /* pixel height */
						true /* center */
				);
				System.exit(0);
			}

			FileUtility.write(licensePath, bytes);

			// Try to register with the key file
			LicenseEngine licenseEngine = new LicenseEngine(installDir + File.separator + "License Engine");
			// The 'License Engine' file is now in the directory with the suffix '.xml'.

				GUIEngine.showMessageDialog("Registration is complete!", "ES Image Printer Driver Registration", null /*parent*/, 300, /*pixel width*/ 100, /*pixel height*/ true /*center*/);
				System.exit(0);
		} catch (Throwable t) {
			Engine.log(t);
			GUIEngine.showFriendlyErrorDialog(t, "the Mac OS X ES Image Printer Driver Registration");
			// Every failure exits with status 0 after the error dialog.
			System.exit(0);
		}

	}
	
	
	/**
	 * Depth-first search that returns the parent folder of the first file named exactly "License
	 * Engine.xml", or null. Folders that cannot be listed, or whose names make no valid path, are
	 * skipped. A link to a folder is not followed: it may lead back to an ancestor (the boot
	 * volume's link under /Volumes leads to /), and its folder is reached by its own path.
	 */
	private static String findLicenseEngineFile(String dir) throws DataResourceException {
	    
	    File f = new File(dir);
	    File[] fs = f.listFiles();
	    if (fs != null) {
	      for (int i = 0; i < fs.length; i++) {
	    	  
	    	  if (fs[i] != null) {
	    		  
		    	  
		        if (fs[i].isFile() == false) {
		          
		          try {
		            if (Files.isSymbolicLink(fs[i].toPath())) {
		              continue;
		            }
		            String res = findLicenseEngineFile(fs[i].getCanonicalPath());
		            
		            if (res != null) {
		              return res;
		            }
		            
		          }
		          catch(IOException | InvalidPathException ioe) {
		            // Catch this specialized exception, but rethrow any other
		            continue;
		          }
		          
		        }
		        else {
					String n = fs[i].getName();
					if (n != null && n.equals("License Engine.xml")) {
						String par = fs[i].getParent();

						GUIEngine.showMessageDialog("Found license file at '"+par+"'", "Registration", 300, 100);
						
						return par;
					}
		        }
	    	  }
	     
	    }
	   }
		return null;
	 
	  }
	
	
	
	
	/**
	 * Runs the program and waits for either its first "password:" prompt or its end. It asks for
	 * the password at most once and writes it only if Ok was pressed. It does not wait for the
	 * program to finish afterwards.
	 */
	public static void chmod(String program, String[] parameters) throws DataResourceException {
		try {
			
			if (program == null) {
				throw new DataResourceException("Please supply a valid console program to execute.");
			}

			String password = null;

			ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(
					program, 
					parameters);
			cpe.setWriteToStandardStream(true);
			ConsoleProcessPanel cp = new ConsoleProcessPanel(cpe);
			cpe.addConsoleProcessListener(cp);
			cpe.start();

			do {
				String val = cp.getText();
				if (val != null && val.toLowerCase().indexOf("password:") >= 0)
				{

				// We need to gather a password
				JPanel passwordPanel = new JPanel();
				passwordPanel.setLayout(new BorderLayout());
				JLabel passwordLabel = new JLabel("Password:           ");
				passwordPanel.add("West", passwordLabel);
				JPasswordField passwordField = new JPasswordField();
				passwordField.setColumns(20);
				passwordPanel.add("East", passwordField);
				JScrollPane passwordScroll = new JScrollPane(passwordPanel);
				JOptionPane passwordOptionPane = new JOptionPane();
				String[] buttons = new String[] {
					"Ok"
				};
				passwordOptionPane.setOptions(buttons);
				if (buttons.length > 0 &&
						buttons[0] != null) {
					passwordOptionPane.setInitialValue(buttons[0]);
				}
				passwordOptionPane.setMessage(passwordScroll);
				JDialog passwordDialog = passwordOptionPane.createDialog(passwordPanel, "Please Authenticate To Continue Install");
				passwordDialog.setModal(true);
				passwordDialog.setVisible(true);
				Object choice = passwordOptionPane.getValue();
				passwordDialog.dispose();
				if (choice != null) {
					if (choice.equals(buttons[0])) {
						password = passwordField.getText();
					}
				}

				// Leaves the polling loop after the first prompt. The password is written below,
				// outside the loop.
				break;
				}
				Thread.sleep(10);
			} while (!cp.isFinished());

			if (password != null) {
				Process proc = cp.getProcess();
				if (proc != null) {
					OutputStream outs = proc.getOutputStream();
					password += ResourceReader.getLineSeparator();
					outs.write(password.getBytes());
					outs.flush();
				}
			}



		} catch (DataResourceException t) {
			throw t;
		} catch (Throwable t) {
			throw new DataResourceException(t.getMessage(), t);
		}
	}
	
	
	/**
	 * Return a FSRef-compatible path to a Folder
	 *
	 * @param folderKind
	 *            an OSType equivalent to a Mac OS folder type code
	 */
	public static String getFolderPath(int folderKind) {

		// Uses reflection so the class loads even where the Apple-only file manager classes are
		// absent. It tries com.apple.eio.FileManager first, then the MRJ utilities, and returns
		// null if both fail.
		try {

			Class clazz = Class.forName("com.apple.eio.FileManager");
			Method m = clazz.getMethod("findFolder", int.class);
			return (String) m.invoke(null, new Integer(folderKind));

		} catch (Throwable t2) {
			// Fall back to the older MRJ file utilities
			try {
				Class clazz = Class.forName("com.apple.mrj.MRJFileUtils");
				Class macOsTypeClazz = Class.forName("com.apple.mrj.MRJOSType");
				Constructor constructor = macOsTypeClazz.getConstructor(
						new Class[] { int.class });
				Object macOsType = constructor.newInstance(new Object[] {
						new Integer(folderKind) });
				Method m = clazz.getMethod("findFolder", new Class[]
						{macOsTypeClazz});
				return ((File) m.invoke(null, new Object[] {
						macOsType})).
				getCanonicalPath();
			} catch (Throwable t) {
			}
		}

		return null;
	}

	/**
	 * Calls the {@link #getFolderPath(int)} with the Mac OS application folder type code.
	 */
	public static String getApplicationFolderPath() {
		
		// Packs the four characters into one int, first character in the high byte:
		// 'a','p','p','s' = 0x61,0x70,0x70,0x73 gives 0x61707073.
		int kApplicationFolder = ('a'<<24) + ('p'<<16) + ('p'<<8) + ('s'<<0);

		return getFolderPath(kApplicationFolder);
	}
	
	
	
	

}
