package com.brivolor.io;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * ConsoleProcessPanel.java
 * <P>
 * This is an implementation of a ConsoleProcessListener. This class provides an
 * implementation which will handle output from any ConsoleProcess execution. It
 * provides a console like view into the process and uses standard keystrokes
 * as interactive events into the console process (it uses a JTextArea for all
 * input/output).
 * <P>
 * The Process instance is made available to this class via a
 * ConsoleProcessListener method call once the ConsoleProcessExecutor starts
 * the process.
 * 
 */
public class ConsoleProcessPanel extends JPanel implements ConsoleProcessListener {
    /** The process to interact with. */
    Process proc = null;
    /** The stream used to write to the output stream of the process. */
    BufferedOutputStream bos = null;
    /** The stream used to write to the output stream of the process. */
    OutputStream os = null;
    /** The flag to state if the process has (been) finished; set on the executor's threads. */
    volatile boolean finished = false;
    /** The given console process that this panel is associated with. */
    ConsoleProcessExecutor cpe = null;
    /** The console text area. */
    private JTextArea consoleTextArea;
    /** The scroll pane to place the console text area. */
    private JScrollPane scrollPane;

    /** Constructor, creates a ConsoleProcessPanel. */
    public ConsoleProcessPanel(ConsoleProcessExecutor value) {
        // The executor is used only to forward typed keys as input events, and for its file name.
        this.cpe = value;
        initComponents();
    }

    /**
     * Explicitly sets the finished state of this instance of a
     * ConsoleProcessPanel.
     * 
     * @param value
     *            A boolean value indicating a state of finished (true) or not
     *            (false).
     */
    public void setFinished(boolean value) {
        this.finished = value;
    }

    /**
     * Retrieves the process associated with this panel.
     * 
     * @return The process associated with this panel.
     */
    public Process getProcess() {
        return (this.proc);
    }

    /**
     * Sets the text in the displayed JTextArea.
     * 
     * @param value
     *            The text to display in the JTextArea.
     */
    public void setText(String value) {
        if (this.consoleTextArea != null) {
            this.consoleTextArea.setText(value);
        }
    }

    /**
     * Retrieves the text currently displayed in the JTextArea.
     * 
     * @return The text currently displayed in the JTextArea.
     */
    public String getText() {
        if (this.consoleTextArea != null) {
            return (this.consoleTextArea.getText());
        }
        return (null);
    }

    /** All the panels components are built here. */
    private void initComponents() {//GEN-BEGIN:initComponents
        scrollPane = new JScrollPane();
        scrollPane.setBounds(0, 0, 400, 400);
        consoleTextArea = new JTextArea();
        consoleTextArea.setBounds(0, 0, 400, 400);
        Font f = new Font("Monospaced", Font.PLAIN, 12);
        consoleTextArea.setFont(f);
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(400, 400));
        // The same handler is attached to the panel, the scroll pane and the text area, so a key
        // reaches keyPressed whichever of them has focus.
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                ConsoleProcessPanel.this.keyPressed(evt);
            }
        });
        scrollPane.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                ConsoleProcessPanel.this.keyPressed(evt);
            }
        });

        // Not editable, so typed characters appear only through the explicit append in keyPressed.
        consoleTextArea.setEditable(false);
        consoleTextArea.setLineWrap(true);
        consoleTextArea.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                ConsoleProcessPanel.this.keyPressed(evt);
            }
        });

        scrollPane.setViewportView(consoleTextArea);
        add(scrollPane, BorderLayout.CENTER);
    }//GEN-END:initComponents

    /**
     * Scrolls the JScrollPane to the very bottom, on the event thread. Typically
     * called after displaying text from a console process.
     */
    private void scrollToBottom() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JScrollBar js = ConsoleProcessPanel.this.scrollPane.getVerticalScrollBar();
                // Only moves the scroll bar when it is not already at the bottom.
                if (js.getValue() != js.getMaximum()) {
                    js.setValue(js.getMaximum());
                }
            }
        });
    }

    /** React to KeyPress events received from the panel's components. */
    public void keyPressed(KeyEvent evt) {
        // Keys are ignored after finish, and keys with no character (Shift, Ctrl, arrows). proc
        // is null before the start callback and after the finish callback, so keys are ignored
        // then too.
        if (this.finished == true || evt.getKeyChar() == KeyEvent.CHAR_UNDEFINED) {
            return;
        }
        if (this.proc != null) {
            if (this.cpe != null) {
                // Listeners see the key before it is written. The cast keeps only the low 8 bits
                // of the char, e.g. 'é' (0xE9) becomes -23. Nothing is fired until the executor's
                // stream threads exist.
                this.cpe.fireInputEvent(cpe.getFileName(), this.proc, (byte) evt.getKeyChar());
            }
            try {
                this.consoleTextArea.append(String.valueOf(evt.getKeyChar()));
                // write(int) sends the low 8 bits. The flush after every key makes each one reach
                // the process's input at once.
                this.bos.write(evt.getKeyChar());
                this.bos.flush();
                scrollToBottom();
            } catch (IOException ioe) {
                Log.put(ioe);
            }
        }
    }

    /** Appends the given String out to the console output. */
    public void appendText(String value) {
        this.consoleTextArea.append(value);
        scrollToBottom();
    }

    /**
     * Responds to ConsoleProcessExecutor events resulting from the executing
     * console process.
     * 
     * @param filename
     *            The file name associated with the process.
     * @param proc
     *            The console process associated with this output.
     * @param value
     *            The value received from the console process output.
     */
    public void consoleProcessOutput(String filename, Process proc, byte value) throws
            VetoException {
        // Each byte is decoded on its own with the platform default charset.
        byte[] b = {value};
        this.consoleTextArea.append(new String(b));
        // Scrolls only at line ends, not per byte. E.g. "Hello\n" causes one scroll request, not
        // six.
        if ((value == '\n') || (value == '\r')) {
            scrollToBottom();
        }
    }

    /** Implements ConsoleProcessListener; input events are ignored. */
    public void consoleProcessInput(String filename, Process proc, byte value) throws VetoException {}

    /**
     * Responds to ConsoleProcessExecutor events resulting from the executing
     * console process.
     * 
     * @param filename
     *            The file name associated with the process.
     * @param proc
     *            The console process associated with this output.
     * @param value
     *            The value received from the console process error.
     */
    public void consoleProcessError(String filename, Process proc, byte value) throws
            VetoException {
        byte[] b = {value};
        this.consoleTextArea.append(new String(b));
        if ((value == '\n') || (value == '\r')) {
            scrollToBottom();
        }
    }

    /**
     * Responds to the ConsoleProcessExecutor when an error occurs in the
     * execution of the given file.
     * 
     * @param filename
     *            The file name associated with the process.
     * @param proc
     *            The console process associated with this error.
     * @param t
     *            The error thrown during execution of the file.
     */
    public void consoleProcessExecutionError(String filename, Process proc,
            Throwable t) throws VetoException {
        // A null message appears as the text "null".
        String msg = t.getMessage();
        msg = filename + " had an execution error: " + msg;
        this.consoleTextArea.append(msg);
        scrollToBottom();
        // Marks the panel finished even though the process may still be running. This ends the
        // polling loops in both executeProgram methods.
        this.finished = true;
    }

    /**
     * Responds to the ConsoleProcessExecutor when the given file has completed
     * processing.
     * 
     * @param filename
     *            The file name associated with the process.
     * @param proc
     *            The console process associated with this completion state.
     * @param output
     *            The output returned as a result of executing the given file.
     * @param returnCode
     *            The return code from executing the console process.
     */
    public void consoleProcessFinished(String filename, Process proc,
            byte[] output, int returnCode) throws VetoException {
        // Cleared first, so keystrokes arriving after this point are no longer written to the
        // exited process.
        this.proc = null;
        String msg = filename + " execution finished.";
        this.consoleTextArea.append(msg);
        scrollToBottom();
        this.finished = true;
        // If the panel has no Frame ancestor, JOptionPane returns its shared root frame, and that
        // frame is disposed instead.
        Frame f = JOptionPane.getFrameForComponent(this);
        if (f != null) {
            f.dispose();
        }
    }

    /**
     * Responds to ConsoleProcessExecutor events resulting from the executing
     * console process.
     * 
     * @param filename
     *            The file name associated with the process.
     * @param proc
     *            The console process associated with this output.
     */
    public void consoleProcessStarted(String filename, Process proc, ConsoleProcessExecutor self) throws
            VetoException {
        // Called on the thread that ran start(), before the stream threads exist. Keystrokes can
        // be written only from this point on.
        this.proc = proc;
        this.os = proc.getOutputStream();
        // An already buffered stream is reused. Otherwise one buffered writer wraps the process
        // input for the whole run.
        if (this.os instanceof BufferedOutputStream) {
            this.bos = (BufferedOutputStream) this.os;
        } else {
            this.bos = new BufferedOutputStream(this.os);
        }
        this.consoleTextArea.append(filename + " execution started.\n");
        scrollToBottom();
    }

    /**
     * Retrieves whether the currently attached ConsoleProcess has finished
     * processing or not.
     * 
     * @return True if the process has finished, false otherwise.
     */
    public boolean isFinished() {
        return (this.finished);
    }

    /**
     * This method will execute the given console program, optionally show the
     * process' UI in a JFrame, and optionally block until the result is
     * received from the process.
     * 
     * @param program
     *            The executable program to execute in the console.
     * @param parameters
     *            Any parameters to pass to the executable program.
     * @param showFrame
     *            A boolean stating whether or not to show the process console
     *            while the program executes.
     * 
     * @throws DataResourceException
     *             This exception is thrown if anything unexpected occurs during
     *             exceution.
     */
    public static void executeProgram(String program, String[] parameters, boolean showFrame) throws
            DataResourceException {
        // Defaults to asynchronous, so this returns as soon as the process has started.
        executeProgram(program, parameters, showFrame, true);
    }

    /**
     * This method will execute the given console program, optionally show the
     * process' UI in a JFrame, and optionally block until the result is
     * received from the process.
     * 
     * @param program
     *            The executable program to execute in the console.
     * @param parameters
     *            Any parameters to pass to the executable program.
     * @param showFrame
     *            A boolean stating whether or not to show the process console
     *            while the program executes.
     * @param asynchronous
     *            This flag states whether this method should return
     *            immediately. If true, then this method returns without waiting
     *            for the program to conclude. If false, then the method returns
     *            only after the program concludes.
     * 
     * @throws DataResourceException
     *             This exception is thrown if anything unexpected occurs during
     *             exceution.
     */
    public static void executeProgram(String program, String[] parameters,
            boolean showFrame, boolean asynchronous) throws
            DataResourceException {
        JFrame jf = null;
        try {
            if (program == null) {
                throw (new DataResourceException("Please supply a valid console program to execute."));
            }
            ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(program, parameters);
            ConsoleProcessPanel cp = new ConsoleProcessPanel(cpe);
            // The frame is shown before the listener is registered and start() runs, so the
            // "execution started" line appears in a visible window. The finish callback disposes
            // this frame.
            if (showFrame) {
                jf = new JFrame();
                jf.getContentPane().add(cp);
                jf.pack();
                jf.setVisible(true);
            }

            cpe.addConsoleProcessListener(cp);
            // With the panel registered, this returns null. Output is only displayed, not
            // returned.
            cpe.start();

            if (!asynchronous) {
                // Polls every 20 ms until the panel reports finish or an execution error. There is
                // no timeout.
                for (;;) {
                    if (cp.isFinished()) {
                        break;
                    }
                    // quit burning up CPU cycles
                    try {
                        Thread.sleep(20L);
                    } catch (Throwable t) {
                    }
                }
            }
        } catch (DataResourceException t) {
            // The frame is disposed before rethrowing, so a failed start leaves no window open.
            if (jf != null) {
                jf.dispose();
            }
            throw (t);
        } catch (Throwable t) {
            if (jf != null) {
                jf.dispose();
            }
            throw (new DataResourceException(t.getMessage(), t));
        }
    }
}
// End ConsoleProcessPanel.java
