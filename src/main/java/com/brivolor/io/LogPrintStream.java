/*
 * Stands in for System.out or System.err and forwards every written chunk, decoded to a String, to
 * Log.put with realStdOut set. A per-thread count in hm detects a write made while the same thread
 * is already inside a forwarded write. That nested text goes to the JVM's original standard
 * output, so it cannot recurse into Log.put. The print and println overrides turn their text into
 * bytes and send them through write.
 */
package com.brivolor.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.ConcurrentHashMap;

public class LogPrintStream extends PrintStream {

    BufferedOutputStream bos = null;
    /** Written by every printing thread at once, so it must be a concurrent map. */
    ConcurrentHashMap hm = new ConcurrentHashMap();
    String streamType = null;

    public LogPrintStream(String type) {
        // The text goes to Log.put; the stream below keeps none of it.
        super(new BufferedOutputStream(OutputStream.nullOutputStream()));
        bos = (BufferedOutputStream) out;
        streamType = type;
    }

    public void flush() {
        try { 
            bos.flush();
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
    }


    public void write(byte[] b, int off, int len) {

        // The err stream discards any write made while the current thread's stack holds a frame
        // whose class name contains the tested name; this stack walk runs on every err write.
        if(streamType != null && streamType.equals("err")) {
            Thread td = Thread.currentThread();
            StackTraceElement[] ste = td.getStackTrace();
            if(ste != null) {
                for(int i = 0; i < ste.length; i++) {
                    if(ste[i].getClassName().indexOf("org.hsqldb.lib.tar.TarGenerator") >= 0) {
                        return;
                    }
                }
            }
        }

        try {
            bos.write(b, off, len);
            bos.flush();
            String value = new String(b, off, len);

            // A nested write from the same thread goes straight to the real standard output.
            Thread me = Thread.currentThread();
            Integer obj = (Integer) hm.get(me);
            if(obj != null) {
                // The first nested write raises the count from 1 to 2, and the finally block
                // lowers it back to 1, so the outer write's own entry survives until that write
                // removes it.
                hm.put(me, new Integer(obj.intValue() + 1));
                synchronized(this) {
                    PrintStream currentOut = System.out;
                    System.setOut(Log.realStandardOut);
                    try {
                        System.out.write(b, off, len);
                    } finally {
                        try {
                            System.setOut(currentOut);
                        } catch(Throwable throwable1) {
                        }
                        obj = (Integer) hm.get(me);
                        if(obj.intValue() <= 1) {
                            hm.remove(me);
                        } else {
                            hm.put(me, new Integer(obj.intValue() - 1));
                        }
                    }
                }
            } else {
                hm.put(me, new Integer(1));
                try {
                    Log.put(value, false, true);
                } finally {
                    hm.remove(me);
                }
            }
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public void println(String x) {
        // Appending the line end first sends the whole line to Log.put in one call with endline
        // false; a null String becomes "null" plus the line end.
        x = x + "\n";
        print(x);
    }


    public void print(String x) {
        if(x == null) { 
            x = "null";
        }
        // getBytes uses the platform default charset, the same one write uses to decode the bytes
        // again.
        byte[] b = x.getBytes();
        if(b != null) {
            write(b, 0, b.length);
        }
    }

    public void println(Object x) {
        if(x != null) {
            println(x.toString());
        } else {
            println("null");
        }
    }

    public void print(Object x) {
        if(x != null) {
            print(x.toString());
        } else {
            print("null");
        }
    }
}
