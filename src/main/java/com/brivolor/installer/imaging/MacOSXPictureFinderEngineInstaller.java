/*
 * Puts ES Picture Finder on disk under an "ES Picture Finder" folder in the application folder. It
 * writes the bundled HTML and license files there, stages the product and user-manual zips as temp
 * files in /private/tmp, unzips both into the folder and deletes the staged zips. Last, it runs
 * sudo chmod -R 755 on the folder. chmod starts sudo and answers its password prompts from a Swing
 * dialog. main calls it with "-v" between steps to refresh sudo's cached credentials, then with
 * "-S" for the permission change.
 */
package com.brivolor.installer.imaging;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.io.CompressionUtility;
import com.brivolor.io.ConsoleProcessExecutor;
import com.brivolor.io.ConsoleProcessPanel;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

/**
 * Installs ES Picture Finder into the Mac OS X applications folder.
 */
public final class MacOSXPictureFinderEngineInstaller {

	public static void main(String[] args) {
		try {
			String customInstallDir = null;
			String customApp = null;
			ResourceReader zip = null;

			// A first argument replaces the bundled demo zip with another resource path; the
			// manual, pages and license always come from the bundled resources.
			if (args!=null && args.length>0) {
				zip = new ResourceReader(args[0]);
			} else {
				zip = new ResourceReader("/native/macosx/picture_finder/demo_picture_finder_engine.zip");
			}

			ResourceReader userMan = new ResourceReader("/native/macosx/picture_finder/user_manual.zip");
			ResourceReader homepage = new ResourceReader("/native/macosx/picture_finder/brivolor_software_homepage.html");
			ResourceReader license = new ResourceReader("/native/macosx/picture_finder/license.txt");
			ResourceReader orderPage = new ResourceReader("/native/macosx/picture_finder/order_es_picture_finder_engine.html");

			String installDir = null;

			customApp = "ES Picture Finder.app";
			installDir = getApplicationFolderPath();
			// Any result other than /Applications, including null, shows the warning, and null is
			// first replaced by /Applications. Example: a reported "/Volumes/Data/Applications" is
			// kept and named in the warning.
			if (installDir==null || !installDir.equalsIgnoreCase("/Applications")) {
				if (installDir == null)
					installDir = "/Applications";
				GUIEngine.showMessageDialog("Warning: The application path for the installer requires '/Applications'.  Create a symbolic link to the '" +
						installDir + "' path to assure the product will work correctly.",
						"Picture Finder Installer",
						300,
						100);
			}
			installDir = installDir + File.separator + "ES Picture Finder";

			// The temp zips below are created in this folder through getTempDirectory.
			FileUtility.setTempDirectory("/private/tmp");

			byte[] bytes=null;

			String homepageFile = installDir + File.separator + "brivolor_software_homepage.html";
			// These three writes happen before any unzip, and an exception from reading or writing
			// ends the install through the outer catch.
			bytes = homepage.getBytes();
			FileUtility.write(homepageFile, bytes);
			bytes=null;

			String licenseFile = installDir + File.separator + "license.txt";
			bytes = license.getBytes();
			FileUtility.write(licenseFile, bytes);
			bytes=null;

			String orderPageFile = installDir + File.separator + "order_es_picture_finder_engine.html";
			bytes = orderPage.getBytes();
			FileUtility.write(orderPageFile, bytes);
			bytes=null;

			String[] validateParams = { "-v" };
			try {
				// sudo -v asks for the password if needed and refreshes sudo's credential cache. A
				// failure is only logged, so the install goes on.
				chmod("sudo", validateParams);
			} catch (Throwable t) {
				Engine.log(t);
			}

			// move the zip to the tmp file
			String zipFile = null;
			zipFile = File.createTempFile("demo_picture_finder_engine", ".zip", new File(FileUtility.getTempDirectory())).getPath(); // a fresh file: the folder is shared
			bytes = zip.getBytes();
			FileUtility.write(zipFile, bytes);

			bytes=null;

			String userManFile = null;
			userManFile = File.createTempFile("user_manual", ".zip", new File(FileUtility.getTempDirectory())).getPath();
			bytes = userMan.getBytes();
			FileUtility.write(userManFile, bytes);

			bytes=null;

			try {
				// An IOException is rewrapped with the zip path and ends the install through the
				// outer catch, leaving both staged zips in place.
				CompressionUtility.unzipFile(zipFile,
						installDir);
			} catch (IOException ioe) {
				throw new DataResourceException("An error occurred while trying to unzip '" + zipFile + "': " + ioe.getMessage(), ioe);
			}

			try {
				chmod("sudo", validateParams);
			} catch (Throwable t) {
				Engine.log(t);
			}

			// The user manual is expanded beside the product and the staged zips are removed.
			// Errors are logged and do not stop the install.
			try {
				// The delete results are ignored, and if the manual's unzip throws, its staged zip
				// is not deleted.
				File f = new File(zipFile);
				f.delete();
				CompressionUtility.unzipFile(userManFile, installDir);
				new File(userManFile).delete();
			} catch (Throwable ioe) {
				Engine.log(ioe);
			}

			try {
				// Repeated refreshes keep sudo's cached credentials current before the final sudo
				// -S call.
				chmod("sudo", validateParams);
			} catch (Throwable t) {
				Engine.log(t);
			}

			String[] params=null;
			byte[] result=null;

			try {
				chmod("sudo", validateParams);
			} catch (Throwable t) {
				Engine.log(t);
			}

			// sudo -S reads the password from standard input, which is where chmod writes it.
			// chmod -R sets 755 on the whole tree, and -L follows symbolic links met while
			// recursing.
			String[] chmodParams = new String[] {
					"-S", "chmod", "-v", "-R", "-L", "755", installDir + File.separator
			};

			// Unlike the refresh calls, this call has no local catch, so a failure reaches the
			// outer handler and skips the completion dialog.
			chmod("sudo",
					chmodParams);

			GUIEngine.showMessageDialog("Installation is complete!",
					"Picture Finder Installer",
					null,
					300,
					100,
					true);


			System.exit(0);

		} catch (Throwable t) {
			// Errors are logged and shown, and the exit status is 0, the same as on success.
			Engine.log(t);
			GUIEngine.showFriendlyErrorDialog(t, "Picture Finder Installer");
			System.exit(0);
		}
	}

	/**
	 * Starts the given program, whatever program it is, and answers every password prompt in its
	 * output until the process ends. A null program raises DataResourceException, and any other
	 * failure is wrapped in one.
	 */
	public static void chmod(String program, String[] parameters)
	throws DataResourceException{

		try {
			if (program == null)
				throw new DataResourceException("Please supply a valid console program to execute.");

			String password=null;

			ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(program, parameters);
			cpe.setWriteToStandardStream(true);
			final ConsoleProcessPanel cp = new ConsoleProcessPanel(cpe);
			cpe.addConsoleProcessListener(cp);
			cpe.start();

			// Each pass reads the captured output. A "password:" match in any case opens the
			// dialog and falls through to send the answer; otherwise the loop sleeps 10 ms and
			// starts over at once while the process still runs.
			for (;;) {
				String val = cp.getText();
				if (val!=null && val.toLowerCase().indexOf("password:")>=0) {
					JPanel jp = new JPanel();
					jp.setLayout(new BorderLayout());

					JLabel label = new JLabel("Password:           ");
					jp.add("West",  label);

					JPasswordField passwordField = new JPasswordField();
					passwordField.setColumns(20);
					jp.add("East",  passwordField);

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

					if (o!=null && o.equals(buttons[0])) {
						// Only the Ok choice sets password. If the dialog closes another way, the
						// panel text is not cleared, so the next pass asks again.
						password = passwordField.getText();
					}
				} else {
					Thread.sleep(10);
					if (!cp.isFinished()) {
						continue;
					}
				}

				if (password != null) {
					Process proc = cp.getProcess();
					if (proc != null) {
						OutputStream outs = proc.getOutputStream();

						// The reply plus a line separator goes to the process's standard input.
						// The panel text is then cleared so the same prompt is not matched again.
						password = password + ResourceReader.getLineSeparator();
						outs.write(password.getBytes());
						outs.flush();
						cp.setText("");
					}
				}

				// The loop ends only once the panel reports the process finished; between prompt
				// passes it waits 100 ms.
				if (cp.isFinished()) {
					break;
				}

				Thread.sleep(100);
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
	 * A null result, when neither API works, makes main fall back to /Applications.
	 */
	public static String getApplicationFolderPath() {
		int kApplicationFolder = 1634758771;
		return getFolderPath(kApplicationFolder);
	}

}
