package com.brivolor.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Static helpers only. The protected constructor prevents instantiation outside the package and
 * subclasses.
 */
public class FileCopier {
	protected FileCopier() {
	}

	private static boolean useMemoryMapped = false;

	/**
	 * Copies a file to the specified destination.
	 * @param sourceFileName the file to copy
	 * @param destFileName the name of the destination file
	 * @return always 0.
	 * @throws NullPointerException if the specified sourceFileName is null
	 * @throws IOException if unable to perform the copy
	 */
	public static long copy(String sourceFileName, String destFileName)  throws NullPointerException, IOException {
		return copy(FileUtility.getSafeFile(new File(sourceFileName)), FileUtility.getSafeFile(new File(destFileName)));
	}

	/**
	 * Copies a file to the specified destination.
	 * @param sourceFileName the file to copy
	 * @param destFile the destination file
	 * @return always 0.
	 * @throws NullPointerException if the specified sourceFileName is null
	 * @throws IOException if unable to perform the copy
	 */
	public static final long copy(String sourceFileName, File destFile)  throws NullPointerException, IOException {
		return copy(FileUtility.getSafeFile(new File(sourceFileName)), destFile);
	}

	/**
	 * Copies a file to the specified destination.
	 * @param sourceFile the file to copy
	 * @param destFileName the name of the destination file
	 * @return always 0.
	 * @throws NullPointerException if the specified source file is null
	 * @throws IOException if unable to perform the copy
	 */
	public static final long copy(File sourceFile, String destFileName)  throws NullPointerException, IOException {
		return copy(sourceFile, FileUtility.getSafeFile(new File(destFileName)));
	}

	/**
	 * Copies a file to the specified destination.
	 * @param sourceFile the file to copy
	 * @param destFile the destination file
	 * @return always 0.
	 * @throws NullPointerException if the specified source file is null
	 * @throws FileNotFoundException if the specified source file does not exist
	 * @throws IOException if unable to perform the copy
	 */
	public static final long copy(File sourceFile, File destFile)  throws NullPointerException, IOException, FileNotFoundException {
		// Both paths are resolved first so that error messages show the canonical form. Resolving
		// can itself throw IOException.
		String inFileName = sourceFile.getCanonicalPath();
		String outFileName = destFile.getCanonicalPath();

		// The existence check comes before createParentDirectories, so a missing source leaves no
		// new directories behind.
		if(sourceFile.exists() == false) {
			throw new FileNotFoundException("Source file does not exist: " + inFileName);
		}

		FileUtility.createParentDirectories(outFileName);

		// Open the source file.
		FileInputStream fis = new FileInputStream(inFileName);

		try {
			FileUtility.safeWrite(new File(outFileName), fis, true);
		} finally {
			// The stream is closed whether or not safeWrite threw. Close errors are dropped so
			// they cannot hide the write's own exception, while ThreadDeath is still passed on.
			try {
				fis.close();
			} catch(ThreadDeath tdd1) {
				throw tdd1;
			} catch(Throwable throwable1) {
			}
		}

		// Always 0, not the number of bytes copied.
		return 0;
	}

	/**
	 * Will attempt to safely move this file to the specified destination.
	 * @param sourceFileName the file to move
	 * @param destFileName the name of the destination file
	 * @return the length of the destination file.
	 * @throws NullPointerException if the specified source file is null
	 * @throws FileNotFoundException if the specified source file does not exist
	 * @throws IOException if unable to perform the move
	 */
	public static long move(String sourceFileName, String destFileName)  throws NullPointerException, IOException {
		return move(FileUtility.getSafeFile(new File(sourceFileName)), FileUtility.getSafeFile(new File(destFileName)));
	}

	/**
	 * Will attempt to safely move this file.  If the original cannot be deleted after copying, the deletion is retried in a background thread deleteTries-times.
	 * @param sourceFileName the file to move
	 * @param destFileName the name of the destination file
	 * @param deleteTries - Number of times to attempt the retry (one second sleeps between each retry).
	 * @return the length of the destination file.
	 * @throws NullPointerException if the specified source file is null
	 * @throws FileNotFoundException if the specified source file does not exist
	 * @throws IOException if unable to perform the move
	 */
	public static long move(String sourceFileName, String destFileName, final int deleteTries)  throws NullPointerException, IOException {
		return move(FileUtility.getSafeFile(new File(sourceFileName)), FileUtility.getSafeFile(new File(destFileName)),
			deleteTries);
	}

	/**
	 * Will attempt to safely move this file.
	 * @param sourceFileName the file to move
	 * @param destFile the destination file
	 * @return the length of the destination file.
	 * @throws NullPointerException if the specified source file is null
	 * @throws FileNotFoundException if the specified source file does not exist
	 * @throws IOException if unable to perform the move
	 */
	public static final long move(String sourceFileName, File destFile)  throws NullPointerException, IOException {
		return move(FileUtility.getSafeFile(new File(sourceFileName)), destFile);
	}


	/**
	 * Will attempt to safely move this file.
	 * @param sourceFile the file to move
	 * @param destFileName the name of the destination file
	 * @return the length of the destination file.
	 * @throws NullPointerException if the specified source file is null
	 * @throws FileNotFoundException if the specified source file does not exist
	 * @throws IOException if unable to perform the move
	 */
	public static final long move(File sourceFile, String destFileName)  throws NullPointerException, IOException {
		return move(sourceFile, FileUtility.getSafeFile(new File(destFileName)));
	}

	/**
	 * Will attempt to safely move this file.
	 * @param sourceFile the file to move
	 * @param destFile the destination file
	 * @return the length of the destination file.
	 * @throws NullPointerException if the specified source file is null
	 * @throws FileNotFoundException if the specified source file does not exist
	 * @throws IOException if unable to perform the move
	 */
	public static final long move(File sourceFile, File destFile)  throws NullPointerException, IOException, FileNotFoundException {
		// Defaults to no overwrite and deleteTries 1, so any copy fallback is followed by a
		// synchronous delete of the original.
		return move(sourceFile, destFile, false);
	}

	/**
	 * Will attempt to safely move this file.
	 * @param sourceFile the file to move
	 * @param destFile the destination file
	 * @param overwriteDestination - Overwrite destination file
	 * @return the length of the destination file.
	 * @throws NullPointerException if the specified source file is null
	 * @throws FileNotFoundException if the specified source file does not exist
	 * @throws IOException if unable to perform the move
	 */
	public static final long move(File sourceFile, File destFile, boolean overwriteDestination)  throws NullPointerException, IOException, FileNotFoundException {
		return move(sourceFile, destFile, overwriteDestination, 1);
	}


	/**
	 * Will attempt to safely move this file.  If the original cannot be deleted after copying, the deletion is retried in a background thread deleteTries-times.
	 * @param sourceFile the file to move
	 * @param destFile the destination file
	 * @param deleteTries - Number of times to attempt the retry (one second sleeps between each retry).
	 * @return the length of the destination file.
	 * @throws NullPointerException if the specified source file is null
	 * @throws FileNotFoundException if the specified source file does not exist
	 * @throws IOException if unable to perform the move
	 */
	public static final long move(File sourceFile, File destFile, final int deleteTries)  throws NullPointerException, IOException, FileNotFoundException {
		return move(sourceFile, destFile, false, deleteTries);
	}

	/**
	 * @param sourceFile the file to move
	 * @param destFile the destination file
	 * @param overwriteDestination - Overwrite destination file
	 * @param deleteTries - Number of times to attempt the retry (one second sleeps between each retry).
	 * @return the length of the destination file.
	 * @throws NullPointerException if the specified source file is null
	 * @throws FileNotFoundException if the specified source file does not exist
	 * @throws IOException if unable to perform the move.
	 */
	public static final long move(File sourceFile, File destFile, boolean overwriteDestination, final int deleteTries)  throws NullPointerException, IOException, FileNotFoundException {
		String inFileName = sourceFile.getCanonicalPath();
		String outFileName = destFile.getCanonicalPath();

		if(sourceFile.exists() == false) {
			throw new FileNotFoundException("Source file does not exist: " + inFileName);
		}

		FileUtility.createParentDirectories(outFileName);

		// Delete the current destination file if it exists.
		if(overwriteDestination && destFile.exists()) {
			try {
				if(destFile.delete() == false) {
					throw new IOException();
				}
			} catch(Exception ex) {
				throw new IOException("Destination file '" + destFile.getCanonicalPath() + "' could not be deleted in order for the move to be completed.");
			}
		}

		// renameTo reports failure by returning false rather than throwing, so every fallback
		// below depends on this flag.
		boolean value = sourceFile.renameTo(destFile);
		
		// Can't move the file in some cases...  Let's see if we should copy and delete instead.
		if(value == false) {
			String message = "Source file '" + inFileName + "' could not be moved to '" +
				destFile.getCanonicalPath() + "'";
			// Neither of these two cases copies anything. A missing source with an existing
			// destination, or both files existing, ends in an IOException carrying this message.
			if(sourceFile.exists() == false && destFile.exists() == true) {
				message += ".  The source file doesn't exist, but the destination does.  The file may have already been moved.";
			} else if(sourceFile.exists() == true && destFile.exists() == true) {
				message += ".  The destination file already exists.";
			} else {
				// Copy-then-delete is tried only when the rename failed and the destination is
				// absent. Setting message to null is the success marker checked below.
				try {
					FileUtility.copy(sourceFile, destFile);
					message = null;
				} catch(ThreadDeath tdd1) {
					throw tdd1;
				} catch(Throwable throwable1) {
					// Delete the destination file because something may have been partially installed and we don't want a partial thing around.
					try {
						FileUtility.delete(destFile, false, false);
					} catch(ThreadDeath tdd1) {
						throw tdd1;
					} catch(Throwable throwable2) {
					}

					message += "  An attempt was made to do a copy/delete instead, but the copy failed: " +
						throwable1.getMessage();
				}

				if(message == null) {
					// The copy succeeded.  Let's try to delete the original...
					if(deleteTries > 1) {
						// With deleteTries above 1 the original is deleted on a background thread
						// and move returns without waiting, so a failed delete is never reported
						// to the caller. The loop makes one attempt plus one more after each
						// sleep: deleteTries 3 gives 4 attempts and 3 one-second sleeps.
						Thread td = new Thread() {
							public void run() {
								int count = 0;
								while(true) {
									boolean res = exec();
									if(res == true) break;
									if(count >= deleteTries) break;
									count++;

									try {
										Thread.sleep(1000);
									} catch(InterruptedException ie) {
										// An interrupt ends the retries and leaves the original
										// file in place.
										break;
									}
								}
							}

							public boolean exec() {
								try {
									// A source that is already gone counts as deleted, which ends
									// the retry loop.
									if(!sourceFile.exists()) {
										return true;
									}

									FileUtility.delete(sourceFile);
									return true;
								} catch(ThreadDeath tdd1) {
									throw tdd1;
								} catch(Throwable throwable) {
									return false;
								}
							}
						};

						td.start();
					} else {
						// deleteTries of 1 or less, including 0 and negatives, means one
						// synchronous delete attempt. If it fails, an IOException is thrown even
						// though the destination copy stays in place.
						try {
							if(sourceFile.exists()) {
								FileUtility.delete(sourceFile, false, false);
							}
						} catch(ThreadDeath tdd1) {
							throw tdd1;
						} catch(Throwable throwable1) {
							message = "Source file '" + inFileName + "' could not be moved to '" +
								destFile.getCanonicalPath() + "'" +
								"  An attempt was made to do a copy/delete instead.  The destination file was created, but the deletion of the original file failed: " +
								throwable1.getMessage();
						}
					}
				}
			}

			// A message left non-null means the move did not complete.
			if(message != null) {
				throw new IOException(message);
			}
		}

		// Return the file size.
		return destFile.length();
	}
}
