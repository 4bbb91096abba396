package com.brivolor.security;

import com.brivolor.data.StringValue;
import com.brivolor.distributed.HyperTextTransferProtocol;
import com.brivolor.email.Base64Utility;
import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.WindowlessWindow;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.SerialUtility;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.GridLayout;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The Encryption Engine's core: AES (CBC, PKCS5 padding) with keys drawn from the password by
 * PBKDF2, on text, on files and folders in the ES format (<name>.esenc) and on streams; the
 * password prompt with its session, the option menu, the fixed-key protection of stored setting
 * values and the calls to the purchase server.
 *
 * ES format: "ESENC" 1, a flag byte (1: a header hides the original name), the salt, the IV and
 * a check of the key (16 bytes each); with the flag the header follows (salt, IV, check, length
 * and the name encrypted with the header password); then the data.
 */
public final class EncryptionUtility
{
	public static final String SUFFIX = ".esenc";

	private static final byte[] MAGIC = { 'E', 'S', 'E', 'N', 'C', 1 };
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int ITERATIONS = 10000;
	private static final int BUFFER = 65536;
	private static final int MAX_PASSWORD = 32;
	/** What the JCE says of a wrong key; also said when a wrong key happens to leave valid padding. */
	private static final String BAD_KEY = "Given final block not properly padded. Such issues can arise if a bad key is used during decryption.";
	/** Built-in key of the weak protection of stored setting values; it must never change. */
	private static final String WEAK_KEY = "com.brivolor.security.SelfDecrypter";
	private static final String XOR_KEY = "esxorkey";
	private static final String SESSION_SUFFIX = ".session";
	private static final String[] OPTION_KEYS = { "deleteafter", "overwrite", "recursive", "openafter", "headerpassword" };
	private static final SecureRandom RANDOM = new SecureRandom();

	private EncryptionUtility()
	{
	}

	// ---- text ----

	/**
	 * Base64 text of the UTF-8 text; the same text and password always give the same result (the
	 * IV is a MAC of the text, kept in front).
	 */
	public static String encryptString(String text, String password) throws DataResourceException
	{
		if (text == null)
		{
			throw new DataResourceException("There is no text to encrypt.");
		}
		byte[] k = derive(password, textSalt(password));
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		byte[] iv = Arrays.copyOf(mac(k, plain), 16);
		byte[] enc = crypt(Cipher.ENCRYPT_MODE, k, iv, plain);
		byte[] all = Arrays.copyOf(iv, 16 + enc.length);
		System.arraycopy(enc, 0, all, 16, enc.length);
		return Base64Utility.encode(all);
	}

	/**
	 * @throws DataResourceException for text that is not ciphertext, and for a wrong password with
	 *         the JCE's "Given final block not properly padded" message.
	 */
	public static String decryptString(String text, String password) throws DataResourceException
	{
		if (text == null)
		{
			throw new DataResourceException("There is no text to decrypt.");
		}
		byte[] all;
		try
		{
			all = Base64Utility.decode(text);
		}
		catch (IOException e)
		{
			throw new DataResourceException("The text is not encrypted text: " + e.getMessage(), e);
		}
		if (all.length < 32 || all.length % 16 != 0)
		{
			throw new DataResourceException("The text is not encrypted text.");
		}
		byte[] k = derive(password, textSalt(password));
		byte[] iv = Arrays.copyOf(all, 16);
		byte[] plain = crypt(Cipher.DECRYPT_MODE, k, iv, Arrays.copyOfRange(all, 16, all.length));
		if (!MessageDigest.isEqual(iv, Arrays.copyOf(mac(k, plain), 16)))
		{
			throw new DataResourceException(BAD_KEY);
		}
		return new String(plain, StandardCharsets.UTF_8);
	}

	/**
	 * The text XOR-ed with a fixed key, as four hex digits a character (null stays null).
	 */
	public static String encryptStringXORAsString(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			sb.append(String.format("%04x", text.charAt(i) ^ XOR_KEY.charAt(i % XOR_KEY.length())));
		}
		return sb.toString();
	}

	// ---- weak protection of stored values (SelfDecrypter) ----

	public static SelfDecrypter encrypt(String value) throws DataResourceException
	{
		try
		{
			return new SelfDecrypter(encryptWeak(SerialUtility.serialize(value)));
		}
		catch (IOException e)
		{
			throw new DataResourceException(e.getMessage(), e);
		}
	}

	public static Serializable decryptAsObject(SelfDecrypter sd) throws DataResourceException
	{
		try
		{
			return SerialUtility.deserialize(decryptWeak(sd.getEncryptedData()));
		}
		catch (IOException e)
		{
			throw new DataResourceException(e.getMessage(), e);
		}
	}

	public static byte[] decryptWeak(byte[] data) throws DataResourceException
	{
		if (data == null || data.length < 32)
		{
			throw new DataResourceException("The data is not encrypted data.");
		}
		return crypt(Cipher.DECRYPT_MODE, weakKey(), Arrays.copyOf(data, 16), Arrays.copyOfRange(data, 16, data.length));
	}

	private static byte[] encryptWeak(byte[] data) throws DataResourceException
	{
		byte[] iv = random(16);
		byte[] enc = crypt(Cipher.ENCRYPT_MODE, weakKey(), iv, data);
		byte[] all = Arrays.copyOf(iv, 16 + enc.length);
		System.arraycopy(enc, 0, all, 16, enc.length);
		return all;
	}

	private static byte[] weakKey() throws DataResourceException
	{
		return sha256(WEAK_KEY.getBytes(StandardCharsets.UTF_8));
	}

	// ---- files, folders and streams ----

	/**
	 * Encrypts the file to <name>.esenc beside it (with header, to a random name that the header
	 * hides), or the files of a folder (its subfolders when recursive). Returns the number of files
	 * encrypted; stops between blocks when the engine is stopped, and waits while it is paused.
	 *
	 * @param skipEncrypted in folders, .esenc files are left as they are.
	 * @param reportProgress the engine hears of the progress.
	 * @param shredOriginal deleteAfter shreds the original with shredPasses, else deletes it.
	 * @param verify before the original is deleted, the encrypted file is read back.
	 * @param overwrite an existing encrypted file is replaced, else the file is skipped.
	 */
	public static int encryptFile(String path, String password, boolean skipEncrypted, boolean reportProgress, boolean deleteAfter,
		boolean shredOriginal, boolean verify, int shredPasses, boolean overwrite, boolean recursive, EncryptionEngine engine,
		boolean header, String headerPassword) throws DataResourceException
	{
		File f = existing(path);
		if (f.isDirectory())
		{
			return eachChild(f, recursive, engine, c -> !skipEncrypted || !c.getName().endsWith(SUFFIX), c -> encryptFile(c.getPath(), password,
				skipEncrypted, reportProgress, deleteAfter, shredOriginal, verify, shredPasses, overwrite, recursive, engine, header, headerPassword));
		}
		File out = new File(f.getParentFile(), header ? GUIDUtility.generateGUIDString() + SUFFIX : f.getName() + SUFFIX);
		if (out.exists() && !overwrite)
		{
			return 0;
		}
		File part = partFile(out);
		boolean done = false;
		try
		{
			try (InputStream in = new FileInputStream(f); OutputStream os = new FileOutputStream(part))
			{
				Cipher enc = writeHead(os, password, nameBlock(header, headerPassword, f.getName()));
				done = pipe(in, os, null, enc, engine, reportProgress, f.getName(), f.length());
			}
			if (done && verify && deleteAfter)
			{
				verify(part, password);
			}
			if (done)
			{
				replace(part, out);
				if (deleteAfter)
				{
					remove(f, shredOriginal, shredPasses, engine);
				}
			}
			return done ? 1 : 0;
		}
		catch (IOException e)
		{
			throw new DataResourceException("Error encrypting '" + f.getPath() + "': " + e.getMessage(), e);
		}
		finally
		{
			part.delete();
		}
	}

	/**
	 * Decrypts an .esenc file beside itself (under its name without .esenc, or the one its header
	 * hides, which needs the header password), or the .esenc files of a folder.
	 *
	 * @param overwrite an existing file of the restored name is replaced, else the file is skipped.
	 * @param deleteEncrypted the .esenc file is deleted once decrypted.
	 * @param skipUnreadable in folders, files that are not in the ES format are skipped.
	 */
	public static int decryptFile(String path, String password, boolean overwrite, boolean deleteEncrypted, boolean skipUnreadable,
		boolean reportProgress, boolean openAfter, boolean recursive, EncryptionEngine engine, String headerPassword) throws DataResourceException
	{
		File f = existing(path);
		if (f.isDirectory())
		{
			return eachChild(f, recursive, engine, c -> isESFile(c, skipUnreadable), c -> decryptFile(c.getPath(), password, overwrite,
				deleteEncrypted, skipUnreadable, reportProgress, false, recursive, engine, headerPassword));
		}
		File out = new Rewrite()
		{
			File target(Head h) throws DataResourceException
			{
				File to = new File(f.getParentFile(), h.originalName(headerPassword));
				return to.exists() && !overwrite ? null : to;
			}

			void finish(File part, File out) throws IOException
			{
				replace(part, out);
				if (deleteEncrypted)
				{
					FileUtility.delete(f);
				}
			}
		}.run(f, password, engine, reportProgress, "decrypting");
		if (out == null)
		{
			return 0;
		}
		if (openAfter)
		{
			try
			{
				Desktop.getDesktop().open(out);
			}
			catch (Exception e)
			{
				Engine.log(e);
			}
		}
		return 1;
	}

	/**
	 * Re-encrypts an .esenc file (or those of a folder) from the old password to the new one, in
	 * place; a header stays as it is, and with header a file without one gets one (and a random
	 * name). No plain data is written to disk.
	 *
	 * @param deleteAfter the old encrypted file is shredded (when shredOriginal) or deleted.
	 */
	public static int reencryptFile(String path, String oldPassword, String newPassword, boolean reportProgress, boolean deleteAfter,
		boolean shredOriginal, boolean verify, int shredPasses, boolean overwrite, boolean recursive, EncryptionEngine engine,
		boolean header, String headerPassword, boolean skipUnreadable) throws DataResourceException
	{
		File f = existing(path);
		if (f.isDirectory())
		{
			return eachChild(f, recursive, engine, c -> isESFile(c, skipUnreadable), c -> reencryptFile(c.getPath(), oldPassword, newPassword,
				reportProgress, deleteAfter, shredOriginal, verify, shredPasses, overwrite, recursive, engine, header, headerPassword,
				skipUnreadable));
		}
		return new Rewrite()
		{
			boolean addHeader;

			File target(Head h)
			{
				addHeader = header && h.nameBlock == null;
				if (!addHeader)
				{
					return f;
				}
				File to = new File(f.getParentFile(), GUIDUtility.generateGUIDString() + SUFFIX);
				return to.exists() && !overwrite ? null : to;
			}

			Cipher head(OutputStream os, Head h) throws IOException, DataResourceException
			{
				return writeHead(os, newPassword, addHeader ? nameBlock(true, headerPassword, h.originalName(null)) : h.nameBlock);
			}

			void finish(File part, File out) throws IOException, DataResourceException
			{
				if (verify)
				{
					verify(part, newPassword);
				}
				if (deleteAfter && shredOriginal)
				{
					remove(f, true, shredPasses, engine);
				}
				else if (out != f)
				{
					FileUtility.delete(f);
				}
				replace(part, out);
			}
		}.run(f, oldPassword, engine, reportProgress, "re-encrypting") != null ? 1 : 0;
	}

	/**
	 * Writes the input in the ES format (the .esenc layout) to the output; both stay open.
	 */
	public static void encryptDataToStreamWithESFormat(InputStream in, OutputStream out, String password, boolean header,
		String headerPassword) throws DataResourceException
	{
		try
		{
			Cipher enc = writeHead(out, password, nameBlock(header, headerPassword, ""));
			pipe(in, out, null, enc, null, false, null, 0);
			out.flush();
		}
		catch (IOException e)
		{
			throw new DataResourceException(e.getMessage(), e);
		}
	}

	/**
	 * True when one of the files, or an .esenc file in one of the folders, hides its name in a
	 * header (so decrypting needs the header password).
	 */
	public static boolean isScrambled(File[] files)
	{
		if (files == null)
		{
			return false;
		}
		for (File f : files)
		{
			if (f != null && f.isDirectory() ? isScrambled(f.listFiles()) : f != null && f.getName().endsWith(SUFFIX) && hidesName(f))
			{
				return true;
			}
		}
		return false;
	}

	// ---- prompts and sessions ----

	/**
	 * Asks for the password (and its verify when encrypting) with the options the files allow:
	 * delete after and overwrite when encrypting, open after when decrypting, subfolders for
	 * folders, and the header password (optional when encrypting, needed for scrambled files).
	 * Preset by the options' "...default" keys; ticked options are put in options under their
	 * plain keys. Returns null when cancelled. With a session (expireTime above 0) the answer is
	 * kept in sessionDirectory until it expires and given again without asking; the thread that
	 * saves it goes into monitors (see waitOnMonitor).
	 */
	public static String promptForEncryptionPassword(String fileName, String title, boolean encrypt, HashMap options, String type,
		boolean scrambled, boolean session, String sessionDirectory, long expireTime, ArrayList monitors) throws DataResourceException
	{
		File sf = session && sessionDirectory != null && expireTime > 0 ? new File(sessionDirectory, title + SESSION_SUFFIX) : null;
		HashMap saved = readSession(sf, expireTime);
		if (saved != null)
		{
			for (String k : OPTION_KEYS)
			{
				options.remove(k);
			}
			String pwd = (String) saved.remove("password");
			options.putAll(saved);
			return pwd;
		}
		boolean folders = type != null && type.toLowerCase().indexOf("folder") >= 0;
		boolean decrypt = !encrypt && title.indexOf("Decrypt") >= 0;
		while (true)
		{
			JPanel p = new JPanel(new GridLayout(0, 1));
			JPasswordField pf = addField(p, "Password:", "password");
			JPasswordField vf = encrypt ? addField(p, "Verify Password:", "verify") : null;
			JPasswordField hf = encrypt || scrambled
				? addField(p, encrypt ? "Header Password (optional, hides the file name):" : "Header Password:", "headerpassword") : null;
			JCheckBox del = encrypt ? addBox(p, "Delete the original after encryption", options, "deleteafterencryptiondefault") : null;
			JCheckBox ow = encrypt ? addBox(p, "Overwrite existing encrypted files", options, "overwriteencryptiondefault") : null;
			JCheckBox open = decrypt ? addBox(p, "Open after decryption", options, "openafterdefault") : null;
			JCheckBox rec = folders ? addBox(p, "Process Subfolders", options, "recursivedefault") : null;
			if (encrypt)
			{
				JLabel warn = new JLabel("WARNING: The data will be permanently lost if you forget the password.");
				warn.setForeground(Color.RED);
				p.add(warn);
			}
			String[] buttons = { "Ok", "Cancel" };
			JOptionPane c = new JOptionPane(p);
			c.setOptions(buttons);
			for (JPasswordField jf : new JPasswordField[] { pf, vf, hf })
			{
				if (jf != null)
				{
					jf.addActionListener(e -> c.setValue(buttons[0]));
				}
			}
			Object o = showDialog(c, title, fileName != null ? title + " - " + fileName : title);
			if (!buttons[0].equals(o))
			{
				return null;
			}
			String pwd = new String(pf.getPassword());
			String hp = hf != null ? new String(hf.getPassword()) : "";
			String msg = null;
			if (pwd.length() <= 0)
			{
				msg = "Encryption requires a password.";
			}
			else if (pwd.length() > MAX_PASSWORD || hp.length() > MAX_PASSWORD)
			{
				msg = "The maximum length allowed is 32 characters.";
			}
			else if (vf != null && !pwd.equals(new String(vf.getPassword())))
			{
				msg = "Please re-type the password.  The verify didn't match.";
			}
			else if (scrambled && !encrypt && hp.length() <= 0)
			{
				msg = "The selection hides file names: their header password is needed.";
			}
			if (msg != null)
			{
				GUIEngine.showMessageDialog(msg, "Please Try Again", null, 300, 100, true);
				continue;
			}
			HashMap chosen = new HashMap();
			setOption(chosen, "deleteafter", del);
			setOption(chosen, "overwrite", ow);
			setOption(chosen, "openafter", open);
			setOption(chosen, "recursive", rec);
			if (hp.length() > 0)
			{
				chosen.put("headerpassword", hp);
			}
			for (String k : OPTION_KEYS)
			{
				options.remove(k);
			}
			options.putAll(chosen);
			if (sf != null)
			{
				chosen.put("password", pwd);
				monitors.add(saveSession(sf, chosen));
			}
			return pwd;
		}
	}

	/**
	 * Deletes the session files in the folder that are older than the expiration.
	 */
	public static void removeExpiredSessions(String directory, long expiration)
	{
		File[] fs = directory != null ? new File(directory).listFiles() : null;
		if (fs == null)
		{
			return;
		}
		long now = System.currentTimeMillis();
		for (File f : fs)
		{
			if (f.isFile() && f.getName().endsWith(SESSION_SUFFIX) && f.lastModified() + expiration <= now)
			{
				f.delete();
			}
		}
	}

	/**
	 * Waits for the threads that the prompts left running (the saving of a session).
	 */
	public static void waitOnMonitor(ArrayList monitors)
	{
		for (Object o : monitors)
		{
			if (o instanceof Thread)
			{
				try
				{
					((Thread) o).join();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * The option menu: returns the flag of the chosen mode ("-e", "-d", "-el", "-dl", "-text",
	 * "-passwordmanager", "-shred", "-clean", and "-register", or "-syncpasswords" when
	 * registered), or null when cancelled.
	 */
	public static String promptForOption(boolean registered)
	{
		String[][] items = { { "Encrypt Files and Folders", "-e" }, { "Decrypt Files and Folders", "-d" },
			{ "Encrypt the Files Listed in a Text File", "-el" }, { "Decrypt the Files Listed in a Text File", "-dl" },
			{ "Encrypt or Decrypt Text", "-text" }, { "Password Manager", "-passwordmanager" }, { "Delete/Shred", "-shred" },
			{ "Sanitize Free Space", "-clean" }, registered ? new String[] { "Sync Passwords", "-syncpasswords" } : new String[] { "Register", "-register" } };
		JPanel p = new JPanel(new GridLayout(0, 1, 4, 4));
		JOptionPane c = new JOptionPane(p);
		c.setOptions(new String[] { "Cancel" });
		for (String[] item : items)
		{
			JButton b = new JButton(item[0]);
			b.addActionListener(e -> c.setValue(item[1]));
			p.add(b);
		}
		Object o = showDialog(c, "ES Encrypt", "ES Encrypt - Choose what to do");
		if (o instanceof String && ((String) o).startsWith("-"))
		{
			return (String) o;
		}
		return null;
	}

	// ---- purchase server ----

	/**
	 * Asks for a registration id, puts it in registrationId and sends it to the purchase server;
	 * returns its answer ("false" for an unknown id, "max uses exceeded", or the registration).
	 */
	public static String register(HyperTextTransferProtocol hp, StringValue registrationId) throws VetoException, DataResourceException
	{
		JPanel p = new JPanel(new GridLayout(0, 1));
		p.add(new JLabel("Registration Id:"));
		JTextField tf = new JTextField(32);
		tf.setName("registrationid");
		p.add(tf);
		String[] buttons = { "Ok", "Cancel" };
		JOptionPane c = new JOptionPane(p);
		c.setOptions(buttons);
		tf.addActionListener(e -> c.setValue(buttons[0]));
		Object o = showDialog(c, "ES Encrypt Registration", "ES Encrypt Registration");
		String id = tf.getText().trim();
		if (!buttons[0].equals(o) || id.length() <= 0)
		{
			throw new VetoException("Registration cancelled.");
		}
		registrationId.setValue(id);
		HashMap request = new HashMap();
		request.put("method", "register");
		request.put("registrationId", id);
		return call(hp, request);
	}

	/**
	 * Sends the (encrypted) password file of the registration to the purchase server, which
	 * answers with the newest copy it holds; that copy replaces the file. Returns what to show.
	 */
	public static String sync(HyperTextTransferProtocol hp, StringValue answer, String registrationId, String passwordFile)
		throws VetoException, DataResourceException
	{
		if (registrationId == null)
		{
			throw new VetoException("Only a registered copy can sync its passwords.");
		}
		try
		{
			HashMap request = new HashMap();
			request.put("method", "sync");
			request.put("registrationId", registrationId);
			request.put("passwords", FileUtility.exists(passwordFile) ? new String(FileUtility.read(passwordFile)) : "");
			String res = call(hp, request);
			answer.setValue(res);
			if (res == null || res.equalsIgnoreCase("false") || res.toLowerCase().indexOf("exception") >= 0)
			{
				throw new VetoException("The passwords could not be synced: " + res);
			}
			if (res.length() > 0)
			{
				Base64Utility.decode(res);
				FileUtility.safeWrite(new File(passwordFile), res.getBytes());
			}
			return "Passwords synced.";
		}
		catch (IOException e)
		{
			throw new DataResourceException(e.getMessage(), e);
		}
	}

	private static String call(HyperTextTransferProtocol hp, HashMap request) throws DataResourceException
	{
		hp.sendObject(request);
		Object o = hp.receiveObject();
		return o != null ? o.toString() : null;
	}

	// ---- helpers ----

	private static Object showDialog(JOptionPane c, String windowTitle, String title)
	{
		WindowlessWindow ww = new WindowlessWindow(windowTitle);
		try
		{
			JDialog jd = c.createDialog(ww, title);
			jd.setModal(true);
			jd.setVisible(true);
			jd.dispose();
			return c.getValue();
		}
		finally
		{
			ww.dispose();
		}
	}

	private static JPasswordField addField(JPanel p, String label, String name)
	{
		p.add(new JLabel(label));
		JPasswordField f = new JPasswordField(MAX_PASSWORD);
		f.setName(name);
		p.add(f);
		return f;
	}

	private static JCheckBox addBox(JPanel p, String label, HashMap options, String defaultKey)
	{
		JCheckBox b = new JCheckBox(label, options.containsKey(defaultKey));
		p.add(b);
		return b;
	}

	private static void setOption(HashMap options, String key, JCheckBox box)
	{
		if (box != null && box.isSelected())
		{
			options.put(key, "true");
		}
	}

	private static HashMap readSession(File sf, long expireTime)
	{
		if (sf == null || !sf.isFile() || sf.lastModified() + expireTime <= System.currentTimeMillis())
		{
			return null;
		}
		try
		{
			return (HashMap) SerialUtility.deserialize(decryptWeak(FileUtility.read(sf)));
		}
		catch (Exception e)
		{
			Engine.log(e);
			return null;
		}
	}

	private static Thread saveSession(File sf, HashMap chosen)
	{
		Thread t = new Thread("ES Encrypt session")
		{
			public void run()
			{
				try
				{
					FileUtility.write(sf.getPath(), encryptWeak(SerialUtility.serialize(chosen)));
				}
				catch (Exception e)
				{
					Engine.log(e);
				}
			}
		};
		t.start();
		return t;
	}

	private static File existing(String path) throws DataResourceException
	{
		File f = new File(path);
		if (!f.exists())
		{
			throw new DataResourceException("'" + path + "' does not exist.");
		}
		return f;
	}

	private static File[] children(File dir)
	{
		File[] fs = dir.listFiles();
		if (fs == null)
		{
			return new File[0];
		}
		Arrays.sort(fs);
		return fs;
	}

	/** The work on one file of a folder; returns the number of files done. */
	private interface FileJob
	{
		int run(File f) throws DataResourceException;
	}

	/**
	 * Does the job on the files of the folder that pass the test, and on its subfolders when
	 * recursive, until the engine is stopped; returns the number of files done.
	 */
	private static int eachChild(File dir, boolean recursive, EncryptionEngine engine, Predicate<File> take, FileJob job)
		throws DataResourceException
	{
		int count = 0;
		for (File c : children(dir))
		{
			if (FileUtility.isStopped(engine))
			{
				break;
			}
			if (c.isDirectory() ? recursive : take.test(c))
			{
				count += job.run(c);
			}
		}
		return count;
	}

	/**
	 * Decrypting and re-encrypting: reads an ES file with its password and writes its data anew to
	 * a part file beside the target, which finish puts in place of the target.
	 */
	private abstract static class Rewrite
	{
		/** The file to write, or null when the file is skipped. */
		abstract File target(Head h) throws DataResourceException;

		/** Writes what goes before the data and returns the data's cipher (null: plain data, as decrypting writes). */
		Cipher head(OutputStream os, Head h) throws IOException, DataResourceException
		{
			return null;
		}

		abstract void finish(File part, File out) throws IOException, DataResourceException;

		/** Returns the target written, or null when the file was skipped or the engine stopped. */
		File run(File f, String password, EncryptionEngine engine, boolean reportProgress, String doing) throws DataResourceException
		{
			File part = null;
			try
			{
				File out;
				try (DataInputStream in = new DataInputStream(new FileInputStream(f)))
				{
					Head h = readHead(in, f);
					Cipher dec = h.dataCipher(password);
					out = target(h);
					if (out == null)
					{
						return null;
					}
					part = partFile(out);
					try (OutputStream os = new FileOutputStream(part))
					{
						if (!pipe(in, os, dec, head(os, h), engine, reportProgress, f.getName(), f.length()))
						{
							return null;
						}
					}
				}
				finish(part, out);
				return out;
			}
			catch (IOException e)
			{
				throw new DataResourceException("Error " + doing + " '" + f.getPath() + "': " + e.getMessage(), e);
			}
			finally
			{
				if (part != null)
				{
					part.delete();
				}
			}
		}
	}

	private static File partFile(File out)
	{
		return new File(out.getParentFile(), out.getName() + "." + GUIDUtility.generateGUIDString() + ".part");
	}

	private static void replace(File part, File out) throws IOException
	{
		if (out.exists() && !out.delete() || !part.renameTo(out))
		{
			throw new IOException("'" + out.getPath() + "' could not be written.");
		}
	}

	private static void remove(File f, boolean shred, int passes, EncryptionEngine engine) throws IOException
	{
		if (shred)
		{
			FileUtility.shred(f, passes, false, engine);
		}
		else
		{
			FileUtility.delete(f);
		}
	}

	private static void verify(File f, String password) throws IOException, DataResourceException
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(f)))
		{
			pipe(in, OutputStream.nullOutputStream(), readHead(in, f).dataCipher(password), null, null, false, null, 0);
		}
	}

	/**
	 * Copies in to out through the ciphers (either may be null), waiting while the engine is
	 * paused; false when it was stopped.
	 */
	private static boolean pipe(InputStream in, OutputStream out, Cipher dec, Cipher enc, EncryptionEngine engine, boolean report,
		String name, long total) throws IOException, DataResourceException
	{
		byte[] buf = new byte[BUFFER];
		long done = 0;
		int n;
		try
		{
			while ((n = in.read(buf)) > 0)
			{
				if (FileUtility.isStopped(engine))
				{
					return false;
				}
				byte[] b = dec != null ? dec.update(buf, 0, n) : Arrays.copyOf(buf, n);
				if (enc != null && b != null)
				{
					b = enc.update(b);
				}
				if (b != null)
				{
					out.write(b);
				}
				done += n;
				if (report && engine != null)
				{
					engine.setProgress(done);
					engine.updateSystemTrayToolTip(name + " " + (total > 0 ? done * 100 / total : 100) + "%");
				}
			}
			byte[] b = dec != null ? dec.doFinal() : new byte[0];
			out.write(enc != null ? enc.doFinal(b) : b);
			return true;
		}
		catch (GeneralSecurityException e)
		{
			throw new DataResourceException(e.getMessage(), e);
		}
	}

	private static Cipher writeHead(OutputStream os, String password, byte[] nameBlock) throws IOException, DataResourceException
	{
		byte[] salt = random(16);
		byte[] iv = random(16);
		byte[] k = derive(password, salt);
		os.write(MAGIC);
		os.write(nameBlock != null ? 1 : 0);
		os.write(salt);
		os.write(iv);
		os.write(k, 32, 16);
		if (nameBlock != null)
		{
			os.write(nameBlock);
		}
		return cipher(Cipher.ENCRYPT_MODE, k, iv);
	}

	/** The header that hides the name: salt, IV, check, length and the name encrypted with the header password. */
	private static byte[] nameBlock(boolean header, String headerPassword, String name) throws IOException, DataResourceException
	{
		if (!header)
		{
			return null;
		}
		byte[] hsalt = random(16);
		byte[] hiv = random(16);
		byte[] hk = derive(headerPassword, hsalt);
		byte[] enc = crypt(Cipher.ENCRYPT_MODE, hk, hiv, name.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		out.write(hsalt);
		out.write(hiv);
		out.write(hk, 32, 16);
		out.writeInt(enc.length);
		out.write(enc);
		return bo.toByteArray();
	}

	private static Head readHead(DataInputStream in, File f) throws IOException, DataResourceException
	{
		Head h = new Head();
		h.file = f;
		try
		{
			byte[] m = new byte[MAGIC.length];
			in.readFully(m);
			if (!Arrays.equals(m, MAGIC))
			{
				throw new DataResourceException("'" + f.getPath() + "' is not an ES encrypted file.");
			}
			boolean header = in.read() == 1;
			in.readFully(h.salt);
			in.readFully(h.iv);
			in.readFully(h.check);
			if (header)
			{
				byte[] fixed = new byte[48];
				in.readFully(fixed);
				int len = in.readInt();
				if (len <= 0 || len > 4096)
				{
					throw new DataResourceException("'" + f.getPath() + "' has a damaged header.");
				}
				byte[] enc = new byte[len];
				in.readFully(enc);
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(bo);
				d.write(fixed);
				d.writeInt(len);
				d.write(enc);
				h.nameBlock = bo.toByteArray();
			}
			return h;
		}
		catch (EOFException e)
		{
			throw new DataResourceException("'" + f.getPath() + "' is not an ES encrypted file.", e);
		}
	}

	/** The head of the file, or null when it is not in the ES format. */
	private static Head headOf(File f)
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(f)))
		{
			return readHead(in, f);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static boolean hidesName(File f)
	{
		Head h = headOf(f);
		return h != null && h.nameBlock != null;
	}

	/** An .esenc file to decrypt in a folder (with skipUnreadable, only one in the ES format). */
	private static boolean isESFile(File f, boolean skipUnreadable)
	{
		return f.getName().endsWith(SUFFIX) && (!skipUnreadable || headOf(f) != null);
	}

	/** The head of an ES file as read. */
	private static final class Head
	{
		File file;
		byte[] salt = new byte[16];
		byte[] iv = new byte[16];
		byte[] check = new byte[16];
		/** The header as stored (salt, IV, check, length, name), or null. */
		byte[] nameBlock;

		Cipher dataCipher(String password) throws DataResourceException
		{
			byte[] k = derive(password, salt);
			if (!MessageDigest.isEqual(check, Arrays.copyOfRange(k, 32, 48)))
			{
				throw new DataResourceException("Incorrect password for '" + file.getName() + "'.");
			}
			return cipher(Cipher.DECRYPT_MODE, k, iv);
		}

		/** The name to restore: the file name without .esenc, or the one the header hides. */
		String originalName(String headerPassword) throws DataResourceException
		{
			String n = file.getName();
			if (nameBlock == null)
			{
				return n.endsWith(SUFFIX) ? n.substring(0, n.length() - SUFFIX.length()) : n + ".decrypted";
			}
			if (headerPassword == null)
			{
				throw new DataResourceException("'" + n + "' hides its name: its header password is needed.");
			}
			byte[] hk = derive(headerPassword, Arrays.copyOf(nameBlock, 16));
			if (!MessageDigest.isEqual(Arrays.copyOfRange(nameBlock, 32, 48), Arrays.copyOfRange(hk, 32, 48)))
			{
				throw new DataResourceException("Incorrect header password for '" + n + "'.");
			}
			byte[] name = crypt(Cipher.DECRYPT_MODE, hk, Arrays.copyOfRange(nameBlock, 16, 32), Arrays.copyOfRange(nameBlock, 52, nameBlock.length));
			return new File(new String(name, StandardCharsets.UTF_8)).getName();
		}
	}

	private static byte[] derive(String password, byte[] salt) throws DataResourceException
	{
		if (password == null || password.length() <= 0)
		{
			throw new DataResourceException("A password is required.");
		}
		try
		{
			SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			return f.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 512)).getEncoded();
		}
		catch (GeneralSecurityException e)
		{
			throw new DataResourceException(e.getMessage(), e);
		}
	}

	private static byte[] textSalt(String password) throws DataResourceException
	{
		return Arrays.copyOf(sha256(("ES text " + password).getBytes(StandardCharsets.UTF_8)), 16);
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws DataResourceException
	{
		try
		{
			Cipher c = Cipher.getInstance(CIPHER);
			c.init(mode, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(iv));
			return c;
		}
		catch (GeneralSecurityException e)
		{
			throw new DataResourceException(e.getMessage(), e);
		}
	}

	private static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data) throws DataResourceException
	{
		try
		{
			return cipher(mode, key, iv).doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new DataResourceException(e.getMessage(), e);
		}
	}

	private static byte[] mac(byte[] k, byte[] data) throws DataResourceException
	{
		try
		{
			Mac m = Mac.getInstance("HmacSHA256");
			m.init(new SecretKeySpec(k, 32, 32, "HmacSHA256"));
			return m.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new DataResourceException(e.getMessage(), e);
		}
	}

	private static byte[] sha256(byte[] data) throws DataResourceException
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new DataResourceException(e.getMessage(), e);
		}
	}

	private static byte[] random(int n)
	{
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}
}
