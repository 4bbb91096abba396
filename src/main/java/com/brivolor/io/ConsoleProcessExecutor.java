package com.brivolor.io;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.WeakHashMap;

/**
 * ConsoleProcessExecutor.java
 * <P>
 * This class handles the execution of a console program and provides a callback
 * layer for changes occuring within the program. All that is needed to use this
 * class is to specify the file name, or "command string", to execute, add a
 * listener (e.g. implements ConsoleProcessListener), and call the start()
 * method. After calling the start() method, the program is started and your
 * listener class is called for any change that occurs within the program. For
 * example, if the console program prints "Hello, World!" as output then your
 * listener's <code>consoleProcessOutput()</code> will be called 13 times, once
 * for each character passed. The final call to your listener's
 * <code>consoleProcessFinished()</code> method is invoke once the process is
 * completed (and includes an integer code returned by the process).
 * <P>
 * The <code>start(boolean)</code> method takes a waitFor flag. A false value
 * produces a return to the caller once the process has started instead of
 * waiting for the process to terminate. When listeners are registered, you can
 * get the result data by using the <code>getAsynchronousResult()</code> call
 * passing in the thread that waits for the process to end. The result data will
 * be sent in its return value. Of course this value will be null if the process
 * is still executing. This can be resolved by listening for the
 * <code>consoleProcessFinished()</code> callback.
 */
public class ConsoleProcessExecutor {
    /**
     * A <code>ConsoleProcessListener</code> array containing all registered
     * listeners to receive events from the console process being executed.
     */
    protected ConsoleProcessListener[] listeners = new ConsoleProcessListener[0];
    /** The name of the file to execute (may include parameters). */
    protected String fileName = null;
    /** Any parameters to pass to the console program to execute. */
    protected String[] parameters = null;
    /** The optional working directory to start the program in. */
    protected String workingDirectory = null;
    /** The result returned from the executed console program. */
    protected byte[] result = null;
    /**
     * The results of any asynchronous results, kept only while something still holds the wait
     * thread that is their key.
     */
    private static WeakHashMap threadResults = new WeakHashMap();
    /** The result from the last executed program. */
    private static byte[] lastResult = null;
    /** An internal private object to protect the begin given critical sections. */
    private static Object criticalSection = new Object();
    /**
     * Write all output both to the <code>ConsoleProcessListener</code>
     * instance(s) AND to the standard output and error streams.
     */
    private boolean writeToStandardStream = false;
    /** An optional standard output stream to direct output to. */
    private OutputStream standardStream = null;
    /** The given process to process streams for. */
    private Process proc = null;
    /**
     * The StreamGobbler instance for the standard process output data.
     */
    private StreamGobbler outputGobbler = null;
    /**
     * The StreamGobbler instance for the standard process error data.
     */
    private StreamGobbler errorGobbler = null;

    /**
     * Simple constructor that only takes the name of a file. You can append
     * parameters directly to the file name as if you were typing them if you
     * wish.
     * 
     * @param fileName
     *            The name of the file to execute.
     * 
     */
    public ConsoleProcessExecutor(String fileName) {
        // With null parameters, start() uses the single-string Runtime.exec form. That form splits
        // the command on whitespace, so arguments can be written inline, e.g. "prog -a b".
        this(fileName, null);
    }

    /**
     * The constructor that takes all the processing arguments to be passed to
     * the console program.
     * 
     * @param fileName
     *            The name of the file to execute.
     * @param parameters
     *            A <code>String</code> array containing parameters to pass to
     *            the the console program.
     * 
     */
    public ConsoleProcessExecutor(String fileName, String[] parameters) {
        this.fileName = fileName;
        this.parameters = parameters;
    }

    /**
     * Retrieves the file name associated with this
     * <code>ConsoleProcessExecutor</code> instance.
     * 
     * @return The file name associated with this
     *         <code>ConsoleProcessExecutor</code> instance.
     */
    public String getFileName() {
        return (this.fileName);
    }

    /**
     * This method will return the last set of bytes returned from calling the
     * <code>start()</code> method given a file to execute. This value is set
     * once the program execution process completes. Note, however, this value
     * is different from the <code>getResult()</code> method which gets the local
     * result of this instance of the running program. This method returns the
     * raw byte result from the last continuously running thread execution.
     * 
     * @return The result data from the last executing thread, <b>NOT</b> the
     *         result from this <code>ConsoleProcessExecutor</code> instance.
     */
    public static final byte[] getLastResult() {
        return (ConsoleProcessExecutor.lastResult);
    }
    
    /**
     * When true, each chunk read by a gobbler is also copied to System.out (standard output) or
     * System.err (standard error). Only processStreams reads this value, so it must be set before
     * start() to have any effect.
     */
    public void setWriteToStandardStream(boolean value) {
        this.writeToStandardStream = value;
    }
    
    public boolean getWriteToStandardStream() {
        return(this.writeToStandardStream);
    }

    /**
     * Gets the result from the given thread. This only works when the
     * ConsoleProcess is executed using the <code>ConsoleProcessExecutor</code>
     * class with registered listeners.
     * 
     * @param td
     *            The thread to get the result for. If there is no result yet
     *            for the given thread then null will be returned.
     * 
     * @return The result for the given thread, if any. If there is no result
     *         yet for the given thread then null will be returned.
     */
    public static final byte[] getAsynchronousResult(Thread td) {
        // Results are keyed by the wait thread that processStreams creates, not by the thread that
        // called start(). They are stored only when listeners were registered.
        synchronized (ConsoleProcessExecutor.criticalSection) {
            Object obj = ConsoleProcessExecutor.threadResults.get(td);
            // The entry is removed on read, so a second call for the same thread returns null even
            // after the process has finished.
            ConsoleProcessExecutor.threadResults.remove(td);
            if (obj instanceof byte[]) {
                return ((byte[]) obj);
            } else {
                return (null);
            }
        }
    }

    /**
     * Set the working directory for the process to start in.
     * 
     * @param value
     *            The working directory for the process to start in.
     */
    public void setWorkingDirectory(String value) {
        this.workingDirectory = value;
    }

    /**
     * Get the working directory for the process to start in. If not previously
     * set, null is returned.
     * 
     * @return The working directory for the process to start in.
     */
    public String getWorkingDirectory() {
        return (this.workingDirectory);
    }

    /**
     * Registers the given <code>ConsoleProcessListener</code> instance with
     * this ConsoleProcessExecutor.
     * 
     * @param l
     *            The <code>ConsoleProcessListener</code> instance to add.
     */
    public final void addConsoleProcessListener(ConsoleProcessListener l) {
        // Locks this instance. The array is swapped for a new one rather than changed in place.
        synchronized (this) {
            // The gobblers keep the array reference they were given in processStreams. A listener
            // added after start() therefore gets no output, error or input events, but the wait
            // thread still calls its finish or error callback.
            this.listeners = (ConsoleProcessListener[]) ArrayUtility.incrementArraySize(this.listeners);
            this.listeners[this.listeners.length - 1] = l;
        }
    }

    /**
     * Class StreamGobbler Thread used internally to process the contents filling
     * the standard output and standard error memory buffers during execution of
     * the console process.
     */
    final static class StreamGobbler extends Thread {
        /** Input data declaration. */
        final InputStream is;
        /** Buffered input data declaration. */
        final BufferedInputStream bis;
        /** Type data declaration. */
        final String type;
        /** Listener data declaration. */
        final ConsoleProcessListener[] pel;
        /** Finished data declaration. */
        boolean finished = false;
        /** Output data declaration. */
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        /** File data declaration. */
        final String file;
        /** Process data declaration. */
        final Process proc;
        /** True if stdout, false if stderr. */
        final boolean stdout;
        /** Echo to standard out and standard error streams. */
        final boolean writeToStandardStream;
        /** An optional standard output stream to direct output to. */
        final OutputStream standardStream;

        /**
         * Standard Constructor.
         * 
         * @param f
         *            The file name associated with the process.
         * @param p
         *            The created process.
         * @param list
         *            The console process listeners to send events to.
         * @param is
         *            The input stream.
         * @param type
         *            The String identifier for the stream.
         * @param stdout
         *            A flag stating whether this type is standard output or not
         *            (standard error).
         * @param writeToStandardStream
         *            True if all output should be written to the standard output
         *            and standard error streams, false otherwise.
         * @param standardStream
         *            A direct possibly null output stream to direct the
         *            standard output results to.
         */
        StreamGobbler(String f, Process p, ConsoleProcessListener[] list, InputStream is, String type, boolean stdout, boolean writeToStandardStream, OutputStream standardStream) {
            this.file = f;
            this.proc = p;
            this.pel = list;
            this.is = is;
            this.type = type;
            this.stdout = stdout;
            this.writeToStandardStream = writeToStandardStream;
            this.standardStream = standardStream;
            // A stream that is already buffered is used as is. Any other stream is wrapped once,
            // so all reads go through the same buffer.
            if ((!(is instanceof BufferedInputStream))) {
                this.bis = new BufferedInputStream(is);
            } else {
                this.bis = (BufferedInputStream) is;
            }
        }

        /**
         * Marks this <code>StreamGobbler</code> as finished.
         */
        public void finish() {
            // Read only after a zero-byte read, where it triggers one last read. An end-of-stream
            // read ends the loop whether or not this flag is set.
            this.finished = true;
        }

        /**
         * Retrieves the data associated with this <code>StreamGobbler</code>
         * instance.
         * 
         * @return Byte data from this StreamGobbler.
         */
        public byte[] getOutput() {
            // run() holds this monitor for its whole read loop. This call therefore blocks until
            // the gobbler has reached end of stream, been vetoed or failed. finish() takes no
            // lock, so it can still be called while run() holds it.
            synchronized (this) {
                return (this.baos.toByteArray());
            }
        }

        /**
         * Alerts all <code>ConsoleProcessListener</code> instances registered
         * with this <code>StreamGobbler</code> instance with the given byte
         * input data.
         * 
         * @param f
         *            The file name associated with the process.
         * @param p
         *            The created process.
         * @param value
         *            Initial byte to fire to all the attached
         *            <code>ConsoleProcessListener</code> instances.
         */
        public void fireInputEvent(String f, Process p, byte value) {
            // A veto only stops delivery to the remaining listeners. The process is not destroyed,
            // and the caller in ConsoleProcessPanel still writes the key.
            if (this.pel != null) {
                for (int x = 0; x < this.pel.length; x++) {
                    try {
                        this.pel[x].consoleProcessInput(f, p, value);
                    } catch (VetoException ve) {
                        return;
                    }
                }
            }
        }

        /**
         * Executes this stream gobbler in a separate thread that populates the
         * streams to either standard output data or standard error data.
         * 
         * @see java.lang.Runnable#run()
         */
        public void run() {
            try {
                synchronized (this) {
                    // Reads up to 1024 bytes per call. A return of -1 is end of stream and ends
                    // the thread through the finally block.
                    int bufsize = 1024;
                    byte bytes[] = new byte[bufsize];
                    int avail = 0;
                    while (true) {
                        avail = this.bis.read(bytes, 0, bufsize);
                        if (avail < 0) {
                            return;
                        } else if (avail > 0) {
                            this.baos.write(bytes, 0, avail);
                            // Each listener gets every byte of the chunk before the next listener
                            // gets any. E.g. a 13-byte chunk with 2 listeners makes 26 calls, the
                            // first 13 to listener 0. A veto destroys the process and ends this
                            // gobbler, so later listeners miss the chunk.
                            for (int x = 0; x < this.pel.length; x++) {
                                try {
                                    for (int t = 0; t < avail; t++) {
                                        if (this.stdout) {
                                            this.pel[x].consoleProcessOutput(this.file, this.proc, bytes[t]);
                                        } else {
                                            this.pel[x].consoleProcessError(this.file, this.proc, bytes[t]);
                                        }
                                    }
                                } catch (VetoException ve) {
                                    this.proc.destroy();
                                    return;
                                }
                            }
                            // The echo happens after all listeners have seen the chunk, and only
                            // if no veto occurred. processStreams passes null for standardStream,
                            // so from there the copy goes to System.out or System.err.
                            if (this.writeToStandardStream) {
                                if (this.standardStream == null) {
                                    if (this.stdout) {
                                        System.out.write(bytes, 0, avail);
                                    } else {
                                        System.err.write(bytes, 0, avail);
                                    }
                                } else {
                                    this.standardStream.write(bytes, 0, avail);
                                }
                            }
                        } else {
                            // so we don't kill cpu waiting for more data
                            try {
                                // A zero-byte read waits 1 ms before reading again.
                                Thread.sleep(1L);
                            } catch (Exception ign) {
                            }
                            if (this.finished) {
                                // when done, read once more for any remaining
                                // data
                                avail = this.bis.read(bytes, 0, bufsize);
                                // Unlike the main loop, a veto on this last read returns without
                                // destroying the process.
                                if (avail > 0) {
                                    this.baos.write(bytes, 0, avail);
                                    for (int x = 0; x < this.pel.length; x++) {
                                        try {
                                            for (int t = 0; t < avail; t++) {
                                                if (this.stdout) {
                                                    this.pel[x].consoleProcessOutput(this.file, this.proc, bytes[t]);
                                                } else {
                                                    this.pel[x].consoleProcessError(this.file, this.proc, bytes[t]);
                                                }
                                            }
                                        } catch (VetoException ve) {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Any failure in the loop, including one thrown by a listener callback, goes to
                // consoleProcessExecutionError. A veto there destroys the process. With no
                // listeners the trace is printed instead.
                if (this.pel.length > 0) {
                    for (int x = 0; x < this.pel.length; x++) {
                        try {
                            this.pel[x].consoleProcessExecutionError(this.file, this.proc, t);
                        } catch (VetoException ve) {
                            this.proc.destroy();
                            return;
                        }
                    }
                } else {
                    // no listeners to report to
                    t.printStackTrace();
                }
            } finally {
                // bis is assigned in every constructor path. Closing it also closes the wrapped
                // process stream.
                if (this.bis != null) {
                    try {
                        this.bis.close();
                    } catch (Throwable t) {
                    }
                } else if (this.is != null) {
                    try {
                        this.is.close();
                    } catch (Throwable t) {
                    }
                }
            }
        }
    }

    /**
     * Processes the real streams generated from executing a program.
     * 
     * @param proc
     *            The program being run.
     */
    protected void processStreams(Process proc) {
        // Both gobblers share the listener array as it is at this moment. The fileName passed here
        // is what listeners receive as the file argument.
        this.outputGobbler = new StreamGobbler(this.fileName, proc, this.listeners, proc.getInputStream(), "OUTPUT", true, this.writeToStandardStream, null);
        this.errorGobbler = new StreamGobbler(this.fileName, proc, this.listeners, proc.getErrorStream(), "ERROR", false, this.writeToStandardStream, null);
        // Both gobblers must be running before the wait thread starts, because the wait thread
        // calls finish() and getOutput() on them.
        this.outputGobbler.setName(this.fileName + " - Standard Output Processor");
        this.outputGobbler.start();
        this.errorGobbler.setName(this.fileName + " - Standard Error Processor");
        this.errorGobbler.start();
        Thread td = new Thread() {
            public void run() {
                try {
                    // Stays -1 if waiting fails with anything other than
                    // IllegalThreadStateException. In that case the catch below reports an
                    // execution error instead of a finish.
                    int exitValue = -1;
                    while (true) {
                        try {
                            Thread.sleep(1L);
                        } catch (Throwable t) {
                        }
                        try {
                            // Blocks until the process exits. If IllegalThreadStateException
                            // surfaces, the loop sleeps 1 ms and waits again.
                            exitValue = proc.waitFor();
                        } catch (IllegalThreadStateException ex) {
                            continue;
                        }
                        // Both gobblers are told to finish, and both have ended before the output is
                        // read, so the data is complete and every error byte has been passed on
                        // before the streams are closed below.
                        ConsoleProcessExecutor.this.errorGobbler.finish();
                        ConsoleProcessExecutor.this.outputGobbler.finish();
                        ConsoleProcessExecutor.this.errorGobbler.join();
                        ConsoleProcessExecutor.this.outputGobbler.join();
                        // Only standard output makes up the result. Standard error bytes reach
                        // listeners but are not kept here.
                        byte[] data = ConsoleProcessExecutor.this.outputGobbler.getOutput();
                        // result is set before any listener is told the process finished. Code
                        // that polls for the finish event, such as executeProgram, can therefore
                        // read getResult() right away.
                        ConsoleProcessExecutor.this.result = data;
                        // lastResult is static and shared by all instances, so the process that
                        // finishes last overwrites it.
                        ConsoleProcessExecutor.lastResult = data;
                        if (ConsoleProcessExecutor.this.listeners != null && ConsoleProcessExecutor.this.listeners.length > 0) {
                            synchronized (ConsoleProcessExecutor.criticalSection) {
                                Thread td = Thread.currentThread();
                                // The key is the wait thread itself. getAsynchronousResult must be
                                // given this thread, not the caller of start().
                                ConsoleProcessExecutor.threadResults.put(td, ConsoleProcessExecutor.this.result);
                            }
                            // A veto stops notification of the remaining listeners and destroys
                            // the process, which has already exited by this point.
                            for (int x = 0; x < ConsoleProcessExecutor.this.listeners.length; x++) {
                                try {
                                    ConsoleProcessExecutor.this.listeners[x].consoleProcessFinished(ConsoleProcessExecutor.this.fileName, proc, data, exitValue);
                                } catch (VetoException ve) {
                                    // if someone vetoes here then we need to
                                    // destroy the console process
                                    proc.destroy();
                                    return;
                                }
                            }
                        }
                        return;
                    }
                } catch (Throwable t) {
                    try {
                        if (ConsoleProcessExecutor.this.outputGobbler != null) {
                            // On an unexpected error, whatever standard output has been collected
                            // so far becomes the result.
                            byte[] data = ConsoleProcessExecutor.this.outputGobbler.getOutput();
                            ConsoleProcessExecutor.this.result = data;
                            ConsoleProcessExecutor.lastResult = data;
                        }
                    } catch (Throwable t2) {
                        // ignore
                    }
                    if (ConsoleProcessExecutor.this.listeners != null && ConsoleProcessExecutor.this.listeners.length > 0) {
                        synchronized (ConsoleProcessExecutor.criticalSection) {
                            Thread td = Thread.currentThread();
                            // result may still hold an earlier value if the output gobbler was
                            // never created.
                            ConsoleProcessExecutor.threadResults.put(td, ConsoleProcessExecutor.this.result);
                        }
                        for (int x = 0; x < ConsoleProcessExecutor.this.listeners.length; x++) {
                            try {
                                ConsoleProcessExecutor.this.listeners[x].consoleProcessExecutionError(ConsoleProcessExecutor.this.fileName, proc, t);
                            } catch (VetoException ve) {
                                // if someone vetoes here then we need to destroy
                                // the console process
                                proc.destroy();
                                return;
                            }
                        }
                    }
                } finally {
                    // make sure we close all streams associated with this
                    // process
                    try {
                        // Runs after a normal finish, a veto or an error, so the process's three
                        // pipes are closed in every case.
                        proc.getInputStream().close();
                    } catch (Throwable t) {
                    }
                    try {
                        proc.getOutputStream().close();
                    } catch (Throwable t) {
                    }
                    try {
                        proc.getErrorStream().close();
                    } catch (Throwable t) {
                    }
                }
            }
        };
        td.setName(this.fileName + " - Console Process Executor Wait Thread");
        td.start();
    }

    /**
     * Simulates entering a single byte of data onto the standard in stream.
     * This method will trigger the <code>consoleProcessInput()</code> event for
     * the given attached listeners.
     * 
     * @param value
     *            The byte to fire to all the attached
     *            <code>ConsoleProcessListener</code> instances.
     */
    public void fireInputEvent(String f, Process p, byte value) {
        if (this.outputGobbler != null) {
            this.outputGobbler.fireInputEvent(f, p, value);
        }
    }

    /**
     * This method will return the byte data result from calling the
     * <code>start()</code> method given a file to execute. This will return the
     * data from this instance of the named file. This value will only be valid
     * after the running of the program completes (e.g. after a call to
     * <code>start()</code> finishes).
     * 
     * @return The byte result from this file.
     */
    public byte[] getResult() {
        return (this.result);
    }

    /**
     * This method will return the process associated with this
     * <code>ConsoleProcessExecutor</code> instance. This is the process
     * received from the <code>start()</code> method.
     * 
     * @return The process associated with this
     *         <code>ConsoleProcessExecutor</code> instance.
     */
    public Process getProcess() {
        return (this.proc);
    }

    /**
     * This method will return the exit value from the console process execution
     * (just like the real <code>Process.exitValue()</code> method.
     * 
     * @throws NullPointerException
     *             Thrown if no running process is associated with this
     *             instance.
     * @throws DataResourceException
     *             Thrown if the process has not yet been closed.
     */
    public int getExitValue() throws DataResourceException {
        if (this.proc != null) {
            try {
                return (this.proc.exitValue());
            } catch (Throwable t) {
                throw (new DataResourceException(t.getMessage(), t));
            }
        } else {
            // With no process yet (start() not called), this throws NullPointerException, not
            // DataResourceException. A process that is still running makes exitValue throw, and
            // that is wrapped in DataResourceException.
            throw (new NullPointerException("No process is currently running."));
        }
    }

    /**
     * This method will destroy a running console process, if any, associated
     * with this instances of the <code>ConsoleProcessExecutor</code> class.
     */
    public void destroy() {
        if (this.proc != null) {
            this.proc.destroy();
        }
    }

    /**
     * Method start - used to actually run the given console program and wait
     * for it to end. This is equivalent to a call to
     * <code>start(true)</code>.
     * 
     * @return The byte array result created from running the given program.
     * 
     * @throws DataResourceException
     *             Thrown if any error occurs in the process execution.
     */
    public byte[] start() throws DataResourceException {
        return (start(true));
    }

    /**
     * Method start - used to actually run the given console program.
     * NOTE: Be very careful when switching between synchronous and asynchronous
     * mode because there may be output, lots of output, left in the stream
     * output buffer. WARNING: Also in the case of asynchornous execution the
     * result is available via the
     * <code>ConsoleProcessExecutor.getAsynchronousResult(Thread)</code>
     * method call.
     * 
     * @param waitFor The flag that states if the process should return after
     *              the process is started or block to wait for the process to
     *              return a result. A false value makes this method asynchronous
     *              while a true value makes this method block.
     * @return The byte array result created from running the given program.
     * 
     * @throws DataResourceException
     *             Thrown if any error occurs in the process execution.
     */
    public byte[] start(boolean waitFor) throws DataResourceException {
        try {
            // Without parameters, the single-string exec form tokenizes fileName on whitespace.
            // With parameters, the array form passes each element as exactly one argument, so
            // fileName must hold only the program. E.g. "prog" with {"-a", "b c"} becomes {"prog",
            // "-a", "b c"}, three arguments.
            if (this.parameters == null) {
                if (this.workingDirectory == null) {
                    this.proc = Runtime.getRuntime().exec(this.fileName);
                } else {
                    // A null environment makes the child inherit this JVM's environment. Only the
                    // directory changes.
                    this.proc = Runtime.getRuntime().exec(this.fileName, null, new File(this.workingDirectory));
                }
            } else {
                String[] fs = new String[this.parameters.length + 1];
                fs[0] = this.fileName;
                for (int i = 0; i < this.parameters.length; i++) {
                    fs[i + 1] = this.parameters[i];
                }
                if (this.workingDirectory == null) {
                    this.proc = Runtime.getRuntime().exec(fs);
                } else {
                    this.proc = Runtime.getRuntime().exec(fs, null, new File(this.workingDirectory));
                }
            }
            // UnknownError is caught below and wrapped, so callers see only DataResourceException.
            if (this.proc == null) {
                throw (new UnknownError("An unknown error occurred while trying to create the process."));
            }
            final Process procFinal = this.proc;
            // Without listeners, no gobbler threads are started and result/lastResult are not
            // updated. getResult() then stays null for this path.
            if ((this.listeners == null) || (this.listeners.length <= 0)) {
                if (!waitFor) {
                    // just return since we are in asynchronous mode and there
                    // are no notifications setup
                    return (null);
                } else {
                    byte[] bytes = null;
                    // Synchronous mode with no listeners reads only standard output, to its end,
                    // on the calling thread. Standard error is drained meanwhile on a thread of its
                    // own, so a program that fills that pipe does not block. The class comment
                    // warns about leftover output between modes.
                    StreamGobbler eg = new StreamGobbler(this.fileName, this.proc, this.listeners, this.proc.getErrorStream(), "ERROR", false, false, null);
                    eg.setName(this.fileName + " - Standard Error Processor");
                    eg.start();
                    bytes = ArrayUtility.inputStreamToByteArray(this.proc.getInputStream());
                    eg.join();
                    return (bytes);
                }
            } else {
                // With listeners, start() returns null whatever waitFor is. Data arrives through
                // callbacks, getResult() or getAsynchronousResult().
                for (int x = 0; x < this.listeners.length; x++) {
                    try {
                        this.listeners[x].consoleProcessStarted(this.fileName, this.proc, this);
                    } catch (VetoException ve) {
                        // A veto at start destroys the process before any stream thread exists, so
                        // no finish or error event follows.
                        procFinal.destroy();
                        return (null);
                    }
                }
                // From here the wait thread owns closing the process streams. The finally block
                // below does not touch them.
                processStreams(procFinal);
                return (null);
            }
        } catch (Throwable t) {
            // Every failure, including listener RuntimeExceptions and the UnknownError above, is
            // wrapped in DataResourceException.
            throw (new DataResourceException(t.getMessage(), t));
        } finally {
            // Streams are closed here only for synchronous runs without listeners. Asynchronous
            // runs without listeners leave them open for the caller.
            if ((this.proc != null) && (waitFor) && ((this.listeners == null) || (this.listeners.length <= 0))) {
                try {
                    this.proc.getInputStream().close();
                } catch (Throwable t) {
                }
                try {
                    this.proc.getOutputStream().close();
                } catch (Throwable t) {
                }
                try {
                    this.proc.getErrorStream().close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * This method will return the binary result data received from the given
     * program once the program concludes it operation. If you wish an
     * asynchronous run and no data retrieval, then use the
     * <code>asynchronous</code> parameter of the
     * <code>executeProgram()</code> method call to return immediately.
     * 
     * @param program
     *            The console program to exceute.
     * @param parameters
     *            The parameters, if any, to pass to the console program.
     * 
     * @return The binary result received from the given console program.
     * 
     * @throws DataResourceException
     *             This exception is thrown if anything unexpected occurs during
     *             exceution.
     */
    public static byte[] executeProgram(String program, String[] parameters) throws DataResourceException {
        return (executeProgram(program, parameters, false));
    }

    /**
     * This method will return the binary result data received from the given
     * program once the program concludes it operation. If you wish an
     * asynchronous run and no data retrieval, then use the
     * <code>asynchronous</code> parameter of the
     * <code>executeProgram()</code> method call to return immediately.
     * 
     * @param program
     *            The console program to exceute.
     * @param parameters
     *            The parameters, if any, to pass to the console program.
     * @param asynchronous
     *            This flag states whether this method should return
     *            immediately. If true, then this method returns without waiting
     *            for the program to conclude. If false, then the method returns
     *            only after the program concludes.
     * 
     * @return The binary result received from the given console program, only
     *         if <code>asynchronous</code> is set to false. If
     *         <code>asynchronous</code> is set to true, then null is returned.
     * 
     * @throws DataResourceException
     *             This exception is thrown if anything unexpected occurs during
     *             exceution.
     */
    public static byte[] executeProgram(String program, String[] parameters, boolean asynchronous) throws DataResourceException {
        return (executeProgram(program, parameters, asynchronous, false));
    }
    
    /**
     * This method will return the binary result data received from the given
     * program once the program concludes it operation. If you wish an
     * asynchronous run and no data retrieval, then use the
     * <code>asynchronous</code> parameter of the
     * <code>executeProgram()</code> method call to return immediately.
     * 
     * @param program
     *            The console program to exceute.
     * @param parameters
     *            The parameters, if any, to pass to the console program.
     * @param asynchronous
     *            This flag states whether this method should return
     *            immediately. If true, then this method returns without waiting
     *            for the program to conclude. If false, then the method returns
     *            only after the program concludes.
     * @param writeToStandardStream
     *            This boolean states whether the output of the process should
     *            also be directed to System.out (for output) and System.err
     *            (for error output). If true, then the content is directed to
     *            System.out and System.err, respectively.
     * 
     * @return The binary result received from the given console program, only
     *         if <code>asynchronous</code> is set to false. If
     *         <code>asynchronous</code> is set to true, then null is returned.
     * 
     * @throws DataResourceException
     *             This exception is thrown if anything unexpected occurs during
     *             exceution.
     */
    public static byte[] executeProgram(String program, String[] parameters, boolean asynchronous, boolean writeToStandardStream) throws DataResourceException {
        return(executeProgram(program, parameters, asynchronous, writeToStandardStream, null));
    }

    /**
     * This method will return the binary result data received from the given
     * program once the program concludes it operation. If you wish an
     * asynchronous run and no data retrieval, then use the
     * <code>asynchronous</code> parameter of the
     * <code>executeProgram()</code> method call to return immediately.
     * 
     * @param program
     *            The console program to exceute.
     * @param parameters
     *            The parameters, if any, to pass to the console program.
     * @param asynchronous
     *            This flag states whether this method should return
     *            immediately. If true, then this method returns without waiting
     *            for the program to conclude. If false, then the method returns
     *            only after the program concludes.
     * @param writeToStandardStream
     *            This boolean states whether the output of the process should
     *            also be directed to System.out (for output) and System.err
     *            (for error output). If true, then the content is directed to
     *            System.out and System.err, respectively.
     * @param workingDirectory The working directory to start the process in.
     * 
     * @return The binary result received from the given console program, only
     *         if <code>asynchronous</code> is set to false. If
     *         <code>asynchronous</code> is set to true, then null is returned.
     * 
     * @throws DataResourceException
     *             This exception is thrown if anything unexpected occurs during
     *             exceution.
     */
    public static byte[] executeProgram(String program, String[] parameters, boolean asynchronous, boolean writeToStandardStream, String workingDirectory) throws DataResourceException {
        try {
            if (program == null) {
                // Thrown inside the try, but the first catch below rethrows it unchanged instead
                // of wrapping it.
                throw (new DataResourceException("Please supply a valid console program to execute."));
            }
            ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(program, parameters);
            if(workingDirectory != null) {
                cpe.setWorkingDirectory(workingDirectory);
            }
            cpe.setWriteToStandardStream(writeToStandardStream);
            // A panel is always registered, so start() takes the listener path and returns null.
            // The result is fetched after polling instead. The panel is never placed in a frame
            // here.
            ConsoleProcessPanel cp = new ConsoleProcessPanel(cpe);
            cpe.addConsoleProcessListener(cp);
            // start() is start(true), but with a listener it returns immediately. In asynchronous
            // mode this null is what the caller gets.
            byte[] res = cpe.start();
            if (!asynchronous) {
                for (;;) {
                    // The panel sets finished on either the finish callback or an execution error.
                    // After an execution error, getResult() may hold partial output or null. The
                    // loop has no timeout.
                    if (cp.isFinished()) {
                        res = cpe.getResult();
                        break;
                    }
                    // quit burning up CPU cycles
                    try {
                        // Polls every 10 ms.
                        Thread.sleep(10L);
                    } catch (Throwable t) {
                    }
                }
                return (res);
            }
            return(res);
        } catch (DataResourceException t) {
            throw (t);
        } catch (Throwable t) {
            throw (new DataResourceException(t.getMessage(), t));
        }
    }
}
// End ConsoleProcessExecutor.java
