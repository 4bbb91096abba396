package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

/**
 * The settings of a ClipboardMonitorEngine: the printer driver engine that captures go to, and
 * which clipboard contents are captured and how.
 */
public class ClipboardMonitorEngineInitializer extends DistributedEngineInitializer
{
	private static final long serialVersionUID = 1L;

	/**
	 * The name of a PrinterDriverEngine or PrinterDriverLauncherEngine, whose settings are
	 * "<xml dir>/<name>.xml".
	 */
	private String printerDriverEngineName = "Printer Driver Launcher Engine";
	private boolean confirmClipboardCapture = false;
	private boolean showSystemTrayIcon = true;
	private boolean clearClipboardAfterCapture = false;
	private boolean captureHtml = true;
	private boolean captureText = true;
	private boolean captureFiles = true;

	public ClipboardMonitorEngineInitializer()
	{
		super();
	}

	public ClipboardMonitorEngineInitializer(String engineName)
	{
		super(engineName);
	}

	public String getPrinterDriverEngineName()
	{
		return printerDriverEngineName;
	}

	public void setPrinterDriverEngineName(String value)
	{
		printerDriverEngineName = value;
	}

	public boolean getConfirmClipboardCapture()
	{
		return confirmClipboardCapture;
	}

	public void setConfirmClipboardCapture(boolean value)
	{
		confirmClipboardCapture = value;
	}

	public boolean getShowSystemTrayIcon()
	{
		return showSystemTrayIcon;
	}

	public void setShowSystemTrayIcon(boolean value)
	{
		showSystemTrayIcon = value;
	}

	public boolean getClearClipboardAfterCapture()
	{
		return clearClipboardAfterCapture;
	}

	public void setClearClipboardAfterCapture(boolean value)
	{
		clearClipboardAfterCapture = value;
	}

	public boolean getCaptureHtml()
	{
		return captureHtml;
	}

	public void setCaptureHtml(boolean value)
	{
		captureHtml = value;
	}

	public boolean getCaptureText()
	{
		return captureText;
	}

	public void setCaptureText(boolean value)
	{
		captureText = value;
	}

	public boolean getCaptureFiles()
	{
		return captureFiles;
	}

	public void setCaptureFiles(boolean value)
	{
		captureFiles = value;
	}
}
