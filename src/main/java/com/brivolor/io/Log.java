/*
 * Sends all console output and explicit log calls, under one lock, either to the console or to a
 * size-capped log file. Loading the class first captures the JVM's original standard streams, then
 * installs LogPrintStream instances as System.out and System.err; their writes call back into put
 * with realStdOut set. initialize only records the base file name, and the first put that logs to
 * a file opens it lazily. Each opened file gets a time-stamped name, and a new one is started once
 * the current file reaches MAX_LOG_SIZE.
 */
package com.brivolor.io;

import com.brivolor.engine.Engine;
import com.brivolor.exception.BaseException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

public final class Log { 

    protected Log() { }

    /**
     * Installed as System.out and System.err by the static block; the type string tells each
     * LogPrintStream which stream it replaces, and only "err" gets the stack check there.
     */
    private static LogPrintStream pis = new LogPrintStream("out");
    private static LogPrintStream epis = new LogPrintStream("err");

    /**
     * Size in bytes checked with File.length after each flushed write; the last write is never
     * split, so a file can end above this value.
     */
    private static long MAX_LOG_SIZE = 32767;
    
    /**
     * lF is the file currently written, and it becomes the time-stamped name after the first file
     * write; orglF keeps the name given to initialize and is the base of every new name.
     */
    private static String lF = null;
    private static String orglF = null;
    /**
     * Null until the first file write, after initialize, and after the size cap closes a file; a
     * null writer makes the next file write open a new file.
     */
    private static PrintWriter os = null;
    private static boolean logAll = false;
    private static Object cs = new Object();

    /**
     * These initializers run before the static block replaces the system streams, so they hold the
     * JVM's original console streams and let output bypass the interceptors.
     */
    public static final PrintStream realStandardError = System.err;
    public static final PrintStream realStandardOut = System.out;

    /** System property holding the log directory. */
    public static final transient String LOG_DIR = "log.dir";

    static {
        System.setErr(epis);
        System.setOut(pis);
    }

    /**
     * Derived from lF, which after rotation is the time-stamped file in the same directory.
     * Returns null before initialize, or when lF has no parent, because the null parent's
     * exception is swallowed.
     */
    public static final String getLogDirectory() {
        if(lF != null) {
            File file = new File(lF);
            try {
                return file.getParentFile().getCanonicalPath();
            } catch(Exception ex) { }
        }
        return null;
    }

    public static final String getLogFilePath() {
        return lF;
    }

    /**
     * Closing the writer here makes the next file write start a fresh time-stamped file under the
     * new base name; no file is created yet. A name with no directory leaves log.dir unchanged.
     */
    public static final void initialize(String logFilename) throws IOException {
        synchronized(cs) {
            if(os != null) {
                os.close();
                os = null;
            }

            lF = logFilename;
            orglF = lF;
            File file = new File(logFilename);
            File parent = file.getParentFile();
            if(parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            if(parent != null) {
                System.setProperty(LOG_DIR, parent.getCanonicalPath());
            }
        }
    }

    public static void setLogAll(boolean value) {
        logAll = value;
    }

    public static void put(byte[] value) {
        put(value, false);
    }

    public static void put(int value) {
        put(String.valueOf(value));
    }

    public static void put(float value) {
        put(String.valueOf(value));
    }

    public static void put(double value) {
        put(String.valueOf(value));
    }

    public static void put(boolean value) {
       put(String.valueOf(value));
    }

    public static void put(byte value) {
        put(String.valueOf(value));
    }

    public static void put(char value) {
        put(String.valueOf(value));
    }

    public static void put(long value) {
        put(String.valueOf(value));
    }

    public static void put(short value) {
        put(String.valueOf(value));
    }

    public static void put(Object value) {
        put(value, true);
    }


    public static void put(Object value, boolean endline) {
        put(value, endline, false);
    }

    /**
     * Null values produce no output. With realStdOut true, as LogPrintStream calls it, the real
     * streams are installed while the lock is held, so console output from here does not loop back
     * into the interceptors.
     */
    public static void put(Object value, boolean endline, boolean realStdOut) {
        if(value == null) return;

        try {
            synchronized(cs) {

                if(realStdOut) {
                    System.setOut(realStandardOut);
                    System.setErr(realStandardError);                    
                }

                if(lF != null && (value instanceof Throwable || logAll)) {
                    if(os == null) {
                        try {
                            String pre = FileUtility.getPrefix(orglF);
                            String post = FileUtility.getSuffix(orglF);
                            // The new name joins the prefix and suffix of the original name with
                            // an underscore, the current milliseconds and a dot: prefix app,
                            // suffix log and time 1000 give app_1000.log. The stream appends, so a
                            // name reused within one millisecond continues the same file.
                            lF = pre + "_" + String.valueOf(System.currentTimeMillis()) + "." + post;
                            FileOutputStream fos = new FileOutputStream(lF, true);
                            BufferedOutputStream bos = new BufferedOutputStream(fos);
                            os = new PrintWriter(bos);
                        } catch(FileNotFoundException fe) {
                            // If opening fails, os stays null and this value falls through to the
                            // console branch below; the next call tries again.
                            fe.printStackTrace();
                        }
                    }

                    if(os != null) {
                        // In the file, a Throwable is always written as a whole line stamped with
                        // its time, whatever endline says.
                        if(value instanceof java.lang.Throwable) {
                            String ex = BaseException.getStringFromThrowable((Throwable) value) + ". Occurred at " +
                                Engine.getTimeString();
                            os.println(ex);
                        } else if (endline) {
                            os.println(value.toString());
                        } else {
                            os.print(value.toString());
                        }

                        os.flush();

                        File f = new File(lF);

                        long len = f.length();

                        // Nulling os makes the next file write open a new time-stamped file; any
                        // write that leaves the file at 32767 bytes or more triggers this.
                        if(len >= MAX_LOG_SIZE) {
                            os.close();
                            os = null;
                        }

                    } else {
                        // This console fallback runs when no file could be opened; a Throwable
                        // prints its stack trace instead of the formatted text.
                        if(value instanceof java.lang.Throwable) {
                            ((java.lang.Throwable) value).printStackTrace();
                        } else if (endline) {
                            System.out.println(value);
                        } else {
                            System.out.print(value);
                        }


                    }

                } else {
                    if(value instanceof java.lang.Throwable) {
                        String ex = BaseException.getStringFromThrowable((Throwable) value) + ". Occurred at " +
                            Engine.getTimeString();
                        if(endline) {
                            System.out.println(ex);
                        } else {
                            System.out.print(ex);
                        }
                    } else if (endline) {
                        System.out.println(value);
                    } else {
                        System.out.print(value);
                    }
                }

            } //synchronized block

        } finally {
            // Reinstalls the interceptors even if a write threw, not whatever streams were set
            // before the call.
            if(realStdOut) {
                System.setErr(epis);
                System.setOut(pis);
            }
        }
    }

    public static void put(byte[] value, boolean endline) {
        put(value, endline, false);
    }

    /**
     * Follows put(Object, boolean, boolean) for raw bytes, except that null is not checked and
     * only logAll sends bytes to the file.
     */
    public static void put(byte[] value, boolean endline, boolean realStdOut) {

        try {
            synchronized(cs) {

                if(realStdOut) {
                    System.setOut(realStandardOut);
                    System.setErr(realStandardError);
                }

                if(lF != null && logAll) {
                    if(os == null) {
                        try {
                            String pre = FileUtility.getPrefix(orglF);
                            String post = FileUtility.getSuffix(orglF);
                            lF = pre + "_" + String.valueOf(System.currentTimeMillis()) + "." + post;
                            FileOutputStream fos = new FileOutputStream(lF, true);
                            BufferedOutputStream bos = new BufferedOutputStream(fos);
                            os = new PrintWriter(bos);
                        } catch(FileNotFoundException fe) {
                            fe.printStackTrace();
                        }
                    }

                    if(os != null) {
                        if (endline) {
                            // Decoded as a whole with the charset the writer encodes with, so
                            // non-ASCII text reaches the file as it was.
                            char[] vs = new String(value).toCharArray();

                            os.write(vs);
                            os.println("");
                        } else {
                            char[] vs = new String(value).toCharArray();
                            os.write(vs);
                        }

                        os.flush();

                        File f = new File(lF);

                        long len = f.length();

                        if(len >= MAX_LOG_SIZE) {
                            os.close();
                            os = null;
                        }

                    } else {
                        // The bytes go to whatever System.out is at this point: the real stream
                        // when realStdOut is true, otherwise the LogPrintStream interceptor.
                        try {
                            System.out.write(value);
                        } catch(IOException ioe) {
                            System.out.println("Failed to write: " + value);
                        }


                    }

                } else {
                    try {
                        System.out.write(value);
                    } catch(IOException ioe) {
                        System.out.println("Failed to write: " + value);
                    }
                }

            } //synchronized block
        } finally {
            if(realStdOut) {
                System.setErr(epis);
                System.setOut(pis);
            }
        }
    }
}
