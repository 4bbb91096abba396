package com.brivolor.io;

/**
 * What FileUtility's long jobs (shred, cleanFreeSpace) ask of the program that runs them: whether to
 * stop or wait, and where to report progress.
 */
public interface FileUtilityListenerInterface
{
	public boolean isStopped();

	public boolean isPaused();

	public long getProgress();

	public void setProgress(long value);

	public void updateSystemTrayToolTip(String text);
}
