package com.brivolor.io;

import com.brivolor.distributed.DistributedEngineInitializer;

/**
 * The settings of ConsoleProcessEngine: the program to run with its answers (values), the
 * programs to run on completion and on error, and how the run is logged, shown and recorded.
 * The array getters return copies, since the engine expands %tags% in the arrays it is given.
 */
public class ConsoleProcessEngineInitializer extends DistributedEngineInitializer
{
	private static final long serialVersionUID = 1L;

	OutputInputArray[] values = null;
	String programFileName = null;
	String programWorkingDirectory = null;
	String[] parameters = null;
	boolean outputBeginAndEnd = false;
	boolean timeExecution = false;
	boolean displayOutputWindow = false;
	boolean useLogFile = false;
	boolean captureSequences = false;
	boolean capturePartial = false;
	/** Milliseconds after the start when the process is destroyed; zero or less is off. */
	long forceTerminateTimeout = 0;
	String onCompletionProgramFileName = null;
	String onCompletionProgramWorkingDirectory = null;
	String[] onCompletionParameters = null;
	String onErrorProgramFileName = null;
	String onErrorProgramWorkingDirectory = null;
	String[] onErrorParameters = null;

	public ConsoleProcessEngineInitializer()
	{
		super();
	}

	public ConsoleProcessEngineInitializer(String engineName)
	{
		super(engineName);
	}

	private static String[] copy(String[] value)
	{
		return value == null ? null : value.clone();
	}

	public OutputInputArray[] getValues()
	{
		return values;
	}

	public void setValues(OutputInputArray[] value)
	{
		values = value;
	}

	public String getProgramFileName()
	{
		return programFileName;
	}

	public void setProgramFileName(String value)
	{
		programFileName = value;
	}

	public String getProgramWorkingDirectory()
	{
		return programWorkingDirectory;
	}

	public void setProgramWorkingDirectory(String value)
	{
		programWorkingDirectory = value;
	}

	public String[] getParameters()
	{
		return copy(parameters);
	}

	public void setParameters(String[] value)
	{
		parameters = value;
	}

	public boolean getOutputBeginAndEnd()
	{
		return outputBeginAndEnd;
	}

	public void setOutputBeginAndEnd(boolean value)
	{
		outputBeginAndEnd = value;
	}

	public boolean getTimeExecution()
	{
		return timeExecution;
	}

	public void setTimeExecution(boolean value)
	{
		timeExecution = value;
	}

	public boolean getDisplayOutputWindow()
	{
		return displayOutputWindow;
	}

	public void setDisplayOutputWindow(boolean value)
	{
		displayOutputWindow = value;
	}

	public boolean getUseLogFile()
	{
		return useLogFile;
	}

	public void setUseLogFile(boolean value)
	{
		useLogFile = value;
	}

	public boolean getCaptureSequences()
	{
		return captureSequences;
	}

	public void setCaptureSequences(boolean value)
	{
		captureSequences = value;
	}

	public boolean getCapturePartial()
	{
		return capturePartial;
	}

	public void setCapturePartial(boolean value)
	{
		capturePartial = value;
	}

	public long getForceTerminateTimeout()
	{
		return forceTerminateTimeout;
	}

	public void setForceTerminateTimeout(long value)
	{
		forceTerminateTimeout = value;
	}

	public String getOnCompletionProgramFileName()
	{
		return onCompletionProgramFileName;
	}

	public void setOnCompletionProgramFileName(String value)
	{
		onCompletionProgramFileName = value;
	}

	public String getOnCompletionProgramWorkingDirectory()
	{
		return onCompletionProgramWorkingDirectory;
	}

	public void setOnCompletionProgramWorkingDirectory(String value)
	{
		onCompletionProgramWorkingDirectory = value;
	}

	public String[] getOnCompletionParameters()
	{
		return copy(onCompletionParameters);
	}

	public void setOnCompletionParameters(String[] value)
	{
		onCompletionParameters = value;
	}

	public String getOnErrorProgramFileName()
	{
		return onErrorProgramFileName;
	}

	public void setOnErrorProgramFileName(String value)
	{
		onErrorProgramFileName = value;
	}

	public String getOnErrorProgramWorkingDirectory()
	{
		return onErrorProgramWorkingDirectory;
	}

	public void setOnErrorProgramWorkingDirectory(String value)
	{
		onErrorProgramWorkingDirectory = value;
	}

	public String[] getOnErrorParameters()
	{
		return copy(onErrorParameters);
	}

	public void setOnErrorParameters(String[] value)
	{
		onErrorParameters = value;
	}
}
