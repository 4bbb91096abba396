package com.brivolor.io;

import com.brivolor.exception.VetoException;

/**
 * Receives the events of a program run by ConsoleProcessExecutor. A VetoException from a callback
 * stops the delivery of that event; the executor then destroys the process.
 */
public interface ConsoleProcessListener
{
	void consoleProcessStarted(String filename, Process proc, ConsoleProcessExecutor self) throws VetoException;

	void consoleProcessOutput(String filename, Process proc, byte value) throws VetoException;

	void consoleProcessError(String filename, Process proc, byte value) throws VetoException;

	void consoleProcessInput(String filename, Process proc, byte value) throws VetoException;

	void consoleProcessExecutionError(String filename, Process proc, Throwable t) throws VetoException;

	void consoleProcessFinished(String filename, Process proc, byte[] output, int returnCode) throws VetoException;
}
