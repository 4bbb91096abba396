/*
 * Checks EncryptionUtility through its public calls. Text encryption must give the same Base64
 * output for the same input and password. A stored value must survive its Base64 round trip as a
 * SelfDecrypter. The tests also cover ES-format streams and files, and the exceptions that
 * decrypting raises. Each file test works inside a TemporaryFolder, so the .esenc outputs, the
 * restored plain files and any deletions can be checked by listing the folder.
 */
package com.brivolor.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.email.Base64Utility;
import com.brivolor.exception.DataResourceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the Encryption Engine and the settings of FTP and Remote Storage rest on: text
 * encryption, the weak protection of stored values, the ES format on streams, and the error paths
 * of decrypting.
 */
public class EncryptionUtilityTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the message of the DataResourceException that decrypting the text raises, and fails
	 * the test if decrypting succeeds. The return after fail is unreachable at run time; the
	 * compiler needs it because it does not know that fail always throws.
	 */
	private static String failure(String text, String password)
	{
		try
		{
			EncryptionUtility.decryptString(text, password);
		}
		catch (DataResourceException e)
		{
			return e.getMessage();
		}
		fail("decrypted");
		return null;
	}

	@Test
	public void textIsStableBase64AndAWrongPasswordGivesThePaddingMessage() throws Exception
	{
		String plain = "line one\nzwei ~ü~ 三";
		String enc = EncryptionUtility.encryptString(plain, "regescryptkeyID-1");
		// Encryption must be deterministic: the same text and password give the same string each
		// time, and a change to either one gives a different string.
		assertEquals("isRegistered compares two results", enc, EncryptionUtility.encryptString(plain, "regescryptkeyID-1"));
		assertNotEquals(enc, EncryptionUtility.encryptString(plain, "other"));
		assertNotEquals(enc, EncryptionUtility.encryptString(plain + " ", "regescryptkeyID-1"));
		// The result is run through the Base64 decoder to show that the ciphertext is in that
		// form.
		Base64Utility.decode(enc);
		assertEquals(plain, EncryptionUtility.decryptString(enc, "regescryptkeyID-1"));
		// Each wrong password, however close it is to the right one, must fail in the cipher's
		// padding check rather than yield garbage text.
		for (String wrong : new String[] { "other", "regescryptkeyID-2", "x" })
		{
			assertTrue(failure(enc, wrong).contains("Given final block not properly padded"));
		}
		// plain passwords (as Remote Storage keeps them before encrypting) are not ciphertext
		failure("admin", "key");
		// A string that is valid Base64 but is not ciphertext must also raise the exception
		// instead of decrypting.
		failure("c2VjcmV0", "key");
		// A null password must be refused with the checked exception; any other exception would
		// escape this catch and fail the test.
		try
		{
			EncryptionUtility.encryptString("text", null);
			fail("no password");
		}
		catch (DataResourceException e)
		{
		}
	}

	@Test
	public void storedValuesComeBackThroughTheirBase64Form() throws Exception
	{
		// The decoded bytes are read as ISO-8859-1, so each byte maps to one char and the plain
		// value can be searched for in them.
		String stored = Base64Utility.encode(EncryptionUtility.encrypt("ftp-secret"));
		assertFalse(new String(Base64Utility.decode(stored), "ISO-8859-1").contains("ftp-secret"));
		// The decoded object is a SelfDecrypter, which gives back the plain value with no password
		// passed in here.
		SelfDecrypter sd = (SelfDecrypter) Base64Utility.decodeAsObject(stored);
		assertEquals("ftp-secret", sd.decryptSelfAsObject());
	}

	@Test
	public void streamsInTheESFormatDecryptLikeFiles() throws Exception
	{
		byte[] data = new byte[150000];
		Arrays.fill(data, (byte) 7);
		File f = new File(tmp.getRoot(), "upload.bin.esenc");
		try (OutputStream os = new FileOutputStream(f))
		{
			// The stream written here is later handed to decryptFile exactly as if it were an
			// uploaded file.
			EncryptionUtility.encryptDataToStreamWithESFormat(new ByteArrayInputStream(data), os, "pw", false, null);
		}
		// decryptFile returns how many files it decrypted. It must be one here, with upload.bin
		// written by dropping the .esenc ending and the encrypted file removed.
		assertEquals(1, EncryptionUtility.decryptFile(f.getPath(), "pw", true, true, true, false, false, false, null, null));
		assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "upload.bin").toPath()));
		assertFalse(f.exists());
	}

	@Test
	public void damagedOrForeignFilesFailWithoutLeavingPartsAndFoldersSkipThem() throws Exception
	{
		File plain = tmp.newFile("doc.txt");
		Files.write(plain.toPath(), new byte[100000]);
		// encryptFile also returns a count; with these flags the plain file stays in place, and it
		// is deleted by hand below.
		assertEquals(1, EncryptionUtility.encryptFile(plain.getPath(), "pw", true, true, false, true, true, 1, true, false, null, false, null));
		File enc = new File(plain.getPath() + ".esenc");
		byte[] all = Files.readAllBytes(enc.toPath());
		// Cutting off the last five bytes damages the encrypted file.
		Files.write(enc.toPath(), Arrays.copyOf(all, all.length - 5));
		// The plain file is removed, so any output that the failed decrypt leaves behind would
		// show up in the listing below.
		assertTrue(plain.delete());
		try
		{
			EncryptionUtility.decryptFile(enc.getPath(), "pw", true, true, true, true, false, false, null, null);
			fail("truncated");
		}
		catch (DataResourceException e)
		{
		}
		File foreign = tmp.newFile("foreign.esenc");
		Files.write(foreign.toPath(), "not encrypted".getBytes());
		try
		{
			EncryptionUtility.decryptFile(foreign.getPath(), "pw", true, true, true, true, false, false, null, null);
			fail("foreign");
		}
		catch (DataResourceException e)
		{
			assertTrue(e.getMessage().contains("not an ES encrypted file"));
		}
		// After both failures the folder holds only the two inputs, with no partial output and no
		// temp files.
		assertEquals("only the files as they were", Arrays.asList("doc.txt.esenc", "foreign.esenc"), Arrays.stream(tmp.getRoot().list()).sorted().toList());
		assertTrue(enc.delete());
		// When given a folder, decryptFile counts zero because the foreign file fails without an
		// exception reaching the caller, and that file stays where it was.
		assertEquals(0, EncryptionUtility.decryptFile(tmp.getRoot().getPath(), "pw", true, true, true, true, false, false, null, null));
		assertTrue(foreign.exists());
	}

	@Test
	public void overwriteAndDeleteAfterAreHonoured() throws Exception
	{
		File f = tmp.newFile("a.txt");
		Files.write(f.toPath(), "one".getBytes());
		File enc = new File(f.getPath() + ".esenc");
		EncryptionUtility.encryptFile(f.getPath(), "pw", true, true, false, true, true, 1, true, false, null, false, null);
		byte[] first = Files.readAllBytes(enc.toPath());
		// With the third flag now true and the ninth false, the call encrypts nothing: the earlier
		// .esenc bytes and the plain file are both left as they were.
		assertEquals(0, EncryptionUtility.encryptFile(f.getPath(), "pw", true, true, true, true, true, 1, false, false, null, false, null));
		assertArrayEquals(first, Files.readAllBytes(enc.toPath()));
		assertTrue(f.exists());
		// With the ninth flag back on, the file is encrypted again under a new password, replacing
		// the .esenc, and the plain file is then removed.
		assertEquals(1, EncryptionUtility.encryptFile(f.getPath(), "pw2", true, true, true, true, true, 3, true, false, null, false, null));
		assertFalse("shredded after encrypting", f.exists());
		// Only the new password restores the contents, which shows that the second encryption did
		// replace the first.
		assertEquals(1, EncryptionUtility.decryptFile(enc.getPath(), "pw2", true, true, true, true, false, false, null, null));
		assertEquals("one", new String(Files.readAllBytes(f.toPath())));
	}
}
