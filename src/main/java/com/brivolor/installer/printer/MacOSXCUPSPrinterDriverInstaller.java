/*
 * Installs a CUPS printer driver on macOS, driven by main and its positional arguments. main
 * checks the OS, picks older or newer cups-pdf resources by version, unpacks zips into /var/tmp
 * and the target folder, and rewrites bundled configuration paths for a custom folder. It then
 * registers the printer with lpadmin, opens the CUPS-PDF package, polls for its files, sets
 * permissions, writes CUPS configuration and runs a further installer jar. executeProgram runs
 * each command and getFolderPath finds the applications folder by reflection. Any failure reaches
 * one catch that removes the unpacked package folder, shows an error dialog and exits with status
 * 1.
 */
package com.brivolor.installer.printer;

import com.brivolor.data.StringValue;
import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.CompressionUtility;
import com.brivolor.io.ConsoleProcessExecutor;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.ResourceReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Installs the printer driver and software.  This installer must run on Mac OS X.
 *
 */

public final class MacOSXCUPSPrinterDriverInstaller {

	/**
	 * Arguments are positional. Index 0 names the driver zip resource, 1 equal to "oem" in any
	 * case skips the manual and the homepage, license and order files, 2 is a custom install
	 * folder, 3 the app bundle name, 4 the printer name, 5 text put into the
	 * consoleProgramToExecute element and 6 a replacement output directory. Each is optional, but
	 * a later one only counts when all earlier slots are present. Exit codes are 0 on success, 1
	 * on any error and 2 on another OS.
	 */
	public static void main(String[] args) {

		// Declared outside the try so the catch can delete the unpacked CUPS-PDF folder if a later
		// step fails.
		String cupstmpdir = null;
		try {

			String osn = System.getProperty("os.name");
			// The check is a case-insensitive search for "mac os" in os.name; a missing property
			// also counts as a mismatch.
			if (osn == null || osn.toLowerCase().indexOf("mac os") < 0) {//Do not allow executions on other operating systems.
				GUIEngine.showMessageDialog("Warning: This installer only works for Mac OS X.  Please find another installer for your appropriate operating system.", "Image Printer Driver Installer", null, 300,100, true);
				System.exit(2);
			}
			boolean notYosPlus = false;//True for OS X 10.9 and earlier.
			{
				String osVers = System.getProperty("os.version");
				if (osVers != null) {
					Engine.log("os.version=" + osVers);
					try {
						// Only the first two dot-separated parts are read: "10.9.5" gives 10 and
						// 9, so the flag is set, while "10.10" gives minor 10 and leaves it false;
						// a single part such as "11", or a non-numeric part, also leaves it false,
						// the latter after logging the exception.
						String[] bs = StringValue.splitIntoSubstrings(osVers, ".");
						if (bs.length > 1) {
							int major = Integer.parseInt(bs[0]);
							Engine.log("Major: " + bs[0]);
							int minor = Integer.parseInt(bs[1]);
							Engine.log("Minor: " + bs[1]);
							if (major <= 10 && minor <= 9) {
								Engine.log("Executing older cups-pdf for compatibility...");
								notYosPlus = true;
							}
						}
					} catch (Exception e) {
						Engine.log(e);
					}
				}
			}

			String customInstallDir = null;
			String customApp = null;

			// The pre-Yosemite flag swaps both the CUPS-PDF package zip and, below, the
			// cups-pdf.conf resource; cups-files.conf is only written when the flag is false.
			ResourceReader cupspdfinstaller = new ResourceReader("/native/macosx/printer/cups-pdf_installer.zip");
			if (notYosPlus) {
				cupspdfinstaller = new ResourceReader("/native/macosx/printer/cups-pdf_installer_pre_yosemite.zip");
			}

			ResourceReader postscriptcolorppd = new ResourceReader("/native/macosx/printer/PostscriptColor.ppd");
			ResourceReader driverzip = null;
			// Without arguments the demo driver zip is used; in OEM mode args[0] also supplies the
			// temp file name suffix further down.
			if (args != null && args.length > 0) {
				driverzip = new ResourceReader(args[0]);
			}
			else {
				driverzip = new ResourceReader("/native/macosx/printer/demo_printer_driver.zip");
			}

			ResourceReader cupsdpdfconf = new ResourceReader("/native/macosx/printer/cups-pdf.conf");
			if (notYosPlus) {
				cupsdpdfconf = new ResourceReader("/native/macosx/printer/cups-pdf_pre_yosemite.conf");
			}
			ResourceReader cupsdpdfconffiles = new ResourceReader("/native/macosx/printer/cups-files.conf");

			ResourceReader usermanual = null;
			ResourceReader f1 = new ResourceReader("/native/macosx/printer/brivolor_software_homepage.html");
			ResourceReader f2 = new ResourceReader("/native/macosx/printer/license.txt");
			ResourceReader f3 = new ResourceReader("/native/macosx/printer/order_es_image_printer_driver.html");

			boolean oem = false;
			if (args != null && args.length > 1 && args[1] != null && args[1].equalsIgnoreCase("oem")) {
				oem = true;
			}

			// usermanual stays null in OEM mode, and every later use of it sits behind the same
			// flag or a null check on the unpacked file name.
			if (!oem) {
				usermanual = new ResourceReader("/native/macosx/printer/user_manual.zip");
				f1 = new ResourceReader("/native/macosx/printer/brivolor_software_homepage.html");
				f2 = new ResourceReader("/native/macosx/printer/license.txt");
				f3 = new ResourceReader("/native/macosx/printer/order_es_image_printer_driver.html");
			}

			new ResourceReader("/native/macosx/printer/startup.zip");

			if (args != null && args.length > 2) {
				customInstallDir = args[2];
				// A trailing separator is added so later concatenation forms paths: "/opt/printer"
				// becomes "/opt/printer/". An empty argument makes charAt(-1) throw, which lands
				// in the outer catch.
				if (customInstallDir != null && customInstallDir.charAt(customInstallDir.length() - 1) != '/' && customInstallDir.charAt(customInstallDir.length() - 1) != '\\') {
					customInstallDir = customInstallDir + File.separator;
				}
			}
			if (args != null && args.length > 3) {
				customApp = args[3];
			}

			String targetPath = null;
				// The bundle name locates Contents/Resources inside the install folder and
				// replaces the default bundle name in rewritten files.
				if (customApp == null) customApp = "ES Image Printer Driver.app";
			//Redetermine application home path:
	        targetPath = getApplicationFolderPath();
	    	if (targetPath == null || !targetPath.equalsIgnoreCase("/Applications")) {
	    		if (targetPath == null) {
	    			targetPath = "/Applications";
	    		}
	    		else {
	    			customInstallDir = targetPath + File.separator + "Utilities" + File.separator + "es_image_printer_driver" + File.separator;
	    		}
	    		GUIEngine.showMessageDialog("Warning: The application path for the installer requires '/Applications'.  Create a symbolic link to the '" + targetPath + "' path to assure the product will work correctly.", "Image Printer Driver Installer", null, 300,100, true);

	    	}

			// Default install folder, without a trailing separator; a custom folder replaces it
			// and keeps its own trailing separator.
			targetPath = targetPath + File.separator + "Utilities" + File.separator + "es_image_printer_driver";
			if (customInstallDir != null) targetPath = customInstallDir; //A custom install folder takes the files that are rewritten below

			// Removing the old CUPS-PDF receipt is best effort: errors whose message contains
			// "file not found" are ignored, others are logged, and none stop the install.
			try { FileUtility.delete("/Library/Receipts/CUPS-PDF.pkg", true, false); } catch (Throwable ioe) { if (ioe.getMessage() == null || ioe.getMessage().toLowerCase().indexOf("file not found") < 0) Engine.log(ioe); };

			// Every temp file and the unpacked CUPS-PDF folder below are created under /var/tmp.
			FileUtility.setTempDirectory("/var/tmp");

			// createTempFile reserves a unique empty file, which the resource bytes then
			// overwrite; the file is deleted after unpacking.
			String cupspdfzip = File.createTempFile("cups-pdf_installer", ".zip", new File(FileUtility.getTempDirectory())).getPath();

			byte[] bs = cupspdfinstaller.getBytes();

			FileUtility.write(cupspdfzip, bs);
			bs = null;

			// The homepage, license and order files go straight into the install folder and are
			// skipped in OEM mode.
			if (!oem) {
				String f1s = targetPath + File.separator + "brivolor_software_homepage.html";
				bs = f1.getBytes();
				FileUtility.write(f1s, bs);
				bs = null;

				String f2s = targetPath + File.separator + "license.txt";
				bs = f2.getBytes();
				FileUtility.write(f2s, bs);
				bs = null;

				String f3s = targetPath + File.separator + "order_es_image_printer_driver.html";
				bs = f3.getBytes();
				FileUtility.write(f3s, bs);
				bs = null;
			}

			// The same PPD bytes go to a temp copy, deleted later, and to the CUPS model folder,
			// where the lpadmin -i option below reads it.
			bs = postscriptcolorppd.getBytes();
			String pps = File.createTempFile("PostscriptColor", ".ppd", new File(FileUtility.getTempDirectory())).getPath();
			FileUtility.write(pps, bs);

			String pps2 = "/usr/share/cups/model/PostscriptColor.ppd";
			FileUtility.write(pps2, bs);
			bs = null;

			// sudo -v refreshes sudo's cached credentials; it is repeated between the long steps,
			// and a failure is only printed.
			String[] sudoparams = new String[] { "-v"};
			try {
				executeProgram("sudo", sudoparams, null);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			String driverzipfile = null;

			if (oem) {
				String oemfile = args[0];

				// Keeps the part after the last slash or backslash, scanning down to index 1:
				// "/drivers/oem_driver.zip" gives "oem_driver.zip", the temp file suffix, giving a
				// name such as "oem123oem_driver.zip". A path with no separator is used whole.
				for (int o1 = args[0].length() - 1; o1 > 0; o1--) {
					if (args[0].charAt(o1) == '\\' || args[0].charAt(o1) == '/') {
						oemfile = args[0].substring(o1 + 1);
						break;
					}
				}

				driverzipfile = File.createTempFile("oem", oemfile, new File(FileUtility.getTempDirectory())).getPath();
			}
			else {
				driverzipfile = File.createTempFile("demo_printer_driver", ".zip", new File(FileUtility.getTempDirectory())).getPath();
			}

			bs = driverzip.getBytes();
			FileUtility.write(driverzipfile, bs);
			bs = null;

			String usermanualfile = null;
			if (!oem) {
				usermanualfile = File.createTempFile("user_manual", ".zip", new File(FileUtility.getTempDirectory())).getPath();
				bs = usermanual.getBytes();
				FileUtility.write(usermanualfile, bs);
				bs = null;
			}

			try {
				// The driver zip unpacks into the install folder; the rewrites below only run for
				// a custom folder and read files this unpacking must have placed inside the app
				// bundle.
				CompressionUtility.unzipFile(driverzipfile, targetPath);
				//Rewrite the default install paths in the bundled configuration files:
				if (customInstallDir != null) {
					FileReader fr = null;
					BufferedReader br = null;
					String l = null;
					StringBuffer sb = null;
					String resourcesDir = customInstallDir + File.separator + customApp + File.separator + "Contents" + File.separator + "Resources" + File.separator;
					String txtxmlEngineCFG = resourcesDir + "Image Directory Import Engine.xml";
					fr = new FileReader(txtxmlEngineCFG);
					br = new BufferedReader(fr);
					try {
						sb = new StringBuffer();
						while (true) {
							l = br.readLine();
							if (l == null) break;
							// The default path is replaced here without its trailing slash, so
							// "<outputDirectory>/Applications/Utilities/es_image_printer_driver</outputDirectory>"
							// becomes "<outputDirectory>/opt/p/</outputDirectory>", exactly the
							// text the args[6] replacement matches; these two replacements must
							// stay in this order.
							l = l.replaceAll("/Applications/Utilities/es_image_printer_driver", customInstallDir);
							if (args.length > 5) {
								// args[5] is inserted right after the opening tag, so it comes
								// before whatever the element already held.
								l = l.replaceAll("<consoleProgramToExecute>", "<consoleProgramToExecute>" + args[5]);
							}
							if (args.length > 6) {
								l = l.replaceAll("<outputDirectory>" + customInstallDir + "</outputDirectory>", "<outputDirectory>" + args[6] + "</outputDirectory>");
							}
							sb.append(l);
							sb.append("\n");
						}
					} finally {
						// Closing in finally frees the file handles even when a read fails; the
						// same read, replace and write pattern repeats for each file below.
						br.close();
						fr.close();
					}
					// The file is rewritten in place from the collected lines, each ending in a
					// newline.
					FileUtility.write(txtxmlEngineCFG, sb.toString().getBytes());

					// From here on the default path is matched with its trailing slash, which the
					// custom folder's own trailing separator replaces, and where shown the default
					// bundle name is swapped for customApp.
					String sxmlEngineCFG = resourcesDir + "es_print";
					fr = new FileReader(sxmlEngineCFG);
					br = new BufferedReader(fr);
					try {
						sb = new StringBuffer();
						while (true) {
							l = br.readLine();
							if (l == null) break;
							l = l.replaceAll("/Applications/Utilities/es_image_printer_driver/", customInstallDir);
							l = l.replaceAll("ES Image Printer Driver.app", customApp);
							sb.append(l);
							sb.append("\n");
						}
					} finally {
						br.close();
						fr.close();
					}
					FileUtility.write(sxmlEngineCFG, sb.toString().getBytes());

					sxmlEngineCFG = resourcesDir + "es_printjava";
					fr = new FileReader(sxmlEngineCFG);
					br = new BufferedReader(fr);
					try {
						sb = new StringBuffer();
						while (true) {
							l = br.readLine();
							if (l == null) break;
							l = l.replaceAll("/Applications/Utilities/es_image_printer_driver/", customInstallDir);
							l = l.replaceAll("ES Image Printer Driver.app", customApp);
							sb.append(l);
							sb.append("\n");
						}
					} finally {
						br.close();
						fr.close();
					}
					FileUtility.write(sxmlEngineCFG, sb.toString().getBytes());

					sxmlEngineCFG = resourcesDir + "File System Monitor Engine.xml";
					fr = new FileReader(sxmlEngineCFG);
					br = new BufferedReader(fr);
					try {
						sb = new StringBuffer();
						while (true) {
							l = br.readLine();
							if (l == null) break;
							l = l.replaceAll("/Applications/Utilities/es_image_printer_driver/", customInstallDir);
							sb.append(l);
							sb.append("\n");
						}
					} finally {
						br.close();
						fr.close();
					}
					FileUtility.write(sxmlEngineCFG, sb.toString().getBytes());

					sxmlEngineCFG = resourcesDir + "Printer Driver Launcher Engine.xml";
					fr = new FileReader(sxmlEngineCFG);
					br = new BufferedReader(fr);
					try {
						sb = new StringBuffer();
						while (true) {
							l = br.readLine();
							if (l == null) break;
							l = l.replaceAll("/Applications/Utilities/es_image_printer_driver/", customInstallDir);
							l = l.replaceAll("ES Image Printer Driver.app", customApp);
							sb.append(l);
							sb.append("\n");
						}
					} finally {
						br.close();
						fr.close();
					}
					FileUtility.write(sxmlEngineCFG, sb.toString().getBytes());
				}
			}
			catch (IOException ioe) {
				// Errors from unpacking and from any of the rewrites are reported under the driver
				// zip's name.
				throw new DataResourceException("An error occurred while trying to unzip '" + driverzipfile + "': " + ioe.getMessage(), ioe);
			}
			try {
				executeProgram("sudo", sudoparams, null);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			// A GUID-named folder keeps this run's unpacked package apart from others; assigning
			// it here lets both cleanup paths find it.
			cupstmpdir = FileUtility.getTempDirectory() + File.separator + GUIDUtility.generateGUIDString();
			try {
				CompressionUtility.unzipFile(cupspdfzip, cupstmpdir);
			} catch (IOException ioe) {
				throw new DataResourceException("An error occurred while trying to unzip '" + cupspdfzip + "': " + ioe.getMessage(), ioe);
			}

			// The user manual unpacks into the install folder before its zip is deleted just
			// below.
			if (usermanualfile != null) {
				try {
					CompressionUtility.unzipFile(usermanualfile, targetPath);
				} catch (IOException ioe) {
					throw new DataResourceException("An error occurred while trying to unzip '" + usermanualfile + "': " + ioe.getMessage(), ioe);
				}
			}

			// Temp copies are removed once unpacked; a failure here is only printed.
			try {
				File file = new File(driverzipfile);
				file.delete();
				new File(cupspdfzip).delete();
				new File(pps).delete();
				if (usermanualfile != null) new File(usermanualfile).delete();
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				executeProgram("sudo", sudoparams, null);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// tmp and tmp/cups are created under the install folder and later opened to all users.
			String accesstmp = targetPath + File.separator + "tmp";


			FileUtility.createDirectory(accesstmp);
			String cupsaccesstmp = targetPath + File.separator + "tmp" + File.separator + "cups";
			FileUtility.createDirectory(cupsaccesstmp);

			byte[] data = null;
			// The printer is registered before the cups-pdf backend named by the device URI is in
			// place; -E enables it, -u allow:all admits every user and -i attaches the PPD written
			// above. args[4] sets the printer name, otherwise ES_Image_Printer_Driver is used.
			if (args != null && args.length > 4) {
				String[] parms = new String[] {"-p", args[4], "-u", "allow:all", "-E", "-v", "cups-pdf://localhost", "-i", "/usr/share/cups/model/PostscriptColor.ppd"};

				data = ConsoleProcessExecutor.executeProgram("lpadmin", parms);
			}
			else {
				String[] parms = new String[] {"-p", "ES_Image_Printer_Driver", "-u", "allow:all", "-E", "-v", "cups-pdf://localhost", "-i", "/usr/share/cups/model/PostscriptColor.ppd"};

				data = ConsoleProcessExecutor.executeProgram("lpadmin", parms);
			}
			// lpadmin's result is not checked further: the returned bytes are printed only when
			// they contain "error" in any case.
			if (data != null && data.length > 0) {
				String res = new String(data);
				if (res.toLowerCase().indexOf("error") >= 0) System.out.println(res);
			}


			try {
				executeProgram("sudo", sudoparams, null);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			{
				// An old cups-pdf.conf is removed first, so the wait loop below only ends once the
				// package writes a fresh one; File.delete returns false rather than throwing when
				// the file is absent.
				File cf = new File("/etc/cups/cups-pdf.conf");
				try {
					cf.delete();
				} catch (Throwable t) {
				}
			}
			// The sudopass file in the bundle's Resources folder is passed as SUDO_ASKPASS. Since
			// execPass stays null, executeProgram takes the first array element as the program.
			// With a non-null environment array, Runtime.exec gives each child an environment
			// holding only that variable.
			String askpass = targetPath + "/" + customApp + "/Contents/Resources/sudopass";
			String execPass = null;

			String[] ev = new String[1];
			ev[0] = "SUDO_ASKPASS=" + askpass;


			String pkg = cupstmpdir + File.separator + "CUPS-PDF.pkg";


			// The output folder is made writable by all users before the package runs.
			String[] chmodCmd = new String[] {"chmod", "-v", "-R", "-L", "777", accesstmp};
			executeProgram(execPass, chmodCmd, ev);

			// Makes the unpacked package readable and executable by all users.
			chmodCmd = new String[] {"chmod", "-v", "-R", "-L", "755", cupstmpdir};
			executeProgram(execPass, chmodCmd, ev);


			String[] openCmd;
			// open hands the package to the system and returns without waiting for the install to
			// finish, which is why the loops below poll for its files.
			openCmd = new String[] {"open", pkg};
			executeProgram(execPass, openCmd, ev);



			//Wait until the CUPS-PDF package has installed its configuration file, then its backend (at most ten minutes in all: the user may cancel the package, or it may fail):
			int waited = 0;
			// waited counts one-second polls across both loops: if the configuration file appears
			// after 100 polls, the backend gets up to 500 more before the DataResourceException,
			// which the outer catch turns into the error dialog. Each loop sleeps one more second
			// after its file appears.
			while (true) {
				{
					File cf = new File("/etc/cups/cups-pdf.conf");
					if (cf.exists()) {
						Thread.sleep(1000);
						break;
					}
					else {
						if (++waited > 600) throw new DataResourceException("The CUPS-PDF package was not installed.");
						Thread.sleep(1000);
						continue;
					}
				}

			}

			//Wait until the cups-pdf backend is in place:
			while (true) {
				{
					File cf = new File("/usr/libexec/cups/backend/cups-pdf");
					if (cf.exists()) {

						Thread.sleep(1000);
						break;
					}
					else {
						if (++waited > 600) throw new DataResourceException("The CUPS-PDF package was not installed.");
						Thread.sleep(1000);
						continue;
					}
				}

			}

			// The recursive 755 also resets accesstmp, so its 777 has to be reapplied right after;
			// swapping the two commands would leave the output folder closed to other users.
			String[] cmd = new String[] {"chmod", "-v", "-R", "-L", "755", targetPath + File.separator };
			executeProgram(execPass, cmd, ev);
			chmodCmd = new String[] {"chmod", "-v", "-R", "-L", "777", accesstmp}; //Only the print output folder is writable by all
			executeProgram(execPass, chmodCmd, ev);

			// The bundled cups-pdf.conf, or its pre-Yosemite variant, replaces the file the
			// package just installed, and is then set to 644.
			byte[] newBs = cupsdpdfconf.getBytes();
			String s = "/etc/cups/cups-pdf.conf";
			FileUtility.write(s, newBs);
			cmd = new String[] {"chmod", "-v", "-R", "-L", "644", "/etc/cups/cups-pdf.conf"};
			executeProgram(execPass, cmd, ev);

			// cups-files.conf is written and set to 644 only on Yosemite or later.
			if (!notYosPlus) {
				byte[] newBs2 = cupsdpdfconffiles.getBytes();
				String s2 = "/etc/cups/cups-files.conf";
				FileUtility.write(s2, newBs2);
			}

			if (!notYosPlus) {
				String[] acmd = new String[] {"chmod", "-v", "-R", "-L", "644", "/etc/cups/cups-files.conf"};
				executeProgram(execPass, acmd, ev);
			}

			// The backend ends owned by root:wheel with mode 700.
			String[] bcmd = new String[] {"chmod", "-v", "-R", "-L", "700", "/usr/libexec/cups/backend/cups-pdf"};
			executeProgram(execPass, bcmd, ev);

			String[] ccmd = new String[] {"chown", "root:wheel", "/usr/libexec/cups/backend/cups-pdf"};
			executeProgram(execPass, ccmd, ev);

			String[] dcmd = new String[] {"chmod", "-v", "-R", "-L", "700", "/usr/libexec/cups/backend/cups-pdf"};
			executeProgram(execPass, dcmd, ev);

			// For a custom folder the cups-pdf.conf just written at s is rewritten in place. Only
			// lines longer than 47 characters change: the searched path is 48 characters long, so
			// shorter lines cannot hold it, and the bundle name is then left alone on those lines
			// too.
			if (customInstallDir != null) {
				FileReader fr = null;
				BufferedReader br = null;
				String l = null;
				StringBuffer sb = null;
				String resourcesDir = customInstallDir + File.separator + customApp + File.separator + "Contents" + File.separator + "Resources" + File.separator;
				fr = new FileReader(s);
				br = new BufferedReader(fr);
				try {
					sb = new StringBuffer();
					while (true) {
						l = br.readLine();
						if (l == null) break;
						if (l.length() > 47) {
							l = l.replaceAll("/Applications/Utilities/es_image_printer_driver/", customInstallDir);
							l = l.replaceAll("ES Image Printer Driver.app", customApp);
						}
						sb.append(l);
						sb.append("\n");
					}
				} finally {
					br.close();
					fr.close();
				}
				FileUtility.write(s, sb.toString().getBytes());
			}

			// The pdf2tiff installer jar is copied to a temp file and run with java -jar, given
			// the bundle's Contents/Resources/Java folder; the finally deletes the jar whether or
			// not it ran.
			ResourceReader installer = new ResourceReader("/native/macosx/printer/install_es_pdf2tiff.jar");

			bs = installer.getBytes();

			String pdf2tiffJar = File.createTempFile("install_es_pdf2tiff", ".jar", new File(FileUtility.getTempDirectory())).getPath();

			FileUtility.write(pdf2tiffJar, bs);

			try {
				cmd = new String[] {"java", "-jar", pdf2tiffJar, targetPath + "/" + customApp + "/Contents/Resources/Java"};
				executeProgram(execPass, cmd, ev);
			} finally {
				try {
					FileUtility.delete(pdf2tiffJar);
				} catch (Throwable tt) {
					tt.printStackTrace();
				}
			}

			// Cleanup on the success path; the catch repeats it on failure.
			if (cupstmpdir != null) {
				try {
					FileUtility.delete(cupstmpdir);
				} catch (Throwable tt) {
					tt.printStackTrace();
				}
			}

			// Reached once every step returns; command exit codes are printed by executeProgram
			// but not checked.
			GUIEngine.showMessageDialog("Installation is complete!", "Image Printer Driver Installer", null, 300,100, true);

			System.exit(0);

		} catch (Throwable t) {
			if (cupstmpdir != null) {
				try {
					FileUtility.delete(cupstmpdir);
				} catch (Throwable tt) {
					tt.printStackTrace();
				}
			}
			t.printStackTrace();
			GUIEngine.showFriendlyErrorDialog(t, "Image Printer Driver Installer Error");
			System.exit(1);
		}

	}
	/**
	 * Runs one external command and waits for it. With a null program the first element of parms
	 * becomes the program: {"chmod","-v","755",dir} runs chmod with "-v","755",dir, and parms
	 * becomes null when nothing is left. The exit code is only printed, e.g. "chmod and args
	 * '-v|755|dir' had return code of 0"; the method returns true whenever the process ran to
	 * completion and wraps any failure in a DataResourceException.
	 */
	public static boolean executeProgram(String program, String[] parms, String[] environmentVariables) throws DataResourceException {
		try {
			if (parms != null && program == null) {
				program = parms[0];
				parms = (String[]) ArrayUtility.removeFromArray(parms, 0);
				if (parms.length <= 0) parms = null;
			}
			String[] progs = new String[1];
			progs[0] = program;
			progs = (String[]) ArrayUtility.appendToArray(progs, parms);

			Process proc = Runtime.getRuntime().exec(progs, environmentVariables);
			//Both outputs are read to their end, so a long one (chmod -v -R) cannot fill its pipe and stop the program:
			new Thread(() -> { try { proc.getErrorStream().transferTo(OutputStream.nullOutputStream()); } catch (IOException e) { } }).start();
			proc.getInputStream().transferTo(OutputStream.nullOutputStream());

			int wait = proc.waitFor();
			String outwait = "";
			if (parms != null) {
				for (int i1 = 0; i1 < parms.length; i1++) {
					if (i1 > 0) {
						outwait = outwait + "|";
					}
					outwait = outwait + parms[i1];
				}
			}
			System.out.println(program + " and args '" + outwait + "' had return code of " + String.valueOf(wait));

			return true;
		} catch (Throwable t) {
			throw new DataResourceException(t.getMessage(), t);
		}
	}
	/**
	 * Looks up a macOS special folder by kind through reflection: first
	 * com.apple.eio.FileManager.findFolder(int), which returns a path string, then
	 * com.apple.mrj.MRJFileUtils.findFolder with an MRJOSType built from the same int, whose File
	 * result is made canonical. Any failure in either attempt, including a missing class, ends in
	 * null, which main treats as /Applications.
	 */
	public static String getFolderPath(int folderKind)
	{
	    try
	    {
	      Class clazz = Class.forName("com.apple.eio.FileManager");
	      Method m = clazz.getMethod("findFolder", new Class[] { Integer.TYPE });
	      return (String)m.invoke(null, new Object[] { new Integer(folderKind) });
	    }
	    catch (Throwable t)
	    {
	      try
	      {
	        Class clazz = Class.forName("com.apple.mrj.MRJFileUtils");

	        Class macOsTypeClazz = Class.forName("com.apple.mrj.MRJOSType");
	        Constructor c = macOsTypeClazz.getConstructor(new Class[] { Integer.TYPE });
	        Object macOsType = c.newInstance(new Object[] { new Integer(folderKind) });

	        Method m = clazz.getMethod("findFolder", new Class[] { macOsTypeClazz });
	        return ((File)m.invoke(null, new Object[] { macOsType })).getCanonicalPath();
	      }
	      catch (Throwable t2)
	      {
	        return null;
	      }
	    }
	}
	  /**
	   * Passes the applications-folder kind code to getFolderPath and returns its result, null
	   * when neither lookup works.
	   */
	  public static String getApplicationFolderPath()
	  {
	    int kApplicationFolder = 1634758771;

	    return getFolderPath(kApplicationFolder);
	  }


}
