package com.brivolor.storage;

import com.brivolor.engine.EngineGUIInterface;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.VetoException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The settings dialog of RemoteStorageEngine, a field for each setting named after its property.
 * OK writes the fields into the initializer and clears showGUI (a blank password keeps the stored
 * one); Cancel, or closing the dialog, throws VetoException and leaves the initializer unchanged.
 */
public class RemoteStorageEnginePanel extends JPanel implements EngineGUIInterface
{
	private static final long serialVersionUID = 1L;

	EngineInitializer initializer = null;
	boolean ok = false;
	JDialog dialog = null;

	JTextField host = field(new JTextField(30), "host");
	JTextField webServicePath = field(new JTextField(30), "webServicePath");
	JTextField captureQueue = field(new JTextField(30), "captureQueue");
	JTextField folderType = field(new JTextField(30), "folderType");
	JTextField loginId = field(new JTextField(30), "loginId");
	JPasswordField password = (JPasswordField) field(new JPasswordField(30), "password");

	public RemoteStorageEnginePanel()
	{
		setLayout(new BorderLayout());
		JPanel form = new JPanel(new GridBagLayout());
		String[] labels = { "Host (server:port):", "Web service path:", "Capture queue id:", "Folder type id:", "Login id:",
			"Password (blank keeps it):" };
		JTextField[] fields = { host, webServicePath, captureQueue, folderType, loginId, password };
		for (int i = 0; i < fields.length; i++)
		{
			GridBagConstraints g = new GridBagConstraints();
			g.gridy = i;
			g.insets = new Insets(2, 4, 2, 4);
			g.anchor = GridBagConstraints.WEST;
			form.add(new JLabel(labels[i]), g);
			g.gridx = 1;
			g.weightx = 1;
			g.fill = GridBagConstraints.HORIZONTAL;
			form.add(fields[i], g);
		}
		add(form, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> close(true));
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> close(false));
		buttons.add(okButton);
		buttons.add(cancelButton);
		add(buttons, BorderLayout.SOUTH);
	}

	private static JTextField field(JTextField f, String name)
	{
		f.setName(name);
		return f;
	}

	public void setInitializer(EngineInitializer value)
	{
		initializer = value;
		if (value instanceof RemoteStorageEngineInitializer)
		{
			RemoteStorageEngineInitializer ri = (RemoteStorageEngineInitializer) value;
			host.setText(ri.getHost());
			webServicePath.setText(ri.getWebServicePath());
			captureQueue.setText(ri.getCaptureQueue());
			folderType.setText(ri.getFolderType());
			loginId.setText(ri.getLoginId());
			password.setText("");
		}
	}

	public EngineInitializer getInitializer()
	{
		return initializer;
	}

	/**
	 * Modal, it returns once OK is pressed and throws VetoException on Cancel.
	 */
	public void showGUI(Window parent, boolean modal) throws VetoException
	{
		ok = false;
		dialog = new JDialog(parent, "Remote Storage Engine Settings");
		dialog.setModal(modal);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.getContentPane().add(this);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		if (modal && !ok)
		{
			throw new VetoException("The settings of the Remote Storage Engine were cancelled.");
		}
	}

	private void close(boolean save)
	{
		if (save && initializer instanceof RemoteStorageEngineInitializer)
		{
			RemoteStorageEngineInitializer ri = (RemoteStorageEngineInitializer) initializer;
			ri.setHost(value(host.getText()));
			ri.setWebServicePath(value(webServicePath.getText()));
			ri.setCaptureQueue(value(captureQueue.getText()));
			ri.setFolderType(value(folderType.getText()));
			ri.setLoginId(value(loginId.getText()));
			String p = new String(password.getPassword());
			if (p.length() > 0)
			{
				ri.setPassword(p);
			}
			ri.setShowGUI(false);
		}
		ok = save;
		dialog.dispose();
	}

	private static String value(String text)
	{
		return text == null || text.trim().length() == 0 ? null : text.trim();
	}
}
