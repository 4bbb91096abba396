package com.brivolor.io;

import com.brivolor.email.Base64Utility;
import com.brivolor.engine.EngineGUIInterface;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.VetoException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The settings dialog of ConsoleProcessEngine: a field for each setting, and the tree of expected
 * outputs and their inputs. OK writes the fields into the initializer; Cancel (or closing the
 * dialog) throws VetoException and leaves it unchanged. Each field is named after its property.
 */
public class ConsoleProcessEnginePanel extends JPanel implements EngineGUIInterface
{
	private static final long serialVersionUID = 1L;

	EngineInitializer initializer = null;
	boolean ok = false;
	JDialog dialog = null;

	JTextField licenseEngineName = field("licenseEngineName");
	JTextField programFileName = field("programFileName");
	JTextField programWorkingDirectory = field("programWorkingDirectory");
	JTextArea parameters = area("parameters");
	JCheckBox outputBeginAndEnd = check("outputBeginAndEnd", "Log the begin and end of each run");
	JCheckBox timeExecution = check("timeExecution", "Time the execution");
	JCheckBox displayOutputWindow = check("displayOutputWindow", "Display the output window");
	JCheckBox useLogFile = check("useLogFile", "Use a log file");
	JCheckBox captureSequences = check("captureSequences", "Capture output and input sequences");
	JCheckBox capturePartial = check("capturePartial", "Save the capture after each input");
	JSpinner forceTerminateTimeout = new JSpinner(new SpinnerNumberModel(Long.valueOf(0), Long.valueOf(0), Long.valueOf(Long.MAX_VALUE), Long.valueOf(1000)));
	JTextField onCompletionProgramFileName = field("onCompletionProgramFileName");
	JTextField onCompletionProgramWorkingDirectory = field("onCompletionProgramWorkingDirectory");
	JTextArea onCompletionParameters = area("onCompletionParameters");
	JTextField onErrorProgramFileName = field("onErrorProgramFileName");
	JTextField onErrorProgramWorkingDirectory = field("onErrorProgramWorkingDirectory");
	JTextArea onErrorParameters = area("onErrorParameters");

	DefaultMutableTreeNode root = new DefaultMutableTreeNode("Expected outputs");
	DefaultTreeModel treeModel = new DefaultTreeModel(root);
	JTree values = new JTree(treeModel);
	JTextField output = field("output");
	JTextField input = field("input");
	JCheckBox base64Encoded = check("base64Encoded", "Base64");
	/** The node that the output, input and Base64 fields edit; null while none is selected. */
	DefaultMutableTreeNode editing = null;

	public ConsoleProcessEnginePanel()
	{
		setLayout(new BorderLayout());
		forceTerminateTimeout.setName("forceTerminateTimeout");
		values.setName("values");
		JPanel form = new JPanel(new GridBagLayout());
		int row = 0;
		row = addRow(form, row, "License engine name:", licenseEngineName);
		row = addRow(form, row, "Program:", programFileName);
		row = addRow(form, row, "Working directory:", programWorkingDirectory);
		row = addRow(form, row, "Parameters (one per line):", new JScrollPane(parameters));
		row = addRow(form, row, null, outputBeginAndEnd);
		row = addRow(form, row, null, timeExecution);
		row = addRow(form, row, null, displayOutputWindow);
		row = addRow(form, row, null, useLogFile);
		row = addRow(form, row, null, captureSequences);
		row = addRow(form, row, null, capturePartial);
		row = addRow(form, row, "Force terminate after (ms, 0 = never):", forceTerminateTimeout);
		row = addRow(form, row, "On completion program:", onCompletionProgramFileName);
		row = addRow(form, row, "On completion working directory:", onCompletionProgramWorkingDirectory);
		row = addRow(form, row, "On completion parameters:", new JScrollPane(onCompletionParameters));
		row = addRow(form, row, "On error program:", onErrorProgramFileName);
		row = addRow(form, row, "On error working directory:", onErrorProgramWorkingDirectory);
		row = addRow(form, row, "On error parameters:", new JScrollPane(onErrorParameters));

		JPanel tree = new JPanel(new BorderLayout());
		JScrollPane treeScroll = new JScrollPane(values);
		treeScroll.setPreferredSize(new Dimension(300, 150));
		tree.add(treeScroll, BorderLayout.CENTER);
		JPanel node = new JPanel(new GridBagLayout());
		int nrow = 0;
		nrow = addRow(node, nrow, "Expected output:", output);
		nrow = addRow(node, nrow, "Input to send:", input);
		nrow = addRow(node, nrow, null, base64Encoded);
		JPanel nodeButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		nodeButtons.add(button("Add", () -> addNode(root)));
		nodeButtons.add(button("Add Child", () -> addNode(editing != null ? editing : root)));
		nodeButtons.add(button("Remove", () -> removeNode()));
		addRow(node, nrow, null, nodeButtons);
		tree.add(node, BorderLayout.SOUTH);
		values.addTreeSelectionListener(e -> selectNode());
		DocumentListener dl = new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				storeNode();
			}

			public void removeUpdate(DocumentEvent e)
			{
				storeNode();
			}

			public void changedUpdate(DocumentEvent e)
			{
				storeNode();
			}
		};
		output.getDocument().addDocumentListener(dl);
		input.getDocument().addDocumentListener(dl);
		base64Encoded.addActionListener(e -> storeNode());
		selectNode();

		JPanel center = new JPanel(new BorderLayout());
		center.add(form, BorderLayout.NORTH);
		center.add(tree, BorderLayout.CENTER);
		add(new JScrollPane(center), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(button("OK", () -> close(true)));
		buttons.add(button("Cancel", () -> close(false)));
		add(buttons, BorderLayout.SOUTH);
	}

	private static JTextField field(String name)
	{
		JTextField f = new JTextField(30);
		f.setName(name);
		return f;
	}

	private static JTextArea area(String name)
	{
		JTextArea a = new JTextArea(2, 30);
		a.setName(name);
		return a;
	}

	private static JCheckBox check(String name, String text)
	{
		JCheckBox c = new JCheckBox(text);
		c.setName(name);
		return c;
	}

	private static JButton button(String text, Runnable r)
	{
		JButton b = new JButton(text);
		b.addActionListener(e -> r.run());
		return b;
	}

	private static int addRow(JPanel p, int row, String label, JComponent c)
	{
		GridBagConstraints g = new GridBagConstraints();
		g.gridy = row;
		g.insets = new Insets(2, 4, 2, 4);
		g.anchor = GridBagConstraints.WEST;
		if (label != null)
		{
			g.gridx = 0;
			p.add(new JLabel(label), g);
		}
		g.gridx = 1;
		g.weightx = 1;
		g.fill = GridBagConstraints.HORIZONTAL;
		p.add(c, g);
		return row + 1;
	}

	public void setInitializer(EngineInitializer value)
	{
		initializer = value;
		if (!(value instanceof ConsoleProcessEngineInitializer))
		{
			return;
		}
		ConsoleProcessEngineInitializer ci = (ConsoleProcessEngineInitializer) value;
		licenseEngineName.setText(text(ci.getLicenseEngineName()));
		programFileName.setText(text(ci.getProgramFileName()));
		programWorkingDirectory.setText(text(ci.getProgramWorkingDirectory()));
		parameters.setText(lines(ci.getParameters()));
		outputBeginAndEnd.setSelected(ci.getOutputBeginAndEnd());
		timeExecution.setSelected(ci.getTimeExecution());
		displayOutputWindow.setSelected(ci.getDisplayOutputWindow());
		useLogFile.setSelected(ci.getUseLogFile());
		captureSequences.setSelected(ci.getCaptureSequences());
		capturePartial.setSelected(ci.getCapturePartial());
		forceTerminateTimeout.setValue(Long.valueOf(Math.max(0, ci.getForceTerminateTimeout())));
		onCompletionProgramFileName.setText(text(ci.getOnCompletionProgramFileName()));
		onCompletionProgramWorkingDirectory.setText(text(ci.getOnCompletionProgramWorkingDirectory()));
		onCompletionParameters.setText(lines(ci.getOnCompletionParameters()));
		onErrorProgramFileName.setText(text(ci.getOnErrorProgramFileName()));
		onErrorProgramWorkingDirectory.setText(text(ci.getOnErrorProgramWorkingDirectory()));
		onErrorParameters.setText(lines(ci.getOnErrorParameters()));
		root.removeAllChildren();
		addNodes(root, ci.getValues());
		treeModel.reload();
		for (int i = 0; i < values.getRowCount(); i++)
		{
			values.expandRow(i);
		}
		values.clearSelection();
	}

	public EngineInitializer getInitializer()
	{
		return initializer;
	}

	/**
	 * Shows the settings in a dialog over the parent window. Modal, it returns once OK is
	 * pressed and throws VetoException on Cancel.
	 */
	public void showGUI(Window parent, boolean modal) throws VetoException
	{
		ok = false;
		dialog = new JDialog(parent, "Console Process Engine Settings");
		dialog.setModal(modal);
		dialog.getContentPane().add(this);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		if (modal && !ok)
		{
			throw new VetoException("The settings were cancelled.");
		}
	}

	private void close(boolean save)
	{
		if (save && initializer instanceof ConsoleProcessEngineInitializer)
		{
			ConsoleProcessEngineInitializer ci = (ConsoleProcessEngineInitializer) initializer;
			ci.setLicenseEngineName(value(licenseEngineName.getText()));
			ci.setProgramFileName(value(programFileName.getText()));
			ci.setProgramWorkingDirectory(value(programWorkingDirectory.getText()));
			ci.setParameters(array(parameters.getText()));
			ci.setOutputBeginAndEnd(outputBeginAndEnd.isSelected());
			ci.setTimeExecution(timeExecution.isSelected());
			ci.setDisplayOutputWindow(displayOutputWindow.isSelected());
			ci.setUseLogFile(useLogFile.isSelected());
			ci.setCaptureSequences(captureSequences.isSelected());
			ci.setCapturePartial(capturePartial.isSelected());
			ci.setForceTerminateTimeout(((Number) forceTerminateTimeout.getValue()).longValue());
			ci.setOnCompletionProgramFileName(value(onCompletionProgramFileName.getText()));
			ci.setOnCompletionProgramWorkingDirectory(value(onCompletionProgramWorkingDirectory.getText()));
			ci.setOnCompletionParameters(array(onCompletionParameters.getText()));
			ci.setOnErrorProgramFileName(value(onErrorProgramFileName.getText()));
			ci.setOnErrorProgramWorkingDirectory(value(onErrorProgramWorkingDirectory.getText()));
			ci.setOnErrorParameters(array(onErrorParameters.getText()));
			ci.setValues(getValues(root));
		}
		ok = save;
		if (dialog != null)
		{
			dialog.dispose();
		}
	}

	private static String text(String value)
	{
		return value == null ? "" : value;
	}

	private static String value(String text)
	{
		return text == null || text.length() == 0 ? null : text;
	}

	private static String lines(String[] values)
	{
		return values == null ? "" : String.join("\n", values);
	}

	private static String[] array(String text)
	{
		return text == null || text.length() == 0 ? null : text.split("\n", -1);
	}

	/**
	 * A tree node holding a copy of one OutputInputArray (its children are the node's children).
	 */
	static class Node extends DefaultMutableTreeNode
	{
		private static final long serialVersionUID = 1L;

		Node(OutputInputArray value)
		{
			super(value);
		}

		OutputInputArray get()
		{
			return (OutputInputArray) getUserObject();
		}

		public String toString()
		{
			OutputInputArray o = get();
			return show(o.getOutput(), o.isBase64Encoded()) + " -> " + show(o.getInput(), o.isBase64Encoded());
		}

		private static String show(String s, boolean base64)
		{
			if (s != null && base64)
			{
				try
				{
					s = new String(Base64Utility.decode(s));
				} catch (IOException ioe)
				{
				}
			}
			return s == null ? "" : s.replace("\r", "\\r").replace("\n", "\\n");
		}
	}

	private static void addNodes(DefaultMutableTreeNode parent, OutputInputArray[] values)
	{
		if (values == null)
		{
			return;
		}
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] != null)
			{
				OutputInputArray copy = new OutputInputArray();
				copy.setOutput(values[i].getOutput());
				copy.setInput(values[i].getInput());
				copy.setBase64Encoded(values[i].isBase64Encoded());
				Node n = new Node(copy);
				parent.add(n);
				addNodes(n, values[i].getChildren());
			}
		}
	}

	private static OutputInputArray[] getValues(DefaultMutableTreeNode parent)
	{
		if (parent.getChildCount() == 0)
		{
			return null;
		}
		OutputInputArray[] result = new OutputInputArray[parent.getChildCount()];
		for (int i = 0; i < result.length; i++)
		{
			Node n = (Node) parent.getChildAt(i);
			result[i] = n.get();
			result[i].setChildren(getValues(n));
		}
		return result;
	}

	private void addNode(DefaultMutableTreeNode parent)
	{
		Node n = new Node(new OutputInputArray());
		treeModel.insertNodeInto(n, parent, parent.getChildCount());
		values.setSelectionPath(new TreePath(n.getPath()));
	}

	private void removeNode()
	{
		if (editing != null)
		{
			DefaultMutableTreeNode n = editing;
			editing = null;
			treeModel.removeNodeFromParent(n);
			selectNode();
		}
	}

	private void selectNode()
	{
		Object o = values.getLastSelectedPathComponent();
		DefaultMutableTreeNode n = o instanceof Node ? (Node) o : null;
		editing = null;
		OutputInputArray v = n == null ? null : ((Node) n).get();
		output.setText(v == null ? "" : text(v.getOutput()));
		input.setText(v == null ? "" : text(v.getInput()));
		base64Encoded.setSelected(v != null && v.isBase64Encoded());
		output.setEnabled(v != null);
		input.setEnabled(v != null);
		base64Encoded.setEnabled(v != null);
		editing = n;
	}

	private void storeNode()
	{
		if (editing instanceof Node)
		{
			OutputInputArray v = ((Node) editing).get();
			v.setOutput(value(output.getText()));
			v.setInput(value(input.getText()));
			v.setBase64Encoded(base64Encoded.isSelected());
			treeModel.nodeChanged(editing);
		}
	}
}
