/*
 * Runs the command-line modes through EngineRun.run. Each call takes the expected result, the
 * title of the closing message dialog and the arguments, and returns that message's text. setUp
 * writes a 200000-byte random file, a small text file with a non-ASCII name, and a folder that has
 * a subfolder, so each mode meets binary data, encoded names and a folder walk. Encrypted output
 * is named by appending .esenc. demoUses reads the license initializer's counter, which shows
 * which runs count as demo uses.
 */
package com.brivolor.security;

import static com.brivolor.security.EngineRun.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivolor.engine.XMLEngine;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line modes -e, -d, -re, -el, -dl and -rel on files and folders of a temp folder,
 * behind a fresh demo.
 */
public class EncryptionEngineTest
{
	/**
	 * These are the results the tests expect from a completed and a failed run; a cancelled run
	 * gives null instead.
	 */
	private static final Integer OK = 1;
	private static final Integer FAILED = -1;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File a;
	private File b;
	private File dir;
	private byte[] aBytes;

	@Before
	public void setUp() throws Exception
	{
		EngineRun.home(tmp.getRoot(), false, 0);
		a = tmp.newFile("a.bin");
		aBytes = new byte[200000];
		// The fixed seed makes the random content the same on every run, so failures can be
		// repeated.
		new Random(1).nextBytes(aBytes);
		Files.write(a.toPath(), aBytes);
		// The space and accented letter check that names outside plain ASCII survive encryption
		// and list files.
		b = tmp.newFile("b é.txt");
		Files.write(b.toPath(), "hello".getBytes());
		dir = tmp.newFolder("d");
		Files.write(new File(dir, "x.txt").toPath(), "x".getBytes());
		new File(dir, "sub").mkdir();
		Files.write(new File(dir, "sub/y.txt").toPath(), "y".getBytes());
	}

	@After
	public void tearDown() throws Exception
	{
		EngineRun.restore();
	}

	static File enc(File f)
	{
		return new File(f.getPath() + ".esenc");
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static int demoUses() throws Exception
	{
		return ((LicenseEngineInitializer) XMLEngine.getEngineInitializerFromXML("License Engine")).getDemoLicenseUses();
	}

	@Test
	public void encryptThenDecryptGivesBackTheBytes() throws Exception
	{
		// One -e run over two files and a folder counts as a single demo use, and it encrypts only
		// the folder's top-level file.
		assertTrue(run(OK, "ES Encrypt Completed", "-e", "pw1", a.getPath(), b.getPath(), dir.getPath()).contains("3 files encrypted."));
		assertEquals(1, demoUses());
		assertTrue(enc(a).exists() && enc(b).exists() && enc(new File(dir, "x.txt")).exists());
		assertFalse("subfolders only when asked", new File(dir, "sub/y.txt.esenc").exists());
		assertFalse(read(enc(b)).contains("hello"));
		// The originals are deleted so that decryption has to recreate them from the .esenc files.
		a.delete();
		b.delete();
		new File(dir, "x.txt").delete();

		assertTrue(run(OK, "ES Decrypt Completed", "-d", "pw1", enc(a).getPath(), enc(b).getPath(), dir.getPath()).contains("3 files decrypted."));
		assertArrayEquals(aBytes, Files.readAllBytes(a.toPath()));
		assertEquals("hello", read(b));
		assertEquals("x", read(new File(dir, "x.txt")));
		assertFalse(enc(a).exists());
		assertEquals("decrypting is no demo use", 1, demoUses());
	}

	@Test
	public void reencryptChangesThePasswordAndAWrongOneIsRefused() throws Exception
	{
		// -e password file: three arguments once the modifier is taken out
		run(OK, "ES Encrypt Completed", "-e", "old", "-nosession", a.getPath());
		a.delete();
		// -re takes the old and the new password and rewrites the encrypted file, so the old
		// password is refused afterwards and no plain file appears.
		assertTrue(run(OK, "ES Re-Encrypt Completed", "-re", "old", "new", enc(a).getPath()).contains("re-encrypted"));
		assertTrue(run(FAILED, "Error", "-d", "old", enc(a).getPath()).contains("Incorrect password"));
		assertFalse(a.exists());
		run(OK, "ES Decrypt Completed", "-d", "new", enc(a).getPath());
		assertArrayEquals(aBytes, Files.readAllBytes(a.toPath()));
		// The encryption and the re-encryption each count; the decrypts do not, which gives 2.
		assertEquals(2, demoUses());
	}

	@Test
	public void headerPasswordHidesAndRestoresTheName() throws Exception
	{
		// modifiers side by side
		run(OK, "ES Encrypt Completed", "-nosession", "-headerpassword", "hp", "-shred", "-e", "pw", b.getPath());
		assertFalse("-shred deletes the original", b.exists());
		// With a header password, the encrypted file's name no longer contains the original name,
		// so it is found by its extension alone.
		File[] hidden = tmp.getRoot().listFiles((d, n) -> n.endsWith(".esenc"));
		assertEquals(1, hidden.length);
		assertFalse(hidden[0].getName().contains("b é"));
		assertTrue(EncryptionUtility.isScrambled(new File[] { tmp.getRoot() }));

		// Without the header password, decryption fails and says one is needed; a wrong one is
		// refused with its own message.
		assertTrue(run(FAILED, "Error", "-d", "pw", hidden[0].getPath()).contains("header password"));
		assertTrue(run(FAILED, "Error", "-headerpassword", "no", "-d", "pw", hidden[0].getPath()).contains("Incorrect header password"));
		run(OK, "ES Decrypt Completed", "-headerpassword", "hp", "-d", "pw", hidden[0].getPath());
		assertEquals("hello", read(b));
	}

	@Test
	public void listsEncryptAndDecryptEveryListedPath() throws Exception
	{
		File list = tmp.newFile("list.txt");
		// The list mixes CRLF and LF line ends, names a twice and names a missing file. Only two
		// files are reported, so neither the repeat nor the missing path is counted.
		Files.write(list.toPath(), (a + "\r\n" + b + "\n" + a + "\n" + tmp.getRoot() + "/gone.txt\n").getBytes("UTF-8"));
		assertTrue(run(OK, "ES Encrypt Completed", "-el", "pw", list.getPath()).contains("2 files encrypted."));
		assertEquals("counted after the work", 1, demoUses());
		a.delete();
		b.delete();

		File list16 = tmp.newFile("list16.txt");
		// This second list is UTF-16 and names a by its original path and b by its encrypted path;
		// both count in the re-encrypt and in the decrypt.
		Files.write(list16.toPath(), (a + "\n" + enc(b) + "\n").getBytes("UTF-16"));
		assertTrue(run(OK, "ES Re-Encrypt Completed", "-rel", "pw", "new", list16.getPath()).contains("2 files re-encrypted."));
		assertTrue(run(OK, "ES Decrypt Completed", "-dl", "new", list16.getPath()).contains("2 files decrypted."));
		assertArrayEquals(aBytes, Files.readAllBytes(a.toPath()));
		assertEquals("hello", read(b));
	}

	@Test
	public void aSessionKeepsThePasswordUntilItExpires() throws Exception
	{
		// The 60000 ms given here matches the expiry passed to removeExpiredSessions below; within
		// that time, the next -e reuses the prompted password.
		EngineRun.home(tmp.getRoot(), false, 60000);
		EngineRun r = EngineRun.start(EngineRun.NAME, "-e", a.getPath());
		EngineRun.answer("ES Encryption - a.bin", "Ok", "sessionpw", "sessionpw");
		EngineRun.message("ES Encrypt Completed");
		assertEquals(OK, r.await());
		// no prompt now
		run(OK, "ES Encrypt Completed", "-e", b.getPath());
		b.delete();
		run(OK, "ES Decrypt Completed", "-d", "sessionpw", enc(b).getPath());
		File session = new File(tmp.getRoot(), EngineRun.NAME + "/ES Encryption.session");
		// The session file must not hold the password as plain text.
		assertFalse(read(session).contains("sessionpw"));
		EncryptionUtility.removeExpiredSessions(session.getParent(), 60000);
		assertTrue(session.exists());
		// Moving the file's time back two minutes puts it past the 60000 ms expiry, so the second
		// sweep deletes it.
		session.setLastModified(System.currentTimeMillis() - 120000);
		EncryptionUtility.removeExpiredSessions(session.getParent(), 60000);
		assertFalse(session.exists());

		// -nosession forces the prompt again; Cancel ends the run with null and encrypts nothing.
		r = EngineRun.start(EngineRun.NAME, "-nosession", "-e", dir.getPath());
		EngineRun.answer("ES Encryption - d", "Cancel");
		assertEquals(null, r.await());
		assertFalse(enc(new File(dir, "x.txt")).exists());
	}

	@Test
	public void theDemoLimitRefusesFurtherWork() throws Exception
	{
		LicenseEngineInitializer li = new LicenseEngineInitializer("License Engine");
		// The counter starts one below the limit, so one more encryption is allowed and the next
		// is refused without writing output.
		li.setDemoLicenseUses(LicenseEngine.DEMO_LICENSE_USES - 1);
		XMLEngine.writeEngineInitializer("License Engine", li);
		run(OK, "ES Encrypt Completed", "-e", "pw", a.getPath());
		assertTrue(run(FAILED, "Error", "-e", "pw", b.getPath()).contains("license"));
		assertFalse(enc(b).exists());
	}
}
