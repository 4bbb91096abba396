/*
 * Runs an external console program and answers its prompts from a script of OutputInputArray
 * entries, matching the tail of the output received so far against the outputs expected at the
 * current step and writing the matched entry's input to the program's standard input. It can also
 * record the exchange as a chain of Base64-encoded entries and store it in the engine's properties
 * as the next script. execute seeds per-program maps keyed by the expanded file name and starts a
 * ConsoleProcessExecutor with this engine as listener. The executor's started, output, error and
 * finished callbacks then drive the script, the output window and any follow-up program.
 */
package com.brivolor.io;

import com.brivolor.data.StringValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.email.Base64Utility;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.performance.TimerUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.splash.Splash;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Settings live in the initializer returned by getProperties, and each accessor casts it to
 * ConsoleProcessEngineInitializer. They therefore rely on the properties being of that type, as
 * getDefaultEngineInitializer creates them.
 */
public class ConsoleProcessEngine extends DistributedEngine implements ConsoleProcessListener {
    
    /**
     * Collects output bytes while sequences are captured. It is created only in execute and never
     * cleared, so each recorded entry's output holds all output received since the program
     * started.
     */
    ByteArrayOutputStream outStream = null;
    /**
     * Collects the bytes of the current run of input. consoleProcessOutput sets it back to null,
     * so the next input byte after any output starts a new recorded entry.
     */
    ByteArrayOutputStream inStream = null;
    /**
     * Last entry of the recorded chain; each new run of input adds a child entry below it and
     * moves this reference to that child.
     */
    OutputInputArray captured = null;
    /**
     * One-element root of the recorded chain, handed to setValues when the recording is stored.
     */
    OutputInputArray[] capturedValues = null;
    
    HashMap stringBuffers = new HashMap();
    /**
     * Per expanded file name, the script entries expected at the current step. A match replaces
     * them with the matched entry's children.
     */
    HashMap outputInputArrays = new HashMap();
    /**
     * Per file name, a map whose keys are the decoded outputs expected at the current step; only
     * key presence is used, and every value is staticObj.
     */
    HashMap allValues = new HashMap();
    /**
     * Per file name, the distinct lengths of those expected outputs, used to cut the received
     * output to tails of matching size before lookup.
     */
    HashMap allLens = new HashMap();
    /**
     * Per file name, all output received so far as one string. There is an entry only when execute
     * had script values.
     */
    HashMap currentString = new HashMap();
    /**
     * Per file name, the TimerUtility time at start, stored only when execution timing is enabled.
     */
    HashMap timers = new HashMap();
    /**
     * Shared placeholder value that lets the value maps act as sets.
     */
    static Object staticObj = new Object();
    
    /**
     * File name to Boolean true, set when that program finishes; it is never cleared.
     */
    HashMap finishedProcesses = new HashMap();
    /**
     * Output window per running program, present only when the output window is enabled and a
     * display is available.
     */
    HashMap frames = new HashMap();
    /**
     * Output panel per running program; output, error and finish events are forwarded to it when
     * present.
     */
    HashMap panels = new HashMap();
    /**
     * Keeps a finished program's window, or null if it had none, so main can wait until the user
     * closes it.
     */
    HashMap finishedProcessesFrame = new HashMap();

    /**
     * Creates an engine with no name; getStaticInitializer uses it only to reach the default
     * initializer.
     */
    public ConsoleProcessEngine() {
        
    }

    public ConsoleProcessEngine(String name) throws InitializeException {
        super(name);
    }

    public ConsoleProcessEngine(String name, String xmlString) throws InitializeException {
        super(name, xmlString);
    }

    public ConsoleProcessEngine(String name, DistributedEngineInitializer dei) throws InitializeException {
        super(name, dei);
    }

    /**
     * Supplies the initializer type that every accessor below casts to, with no GUI class name
     * set.
     */
    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {
        ConsoleProcessEngineInitializer nei = new ConsoleProcessEngineInitializer(name);
        nei.setGUIClassName(null);
        return nei;
    }

    protected void initializeCallback() throws InitializeException {
    }
    
    /**
     * setValues only changes the in-memory properties; in this class it is followed by
     * saveProperties whenever a recording has to be kept.
     */
    public void setValues(OutputInputArray[] values) {
        (( ConsoleProcessEngineInitializer) getProperties()).setValues(values);
    }
    
    public OutputInputArray[] getValues() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getValues();
    }
    
    public void setParameters(String[] values) {
        (( ConsoleProcessEngineInitializer) getProperties()).setParameters(values);
    }
    
    public String[] getParameters() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getParameters();
    }
    
    public void setProgramFileName(String value) {
        (( ConsoleProcessEngineInitializer) getProperties()).setProgramFileName(value);
    }
    
    public String getProgramFileName() { 
        return (( ConsoleProcessEngineInitializer) getProperties()).getProgramFileName();
    }
    
    public void setProgramWorkingDirectory(String value) {
        (( ConsoleProcessEngineInitializer) getProperties()).setProgramWorkingDirectory(value);
    }
    
    public String getProgramWorkingDirectory() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getProgramWorkingDirectory();
    }
    
    public boolean getOutputBeginAndEnd() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getOutputBeginAndEnd();
    }
    
    public boolean getTimeExecution() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getTimeExecution();
    }
    
    public boolean getDisplayOutputWindow() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getDisplayOutputWindow();
    }

    /**
     * Compared by the watchdog in execute with differences of TimerUtility.getTime, so it is in
     * that clock's units.
     */
    public long getForceTerminateTimeout() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getForceTerminateTimeout();    
    }
    
    public boolean getUseLogFile() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getUseLogFile();  
    }
    
    public boolean getCaptureSequences() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getCaptureSequences();
    }
    
    public boolean getCapturePartial() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getCapturePartial();
    }
    
    public String getOnCompletionProgramFileName() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getOnCompletionProgramFileName();
    }

    public String getOnCompletionProgramWorkingDirectory() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getOnCompletionProgramWorkingDirectory();
    }
    
    public String[] getOnCompletionParameters() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getOnCompletionParameters();
    }
    
    public String getOnErrorProgramFileName() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getOnErrorProgramFileName();
    }
    
    public String getOnErrorProgramWorkingDirectory() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getOnErrorProgramWorkingDirectory();
    }
    
    public String[] getOnErrorParameters() {
        return (( ConsoleProcessEngineInitializer) getProperties()).getOnErrorParameters();
    }
    
    
    /**
     * Returns the first value in HashMap iteration order. With more than one finished program the
     * choice is not fixed, and the result is null when the chosen program had no window.
     */
    public JFrame getFinishedProcessFrame() {
    	Object[] obs = finishedProcessesFrame.values().toArray();
    	if(obs != null && obs.length > 0) {
    		return (JFrame)obs[0];
    	}
    	return null;
    }
    
    /**
     * True as soon as any program started by this engine has finished, including an on-completion
     * or on-error program.
     */
    public boolean isProcessFinished() {
    	Object[] obs = finishedProcesses.values().toArray();
        if(obs != null && obs.length > 0) {
        	return true;
        }
        return false;
    }
    
    /**
     * Expects the expanded file name, since that is the key used when the program finishes.
     */
    public boolean isProcessFinished(String filename) {
    	Boolean fn = (Boolean)finishedProcesses.get(filename);
        if(fn != null) {
            return fn.booleanValue();
        }
        return false;
    }
    
    /**
     * Starts the configured program and returns what ConsoleProcessExecutor.start returns. The
     * duplicate-run guard only sees programs started with a script, since outputInputArrays gets
     * an entry only when getValues is not null, and consoleProcessFinished removes it again.
     */
    public byte[] execute() throws DataResourceException, VetoException {
        byte[] result = null;
        String fileName = null;
        String workDir = null;
        String[] parameters = null;
        try {
            checkForGUIDisplay();
        } catch(VetoException ve) {
            throw ve;
        }
        fileName = getProgramFileName();
        // The expanded file name is the key for every per-program map, and the listener callbacks
        // receive it as their filename.
        fileName = StringValue.expandString(fileName);
        workDir = getProgramWorkingDirectory();
        workDir = StringValue.expandString(workDir);
        parameters = getParameters();
        if(parameters != null) {
            // Each non-null parameter is replaced in the array by its expanded form; null entries
            // stay as they are.
            for(int i = 0; i < parameters.length; i++) {
                if(parameters[i] != null) {
                    parameters[i] = StringValue.expandString(parameters[i]);
                }
            }
        }
        OutputInputArray[] oia = (OutputInputArray[])outputInputArrays.get(fileName);
        
        if(oia != null) {
            throw new DataResourceException("'" + fileName + "' is already running in this ConsoleProcessEngine.");
        }
        OutputInputArray[] values = getValues();
        if(values != null) {
            // Builds the first script step: the top-level entries become the expected entries, and
            // their decoded outputs and lengths fill the lookup and length sets.
            values = OutputInputArray.expandStrings(values);
            outputInputArrays.put(fileName, values);
            StringBuffer sb = new StringBuffer();
            stringBuffers.put(fileName, sb);
            currentString.put(fileName, "");
            HashMap vals = new HashMap();
            HashMap lens = new HashMap();
            for(int i = 0; i < values.length; i++) {
                if(values[i] != null) {
                    String out = values[i].getOutput();
                    if(out != null) {
                        boolean enc = values[i].isBase64Encoded();
                        // Base64 outputs are decoded before use, and their length is counted in
                        // decoded bytes. For example, an output decoding to the 7 bytes "login: "
                        // adds 7 to the length set.
                        if(enc) {
                            try {
                                byte[] b = Base64Utility.decode(out);
                                out = new String(b);
                                Integer in = new Integer(b.length);
                                lens.put(in, in);
                            } catch(IOException ioe) {
                                out = null;
                                // A script output that cannot be decoded stops execute with a
                                // DataResourceException before the program is started.
                                throw new DataResourceException(ioe.getMessage(), ioe);
                            }
                        } else {
                            Integer in = new Integer(out.length());
                            lens.put(in, in);
                        }
                    }
                    vals.put(out, staticObj);
                }
            }
            allValues.put(fileName, vals);
            allLens.put(fileName, lens);
        }
        // The listener is registered before start so the started and output callbacks of this run
        // reach this engine.
        ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(fileName, parameters);
        cpe.setWorkingDirectory(workDir);
        cpe.addConsoleProcessListener(this);
        useDemoLicense();
        // Created before start so the first output bytes are already recorded.
        if(getCaptureSequences()) {
            outStream = new ByteArrayOutputStream();  
        }
        result = cpe.start();
        
        // The watchdog polls every 10 ms from the moment start() returned while the process runs,
        // and calls destroy once the timeout has elapsed. A timeout of zero or less disables it.
        long timeout = getForceTerminateTimeout();
        long time = TimerUtility.getTime();
        
        // Destroys the process once the configured timeout has elapsed.
        if(timeout > 0) {
            Thread td = new Thread() {
                public void run() {
                    try {
                        long curTime = 0;
                        while(cpe.getProcess().isAlive()) {
                            curTime = TimerUtility.getTime();
                            // With a timeout of 500 and start time 1000, destroy is called at the
                            // first poll at which the clock reads 1500 or more.
                            if((curTime - time) >= timeout) {
                                Engine.log("Attempting to terminate process.");
                                Process proc = cpe.getProcess();
                                proc.destroy();
                                Engine.log("Process force terminated.");
                                return;
                            }
                            try {
                                Thread.sleep(10);
                            } catch(Throwable t) {
                               
                            }
                        }                        
                    } catch(Throwable t) {
                        Engine.log(t);
                    }
                }
            };
            // The name identifies the watchdog thread in thread dumps and logs.
            td.setName("Console Process Engine Process Terminator");
            td.start();    
        }
        return result;
    }

    /**
     * Records input bytes into the captured chain. The executor calls it, and so does
     * consoleProcessOutput once per byte of scripted input. For output "Name? " followed by input
     * "bob", the byte 'b' creates an entry with output Base64("Name? ") and input Base64("b"), and
     * the later bytes widen that input to Base64("bob").
     */
    public void consoleProcessInput(String filename, Process proc, byte value) throws VetoException {
        if(getCaptureSequences()) {
            // A null inStream marks the first input byte after output, so a new entry is started
            // that holds the output collected so far.
            if(inStream == null) {
                inStream = new ByteArrayOutputStream();
                if(captured != null) {
                    OutputInputArray newcaptured = new OutputInputArray();
                    OutputInputArray[] newc = new OutputInputArray[1];
                    newc[0] = newcaptured;
                    // Each entry gets a single child, so the recording is a linear chain in the
                    // order of the exchange.
                    captured.setChildren(newc);
                    captured = newcaptured;
                    captured.setBase64Encoded(true);
                    byte[] o = outStream.toByteArray();
                    if(o == null) {
                        o = new byte[0];
                    }
                    String out = Base64Utility.encode(o);
                    captured.setOutput(out);
                } else {
                    // First input of the run: the new entry becomes the root stored in
                    // capturedValues.
                    OutputInputArray newcaptured = new OutputInputArray();
                    captured = newcaptured;
                    captured.setBase64Encoded(true);
                    byte[] o = outStream.toByteArray();
                    if(o == null) {
                        o = new byte[0];
                    }
                    String out = Base64Utility.encode(o);
                    captured.setOutput(out);
                    capturedValues = new OutputInputArray[1];
                    capturedValues[capturedValues.length - 1] = captured;
                }
            }
            inStream.write(value);
            byte[] i = inStream.toByteArray();
            if(i == null) {
                i = new byte[0];
            }
            String in = Base64Utility.encode(i);
            // The entry's input is rewritten on every byte, so it always holds the whole current
            // run of input.
            captured.setInput(in);
            
            // With partial capture the recording is stored after every input byte, so an
            // interrupted run still leaves what was captured so far. Save errors are only logged.
            if(getCapturePartial()) {
                setValues(capturedValues);
                try {
                    saveProperties();
                } catch(Throwable t) {
                    Engine.log(t);
                }
            }
        }
        
    }

    /**
     * Handles one output byte: it records and displays the byte, appends it to the program's
     * collected output and, when a script is active, checks whether the collected output now ends
     * with an expected output. For example, with expected output "login: " (length set {7}) and
     * collected output "Welcome\nlogin: ", the 7-character tail "login: " hits, and the matched
     * entry's input is sent.
     */
    public void consoleProcessOutput(String filename, Process proc, byte value) throws VetoException {
        if(getCaptureSequences()) {
            // Any output ends the current input run, so the next input byte starts a new recorded
            // entry.
            inStream = null;
            if(outStream != null) {
                outStream.write(value);
            }
        }
        Object op = panels.get(filename);
    	if(op != null) {
    		ConsoleProcessPanel cpp = (ConsoleProcessPanel)op;
    		cpp.consoleProcessOutput(filename, proc, value);
    	}
        
        OutputStream outs = proc.getOutputStream();
        byte[] r = new byte[]{ value };
        // Each byte is turned into a one-character string by itself, so multi-byte characters are
        // not joined here.
        Engine.log(new String(r), false);
        String s = (String)currentString.get(filename);
        HashMap hm = (HashMap)allValues.get(filename);
        // With no lookup set every lookup misses, so output is only collected.
        if(hm == null) {
            hm = new HashMap();
        }
        // s is null when execute had no script values; the output is then only logged and shown,
        // and nothing is collected.
        if(s != null) {
            String newString = s + new String(r);
            HashMap as = (HashMap)allLens.get(filename);
            if(as != null) {
                Object[] obs = as.values().toArray();
                if(obs != null) {
                    // Compare the tail of the collected output, cut to each expected length, with the expected outputs.
                    for(int j = 0; j < obs.length; j++) {
                        Integer integ = (Integer)obs[j];
                        int ins = integ.intValue();
                        String ts = newString;
                        // An expected length at or above the collected length uses the whole
                        // collected string; for example, collected "ab" with length 5 looks up
                        // "ab".
                        if(ins < ts.length()) {
                            ts = ts.substring(ts.length() - ins);
                        }
                        Object o = hm.get(ts);
                        if(o != null) {
                            // On a hit, the step's lookup set is replaced by a fresh map that the
                            // loop below fills with the children's outputs.
                            hm = new HashMap();
                            allValues.put(filename, hm);
                            OutputInputArray[] values = (OutputInputArray[])outputInputArrays.get(filename);
                            OutputInputArray matched = null;
                            if(values != null) {
                                OutputInputArray[] newValues = null;
                                // The first entry whose containsOutputValue accepts the tail is
                                // the match, and its children become the next step.
                                for(int i = 0; i < values.length; i++) {
                                    if(values[i] != null && values[i].containsOutputValue(ts)) {
                                        matched = values[i];
                                        newValues = values[i].getChildren();
                                        newValues = OutputInputArray.expandStrings(newValues);
                                        break;
                                    }
                                }
                                HashMap lens = new HashMap();
                                if(newValues != null) {
                                    for(int i = 0; i < newValues.length; i++) {
                                        if(newValues[i] != null) {
                                            String out = newValues[i].getOutput();
                                            if(out != null) {
                                                boolean enc = newValues[i].isBase64Encoded();
                                                if(enc) {
                                                    try {
                                                        byte[] b = Base64Utility.decode(out);
                                                        out = new String(b);
                                                        Integer in = new Integer(b.length);
                                                        lens.put(in, in);
                                                    } catch(IOException ioe) {
                                                        out = null;
                                                    }
                                                } else {
                                                    Integer in = new Integer(out.length());
                                                    lens.put(in, in);
                                                }
                                                hm.put(out, staticObj);
                                            }
                                        }
                                    }
                                }
                                
                                // When no entry matched, the step becomes empty and the length set
                                // is emptied, so later output no longer triggers any input.
                                allLens.put(filename, lens);
                                outputInputArrays.put(filename, newValues);
                            }
                            // Without a match, no input is sent and no other length is tried for
                            // this byte.
                            if(matched == null) {
                                Engine.log("No match was found for the output supplied.");
                                break;
                            }
                            String input = matched.getInput();
                            boolean encoded = matched.isBase64Encoded();
                            // An entry with empty or null input still advances the script but
                            // sends nothing.
                            if(input != null && input.length() > 0) {
                                byte[] inbs = null;
                                if(encoded) {
                                    try {
                                        inbs = Base64Utility.decode(input);
                                    } catch(IOException ioe) {
                                        Engine.log(ioe);
                                    }
                                } else {
                                    inbs = input.getBytes();
                                }
                                
                                // The input is captured before it is sent to the process.
                                for(int z = 0; z < inbs.length; z++) {
                                    consoleProcessInput(filename, proc, inbs[z]);
                                }
                                
                                Engine.log(inbs, false);   
                                try {
                                	// Process.getOutputStream is the program's standard input, so
                                	// the scripted input goes to the program here.
                                	outs.write(inbs);
                                	outs.flush();
                                } catch(IOException ioe) {
                                    Engine.log(ioe);
                                }
                            }
                            // At most one match is handled per received byte.
                            break;
                        }
                    }
                }
            }
            // Stored after matching, so the next byte extends the same full output string.
            currentString.put(filename, newString);
        }
        
    }

    /**
     * Error-stream bytes go through the same path as standard output, so prompts printed there are
     * matched and recorded too.
     */
    public void consoleProcessError(String filename, Process proc, byte value) throws VetoException {
        consoleProcessOutput(filename, proc, value);
    }

    /**
     * Forwards the failure to the output panel, logs it, and starts the on-error program if one is
     * configured.
     */
    public void consoleProcessExecutionError(String filename, Process proc, Throwable t) throws VetoException {
    	Object op = panels.get(filename);
    	if(op != null) {
    		ConsoleProcessPanel cpp = (ConsoleProcessPanel)op;
    		cpp.consoleProcessExecutionError(filename, proc, t);
    	}
        Engine.log(t);

        String cfn = getOnErrorProgramFileName();
        cfn = StringValue.expandString(cfn);
        
        if(cfn != null && cfn.length() > 0) {
            String[] parameters = getOnErrorParameters();
            if(parameters != null) {
                for(int i = 0; i < parameters.length; i++) {
                    if(parameters[i] != null) {
                        parameters[i] = StringValue.expandString(parameters[i]);
                    }
                }
            }
            // The on-error program also reports to this engine, so its output and finish go
            // through the same callbacks under its own file name. A failure to start it is logged,
            // not thrown.
            ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(cfn, parameters);
            String wd = StringValue.expandString(getOnErrorProgramWorkingDirectory());
            cpe.setWorkingDirectory(wd);
            cpe.addConsoleProcessListener(this);
            try {
                cpe.start();
            } catch(DataResourceException dre) {
                Engine.log(dre);
            }
        }        
    }

    /**
     * Reports the end of a program, stores any recording, clears that program's state, and may
     * start the on-completion program.
     */
    public void consoleProcessFinished(String filename, Process proc, byte[] output, int returnCode)  throws VetoException {
    	Object op = panels.get(filename);
    	Object o = timers.get(filename);
    	long tt = -1;
    	// The elapsed time is computed only when a start time was stored. A negative difference is
    	// turned into -1, so the time line is then left out; for example, start 1200 and now 1450
    	// gives 250.
    	if(o instanceof Long) {
    		long lv = ((Long)o).longValue();
    		long ct = TimerUtility.getTime();
    		tt = ct - lv;
    		if(tt < 0) {
    			tt = -1;
    		}
    	}
    	if(op != null) {
    		ConsoleProcessPanel cpp = (ConsoleProcessPanel)op;
    		cpp.setFinished(true);
    	}
    	
    	// When begin and end output is on, the finish message, the time if it is above zero, and
    	// the exit code are logged and appended to the panel; otherwise only the time is reported.
    	if(getOutputBeginAndEnd()) {
    		String ls = ResourceReader.getLineSeparator();
	    	String s = ls + ls + "Program '" + filename + "' finished execution.";
	        Engine.log(s);
	        if(op != null) {
	    		ConsoleProcessPanel cpp = (ConsoleProcessPanel)op;
	    		cpp.appendText(s);
	    	}
	        
	        if(tt > 0) {
	        	String u = TimerUtility.getTimeAsUnit(tt);
	        	s = "Execution time: " + u + ".";
	        	Engine.log(s);
		        if(op != null) {
		    		ConsoleProcessPanel cpp = (ConsoleProcessPanel)op;
		    		cpp.appendText(ls + s);
		    	}
	        }
	        
	        s = "Exit Code: " + String.valueOf(returnCode);
	        Engine.log(s);
	        if(op != null) {
	    		ConsoleProcessPanel cpp = (ConsoleProcessPanel)op;
	    		cpp.appendText(ls + s);
	    	}
    	} else {
    		if(tt > 0) {
    			String ls = ResourceReader.getLineSeparator();
	        	String u = TimerUtility.getTimeAsUnit(tt);
	        	String s = "Execution time: " + u + ".";
	        	Engine.log(ls + s);
		        if(op != null) {
		    		ConsoleProcessPanel cpp = (ConsoleProcessPanel)op;
		    		cpp.appendText(s);
		    	}
    		}
    	}
    	
        // Storing the recording as the engine's values makes it the script that a later execute
        // replays.
        if(getCaptureSequences()) {
            setValues(capturedValues);
            
            try {
                saveProperties();
            } catch(Throwable t) {
                Engine.log(t);
            }
        }
        
        // The frame is saved before frames is cleared, so main can still see whether the window is
        // showing; it is null when no window was opened.
        finishedProcessesFrame.put(filename, frames.get(filename));
        
        // Removing the per-program entries lets the same file name pass execute's duplicate-run
        // guard again.
        frames.remove(filename);
        panels.remove(filename);
        stringBuffers.remove(filename);
        outputInputArrays.remove(filename);
        allValues.remove(filename);
        allLens.remove(filename);
        timers.remove(filename);
        
        String cfn = getOnCompletionProgramFileName();
        cfn = StringValue.expandString(cfn);
        
        // Only the engine's own program is followed by the on-completion program, not the
        // on-completion or on-error program, which report here too.
        if(cfn != null && cfn.length() > 0 && filename.equals(StringValue.expandString(getProgramFileName()))) {
            String[] parameters = getOnCompletionParameters();
            if(parameters != null) {
                for(int i = 0; i < parameters.length; i++) {
                    if(parameters[i] != null) {
                        parameters[i] = StringValue.expandString(parameters[i]);
                    }
                }
            }
            ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(cfn, parameters);
            String wd = StringValue.expandString(getOnCompletionProgramWorkingDirectory());
            cpe.setWorkingDirectory(wd);
            cpe.addConsoleProcessListener(this);
            try {
                cpe.start();
            } catch(DataResourceException dre) {
                Engine.log(dre);
            }
        }
        
        // Set last, so isProcessFinished turns true only after the cleanup above and after any
        // on-completion program has been started.
        finishedProcesses.put(filename, new Boolean(true));
        
    }

    /**
     * Opens the output window when it is enabled and a display is available, stores the start time
     * for timing, and logs the start.
     */
    public void consoleProcessStarted(String filename, Process proc, ConsoleProcessExecutor self) throws VetoException {
    	if(getDisplayOutputWindow() && !GUIUtility.isHeadless()) {
	    	try {
		    	final JFrame jf = new JFrame();
		    	jf.setTitle(filename + " (Console Process Engine)");
		    	
		    	
		    	// Frame and panel are registered before the panel is told the program started, so
		    	// output that follows finds them.
		    	frames.put(filename, jf);
		    	
		    	ConsoleProcessPanel cpp = new ConsoleProcessPanel(self);
		    	jf.getContentPane().add(cpp);
		    	panels.put(filename, cpp);
		    	cpp.consoleProcessStarted(filename, proc, self);
		    	jf.pack();
		    	jf.setVisible(true);
		    	// Closing the window hides and disposes it, which makes isShowing false and lets
		    	// main's wait loop end once the program has finished.
		    	jf.addWindowListener(new WindowListener() {
		    		public void windowClosed(WindowEvent e) { }
		            public void windowOpened(WindowEvent e) {   }
		            public void windowClosing(WindowEvent e) {
		            	jf.setVisible(false);
		            	jf.dispose();
		            }
		            public void windowIconified(WindowEvent e) {   }
		            public void windowDeiconified(WindowEvent e) {  }
		            public void windowActivated(WindowEvent e) {  }
		            public void windowDeactivated(WindowEvent e) { }
		    	});
	    	} catch(Throwable t) {
	    		Engine.log(t);
	    	}
    	}
        if(getTimeExecution()) {
        	timers.put(filename, new Long(TimerUtility.getTime()));
        }
    	String ls = ResourceReader.getLineSeparator();
    	Engine.log("Program '" + filename + "' started execution." + ls);        
    }
    
    /**
     * Returns the default initializer as XML, or null if creating or encoding it fails.
     */
    public static String getStaticInitializerString() {
        try {
            EngineInitializer ei = getStaticInitializer();
            return XMLUtility.encode(ei);
        } catch(BaseException ie) {
            return null;
        }
    }
    
    /**
     * Builds the default initializer through an unnamed engine; returns null on failure.
     */
    public static EngineInitializer getStaticInitializer() {
        try {
            return (new ConsoleProcessEngine()).getDefaultEngineInitializer();
        } catch(BaseException ie) {
            return null;
        }
    }
    
    /**
     * main passes this value to LicenseEngine as the product version.
     */
    public static String getVersion() {
    	return "1.2.5";
    }

    /**
     * Opens the settings panel on the current properties. A veto from the panel leaves everything
     * unchanged; otherwise a non-null result replaces the properties and is saved.
     */
    public void showPropertiesDialog() throws DataResourceException {
        ConsoleProcessEnginePanel ip = new ConsoleProcessEnginePanel();
        ip.setInitializer(getProperties());
        try {
            ip.showGUI(null, true);
        } catch(VetoException ve) {
            return;
        } catch(Throwable e) {
            throw e;
        }
        EngineInitializer ei = ip.getInitializer();
        if(ei != null) {
            setProperties(ei);
            saveProperties();
        }
    }
    /**
     * Lists the configurations of this engine type in the XML directory. Each readable file is
     * parsed, and those that yield a ConsoleProcessEngineInitializer add their directory joined
     * with FileUtility.getFileName(path, false). Files that fail to parse are skipped, and the
     * result is null when none match.
     */
    private static String[] getLocalConsoleProcessEngineNames() throws DataResourceException, IOException {
        String xmlDir = XMLEngine.getXMLDirectory();
        String[] names = null;
        File[] fs = FileUtility.getFiles(xmlDir);
        if(fs != null) {
	        for(int i = 0; i < fs.length; i++) {
	            try {
		            if(fs[i] != null && fs[i].isFile() && fs[i].canRead()) {
		                EngineInitializer ei = XMLEngine.getEngineInitializerFromXMLFile(fs[i].getCanonicalPath());
		                if(ei instanceof ConsoleProcessEngineInitializer) {
		                    if(names == null) {
		                        names = new String[0];
		                    }
		                    // The array grows by one slot per match, so the names keep the order
		                    // of the files.
		                    names = (String[])ArrayUtility.incrementArraySize(names);
		                    String fileName = FileUtility.getFilePath(fs[i].getCanonicalPath());
		                    fileName = fileName + File.separator + FileUtility.getFileName(fs[i].getCanonicalPath(), false);
		                    names[names.length - 1] = fileName;
		                }  
		            }
	            } catch(Throwable t) {
	                
	            }
	        }
        }
        return names;
    }
    
    /**
     * Lets the user pick a configuration, or "<NEW>", and a button, then re-enters main. With a
     * display, every path returns or throws inside the try, so the VetoException at the end is
     * reached only when headless.
     */
    public static void selectEngine() throws DataResourceException, VetoException {
        if(!GUIUtility.isHeadless()) {
            JFrame jf = new JFrame();
            try {
            	jf.setName("Sample Vendor");
            	jf.setTitle(jf.getName());
            	jf.pack();
            	GUIUtility.maximizeFrame(jf);
            	GUIUtility.setFocus(jf);
            	
            	JPanel jp = new JPanel();
            	jp.setLayout(new BorderLayout());
            	JLabel ip = new JLabel("Choose an engine configuration:           ");
            	jp.add("West", ip);
            	JComboBox jcb = new JComboBox();
            	String newItem = "<NEW>";
            	jcb.addItem(newItem);
            	try {
            		String[] names = getLocalConsoleProcessEngineNames();
            		if(names != null) {
            			for(int i = 0; i < names.length; i++) {
            				if(names[i] != null) {
            					jcb.addItem(names[i]);
            				}
            			}
            		}
            	} catch(Throwable dre) {
            		throw new DataResourceException(dre.getMessage(), dre);
            	}
            	jp.add("East", jcb);
            	JScrollPane jsp = new JScrollPane(jp);
            	JOptionPane c = new JOptionPane();
            	String[] buttons = new String[3];
            	buttons[0] = "Execute";
            	buttons[1] = "Settings";
            	buttons[2] = "Cancel";
        		c.setOptions(buttons);
            	if(buttons.length > 0 && buttons[0] != null) {
            		c.setInitialValue(buttons[0]);
            	}
        		c.setMessage(jsp);
        		JDialog jd = c.createDialog(jf, "Console Process Engine");
        		jd.setModal(true);
        		// The modal dialog blocks here until a button is chosen or it is closed; closing
        		// leaves getValue null, and the method then returns.
        		jf.setVisible(true);
        		jd.setVisible(true);
        		
        		Object o = c.getValue();
        		jd.dispose();
        		jf.dispose();
        		// Cleared after disposal, so the finally block does not dispose the frame a second
        		// time.
        		jf = null;
        		if(o == null) {
        			return;
        		}
        		// Execute on a new name first runs main with "-settings" to set up the
        		// configuration and then runs main again to start it.
        		if(o.equals(buttons[0])) {
        			Object ob = jcb.getSelectedItem();
        			if(ob.equals(newItem)) {
        				JOptionPane c2 = new JOptionPane();
                    	String[] buttons2 = new String[2];
                    	buttons2[0] = "Ok";
                    	buttons2[1] = "Cancel";
                		c2.setOptions(buttons2);
                    	if(buttons2.length > 0 && buttons2[0] != null) {
                    		c2.setInitialValue(buttons2[0]);
                    	}
                    	JPanel msg = new JPanel();
                    	msg.setLayout(new BorderLayout());
                    	JLabel ip2 = new JLabel("New engine name:           ");
                    	msg.add("West", ip2);
                    	JTextField jt = new JTextField();
                    	jt.setColumns(30);
                    	msg.add("East", jt);
                		c2.setMessage(msg);
                		JDialog jd2 = c2.createDialog(jd, "New Name");
                		jd2.setModal(true);
                		jd2.setVisible(true);
                		
                		Object o2 = c2.getValue();
                		jd2.dispose();
                		if(o2 != null && o2.equals(buttons2[0])) {
                    		String newName = jt.getText();
                    		String[] args = new String[2];
                    		args[0] = newName;
                    		args[1] = "-settings";
                    		// The first call only shows the settings dialog, because main returns
                    		// after it when "-settings" is given.
                    		main(args);
                    		args = new String[1];
                    		args[0] = newName;
                    		main(args);
                    		return;
                    	}
                    	return;
        			} else {
        				String name = ob.toString();
		    			String[] args = new String[1];
		    			args[0] = name;
		    			main(args);
		    			return;
        			}
        		} else if(o.equals(buttons[1])) {
        			Object ob = jcb.getSelectedItem();
        			if(ob.equals(newItem)) {
        				JOptionPane c2 = new JOptionPane();
                    	String[] buttons2 = new String[2];
                    	buttons2[0] = "Ok";
                    	buttons2[1] = "Cancel";
                		c2.setOptions(buttons2);
                    	if(buttons2.length > 0 && buttons2[0] != null) {
                    		c2.setInitialValue(buttons2[0]);
                    	}
                    	JPanel msg = new JPanel();
                    	msg.setLayout(new BorderLayout());
                    	JLabel ip2 = new JLabel("New engine name:           ");
                    	msg.add("West", ip2);
                    	JTextField jt = new JTextField();
                    	jt.setColumns(30);
                    	msg.add("East", jt);
                		c2.setMessage(msg);
                		JDialog jd2 = c2.createDialog(jd, "New Name");
                		jd2.setModal(true);
                		jd2.setVisible(true);
                		
                		Object o2 = c2.getValue();
                		jd2.dispose();
                		if(o2 != null && o2.equals(buttons2[0])) {
                    		String newName = jt.getText();
                    		String[] args = new String[2];
                    		args[0] = newName;
                    		args[1] = "-settings";
                    		main(args);
                    		return;
                    	}
                    	return;
        			} else {
        				String name = ob.toString();
		    			String[] args = new String[2];
		    			args[0] = name;
		    			args[1] = "-settings";
		    			main(args);
		    			return;
        			}
        		} else {
        			return;
        		}
            } finally {
                if(jf != null) {
                    jf.dispose();
                }
            }
        }
        throw new VetoException("This environment doesn't have a graphical user interface enabled to select the console process engine to use.");
        
    }
    
    /**
     * With a name argument, main loads that configuration and either shows its settings
     * ("-settings" as second argument, in any case) or runs it and waits. Without arguments it
     * shows the selection dialog. Any error is logged and shown, and all frames are disposed at
     * the end.
     */
    public static void main(String[] args) {
        try {
            XMLEngine.setXMLDirectory(FileUtility.getWorkingDirectory());
            SkinLookAndFeelObject.init();
            
            if(args != null && args.length >= 1) {
            	LicenseEngine.mp = "cpe";
            	LicenseEngine.productVersion = getVersion();
            	String np = XMLEngine.getEngineXMLFullPathName(args[0]);
            	// From here on the XML directory is the one resolved for the named configuration,
            	// and the log file is placed in its "logs" folder under the engine's name.
            	XMLEngine.setXMLDirectory(np);
                String lf = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + "main" + ".log";
                try {
                    Splash.hide();
                } catch(Throwable t) {
               }	
                ConsoleProcessEngine engine = new ConsoleProcessEngine(args[0]);
                boolean useLogFile = engine.getUseLogFile();
                String lf2 = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + engine.getName() + ".log";
                if(useLogFile) {
                	Log.initialize(lf2);
                }
            	
            	if(args.length > 1 && args[1] != null && args[1].equalsIgnoreCase("-settings")) {
            		engine.showPropertiesDialog();
            		return;
            	}
            	if(useLogFile) {
                	Log.setLogAll(true);
                }            	
            	try {
            		// A veto from execute ends main quietly, without the wait loop.
            		engine.execute();
            	} catch(VetoException ve) {
            		return;
            	}
            	// Polls every 10 until some program has finished and its window, if there was one,
            	// is no longer showing.
            	while(true) {
            		boolean finished = engine.isProcessFinished();
            		if(finished) {
            			JFrame jf = engine.getFinishedProcessFrame();
            			if(jf == null || !jf.isShowing()) {
            				break;
            			}
            		}
            		Thread.sleep(10);
            	}
            } else {
                try {
                    selectEngine();
                } catch(VetoException ve) {
                    GUIEngine.showMessageDialog(ve.getMessage());
                }
                return;
            }
        } catch(Throwable t) {
            Engine.log(t);
            GUIEngine.showFriendlyErrorDialog(t, "the SV Console Process Engine");
        } finally {
            GUIUtility.disposeAllFrames();
        }
    }
}
