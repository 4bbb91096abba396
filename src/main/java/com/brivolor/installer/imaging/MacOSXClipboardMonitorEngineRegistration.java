/*
 * Registers an installed ES Clipboard Monitor. It finds the installed "License Engine.xml",
 * overwrites it with the copy bundled on this program's classpath, then constructs a LicenseEngine
 * for that folder. It first tries the Resources folder under the application folder, which
 * getApplicationFolderPath finds through getFolderPath's reflective Apple calls. Only if the file
 * is missing there does findLicenseEngineFile walk the disk from "/". Success, a failed search and
 * a caught error each end in a dialog and System.exit(0). chmod runs a console program and answers
 * its first password prompt from a Swing dialog.
 */
package com.brivolor.installer.imaging;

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

public final class MacOSXClipboardMonitorEngineRegistration {
	public static void main(String[] args) {
		try {

			ResourceReader licenseFile = new ResourceReader("/License Engine.xml");

			String installDir = null;
			String f = null;

			// Pass 0 tries the standard location and pass 1 the disk search. A pass that finds the
			// file breaks out with installDir and f set, and pass 1 exits when it finds none, so
			// after the loop f names an existing file.
			for(int i=0; i<2;i++) {
				installDir = null;
				boolean different = false;
				if(i<1) {
					installDir = getApplicationFolderPath();
				} else {
					installDir = findLicenseEngineFile("/");
					if (installDir!=null)
						different = true;
				}

				if (!different) {
					// The test reduces to installDir == null, so a non-null folder other than
					// /Applications is kept. Only a failed lookup, or a search with no hit, falls
					// back to "/Applications".
					if ((installDir==null || !installDir.equalsIgnoreCase("/Applications")) && installDir == null) {

						installDir = "/Applications";
					}

					// Example: "/Applications" becomes "/Applications//ES Clipboard Monitor/ES
					// Clipboard Monitor.app/Contents/Resources", and f then adds "/License
					// Engine.xml".
					installDir = installDir + File.separator + File.separator + "ES Clipboard Monitor/ES Clipboard Monitor.app/Contents/Resources";
				}

				f = installDir + File.separator + "License Engine.xml";
				File ft = new File(f);
				if (!ft.exists()) {


					if (i>=1) {
						GUIEngine.showMessageDialog("The clipboard monitor license information could not be found to register.",
								"Problem with Registration",
								null,
								300,
								100,
						true);
						System.exit(0);
					}

					continue;
				}
				// This is only a warning: the write below is still tried, and if it fails the
				// outer catch reports it.
				if (!ft.canWrite()) {
					GUIEngine.showMessageDialog("WARNING: May not have write permission to register the driver.  If registration fails, register as the system administrator.",
							"Problem with Registration",
							null,
							300,
							100,
							true);
				}
				break;
			}

			byte[] bytes=null;
			try {
				// Only a missing resource gets this dialog; other read errors reach the outer
				// handler.
				bytes = licenseFile.getBytes();
			} catch (FileNotFoundException fnfe) {
				// no need to throw this exception
				GUIEngine.showMessageDialog("No license could be found inside the registration installer.  Please contact 'info@vendor.example'.",
						"Problem with Registration",
						null,
						300,
						100,
						true);
				System.exit(0);
			}

			FileUtility.write(f, bytes);

			// The path is the written file's path without ".xml". The instance is not kept, so
			// only its constructor's effects count.
			new LicenseEngine(installDir + File.separator + "License Engine");

			GUIEngine.showMessageDialog("Registration is complete!",
					"ES Clipboard Monitor Registration",
					null,
					300,
					100,
					true);

			System.exit(0);

		} catch (Throwable t) {
			// Errors are logged and shown, and the exit status is 0, the same as on success.
			Engine.log(t);
			GUIEngine.showFriendlyErrorDialog(t, "the Mac OS X ES Clipboard Monitor Registration");
			System.exit(0);
		}
	}

	/**
	 * Searches the tree below the given folder for the license file and returns its folder, or null.
	 */
	private static String findLicenseEngineFile(String dir)
	throws DataResourceException {
		// Depth-first search. Directories are descended before any name check, so only a regular
		// file can match. The first match in listFiles order wins. An unlistable folder gives null
		// and is skipped, as is one whose name makes no valid path. A link to a folder is not
		// followed: it may lead back to an ancestor, as the boot volume's link under /Volumes does,
		// and its folder is reached by its own path.
		File f = new File(dir);
		File[] fs = f.listFiles();

		if (fs != null) {
			for (int i=0;i<fs.length;i++) {
				if (fs[i]!=null) {
					if (!fs[i].isFile()) {
						try {
							if (Files.isSymbolicLink(fs[i].toPath()))
								continue;
							// getCanonicalPath can throw IOException, which skips this entry like
							// an unreadable folder.
							String res = findLicenseEngineFile(fs[i].getCanonicalPath());
							if (res == null)
								continue;
							return res;
						} catch (IOException | InvalidPathException ioe) {
							continue;
						}
					}
					String n = fs[i].getName();
					if (n!=null && n.equals("License Engine.xml")) {
						// main takes this parent folder as installDir unchanged, so the license is
						// written beside the found file.
						String par = fs[i].getParent();
						GUIEngine.showMessageDialog("Found license file at '" + par + "'",
								"Registration",
								300,
								100);
						return par;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Starts the given program with its parameters, whatever program it is, and shows its output
	 * in a ConsoleProcessPanel. A null program raises DataResourceException, and any other failure
	 * is wrapped in one.
	 */
	public static void chmod(String program, String[] parameters)
	throws DataResourceException{

		try {
			if (program == null)
				throw new DataResourceException("Please supply a valid console program to execute.");

			String password=null;

			ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(program, parameters);
			cpe.setWriteToStandardStream(true);
			ConsoleProcessPanel cp = new ConsoleProcessPanel(cpe);
			cpe.addConsoleProcessListener(cp);
			cpe.start();

			// Polls the output every 10 ms until the process ends or prints "password:" in any
			// case. The loop breaks after the first dialog, so at most one prompt is answered.
			do {
				String val = cp.getText();

				if (val!=null && val.toLowerCase().indexOf("password:")>=0) {
					JPanel jp = new JPanel();
					jp.setLayout(new BorderLayout());

					JLabel ip = new JLabel("Password:           ");
					jp.add("West",  ip);

					JPasswordField jcb = new JPasswordField();
					jcb.setColumns(20);
					jp.add("East",  jcb);

					JScrollPane jsp = new JScrollPane(jp);

					final JOptionPane c = new JOptionPane();
					String buttons[] = new String[] { "Ok" };
					c.setOptions(buttons);

					if (buttons.length > 0 && buttons[0] != null) {
						c.setInitialValue(buttons[0]);
					}

					c.setMessage(jsp);
					JDialog jd = c.createDialog(jp, "Please Authenticate To Continue Install");
					jd.setModal(true);
					jd.setVisible(true);

					Object o = c.getValue();
					jd.dispose();

					// Only the Ok choice stores a password; closing the modal dialog another way
					// leaves it null, so nothing is sent.
					if (o!=null && o.equals(buttons[0])) {
						password = jcb.getText();
					}

					break;
				} else {
					Thread.sleep(10);
				}
			} while (!cp.isFinished());

			if (password != null) {
				Process proc = cp.getProcess();
				if (proc != null) {
					OutputStream outs = proc.getOutputStream();

					// The reply plus a line separator goes to the process's standard input, and
					// the method returns without waiting for the process to end.
					password = password + ResourceReader.getLineSeparator();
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
	 * Looks up a folder by Mac OS folder-kind code through reflection, so the Apple classes are
	 * needed only at run time. FileManager.findFolder returns a String, while the MRJ fallback
	 * returns a File, which is canonicalized. If both fail the result is null.
	 */
	public static String getFolderPath(int folderKind) {
		try {
			Class clazz = Class.forName("com.apple.eio.FileManager");
			Method m = clazz.getMethod("findFolder", new Class[] { Integer.TYPE });
			return (String)m.invoke(null, new Object[]{new Integer(folderKind)});
		} catch (Throwable t) {
			try {
				// fall back to the older MRJ file utilities
				Class clazz = Class.forName("com.apple.mrj.MRJFileUtils");
				Class macOsTypeClazz = Class.forName("com.apple.mrj.MRJOSType");
				Constructor c  = macOsTypeClazz.getConstructor(new Class[] { Integer.TYPE });
				Object macOsType = c.newInstance(new Object[] {new Integer(folderKind)});
				Method m = clazz.getMethod("findFolder", new Class[] { macOsTypeClazz });
				return ((java.io.File)m.invoke(null, new Object[] { macOsType })).getCanonicalPath();
			} catch (Throwable t1) {
				return null;
			}
		}
	}

	/**
	 * main falls back to /Applications when this returns null.
	 */
	public static String getApplicationFolderPath() {
		int kApplicationFolder = 1634758771;
		return getFolderPath(kApplicationFolder);
	}
}
