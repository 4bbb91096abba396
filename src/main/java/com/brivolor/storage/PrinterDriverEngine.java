package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;

import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A printer driver engine puts the files it is given ("printed") into the output directory of
 * its settings. It is started from "<xml dir>/<name>.xml".
 */
public class PrinterDriverEngine extends DistributedEngine
{
	public PrinterDriverEngine(String key) throws InitializeException
	{
		super(key);
	}

	protected EngineInitializer getDefaultEngineInitializer(String key) throws InitializeException
	{
		PrinterDriverEngineInitializer initializer = new PrinterDriverEngineInitializer(key);
		initializer.setGUIClassName(null);
		return initializer;
	}

	protected void initializeCallback() throws InitializeException
	{
	}

	/**
	 * Prints image files: each gets the extension of its image format.
	 */
	public String[] printFiles(String[] files) throws DataResourceException
	{
		return printFiles(files, null, false, getImageType(files), true);
	}

	/**
	 * Copies the files into the output directory (null entries are skipped) and returns the new
	 * paths.
	 * @param names The names to give the printed files, or null (or a null entry) to keep each
	 *              file's own name.
	 * @param deleteFiles Deletes the given files once printed.
	 * @param fileType With useFileType, the extension the printed files take in place of their own.
	 */
	public String[] printFiles(String[] files, String[] names, boolean deleteFiles, String fileType, boolean useFileType) throws DataResourceException
	{
		String dir = ((PrinterDriverEngineInitializer) getProperties()).getOutputDirectory();
		if (dir == null || dir.length() == 0)
		{
			throw new DataResourceException("There is no output directory set for '" + getName() + "'.");
		}
		String[] printed = new String[files.length];
		for (int i = 0; i < files.length; i++)
		{
			if (files[i] == null)
			{
				continue;
			}
			printed[i] = dir + File.separator + getDeliveredName(files[i], names, i, fileType, useFileType);
			try
			{
				FileUtility.copy(files[i], printed[i]);
				if (deleteFiles)
				{
					FileUtility.delete(files[i], false);
				}
			}
			catch (IOException ioe)
			{
				throw new DataResourceException("'" + files[i] + "' could not be printed to '" + dir + "': " + ioe.getMessage(), ioe);
			}
		}
		return printed;
	}

	/**
	 * Shows the settings dialog; OK saves the output directory.
	 */
	public void showPropertiesDialog() throws DataResourceException
	{
		PrinterDriverEngineInitializer initializer = (PrinterDriverEngineInitializer) getProperties();
		String[] values = showSettingsDialog("ES Printer Driver Settings", new String[] {"Output directory:"},
			new String[] {initializer.getOutputDirectory()});
		if (values != null)
		{
			initializer.setOutputDirectory(values[0]);
			saveProperties();
		}
	}

	/**
	 * The file name that a printed file is delivered under: names[i] when given, else the file's
	 * own name; with useFileType and a type, the type replaces the extension.
	 */
	static String getDeliveredName(String file, String[] names, int i, String fileType, boolean useFileType)
	{
		String name = (names != null && i < names.length && names[i] != null) ? names[i] : new File(file).getName();
		if (useFileType && fileType != null)
		{
			name = FileUtility.getFileName(name) + "." + fileType;
		}
		return name;
	}

	/**
	 * The lower-case format name of the first file that javax.imageio reads, or null.
	 */
	static String getImageType(String[] files)
	{
		for (int i = 0; i < files.length; i++)
		{
			try (ImageInputStream iis = ImageIO.createImageInputStream(new File(files[i])))
			{
				Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
				if (readers.hasNext())
				{
					return readers.next().getFormatName().toLowerCase();
				}
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	/**
	 * A modal OK/Cancel dialog with one text field per label, on top of other windows.
	 * @return the fields' texts on OK, or null.
	 */
	static String[] showSettingsDialog(String title, String[] labels, String[] values)
	{
		JPanel panel = new JPanel(new GridLayout(0, 1));
		JTextField[] fields = new JTextField[labels.length];
		for (int i = 0; i < labels.length; i++)
		{
			panel.add(new JLabel(labels[i]));
			fields[i] = new JTextField(values[i], 30);
			panel.add(fields[i]);
		}
		JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = optionPane.createDialog(null, title);
		com.brivolor.gui.swing.GUIUtility.setAlwaysOnTop(dialog, true);
		dialog.setVisible(true);
		dialog.dispose();
		Object value = optionPane.getValue();
		if (!(value instanceof Integer) || ((Integer) value).intValue() != JOptionPane.OK_OPTION)
		{
			return null;
		}
		String[] result = new String[fields.length];
		for (int i = 0; i < fields.length; i++)
		{
			result[i] = fields[i].getText().trim();
		}
		return result;
	}
}
