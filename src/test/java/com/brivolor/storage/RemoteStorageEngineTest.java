/*
 * Exercises RemoteStorageEngine end to end against a StorageWebService that runs on a loopback
 * port, with its database and archive inside the per-test temporary folder. setUp starts the
 * server before building the engine, because the engine's host setting needs the port the server
 * picked. It then creates a root "Capture Queue" folder, which importFiles fills. Each test drives
 * remote calls through the engine and checks the results through further engine calls. tearDown
 * clears the engine registry and stops the server. The dialog test needs a display and answers the
 * settings dialog from a second thread.
 */
package com.brivolor.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brivolor.data.IntValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.data.ValueSet;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.security.EngineRun;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import storageservice.StorageWebService;

/**
 * importFiles and the other remote calls against the storage web service stand-in of
 * stubs/, started on a loopback port with its own database and archive in a temp folder.
 */
public class RemoteStorageEngineTest
{
	static final String NAME = "Remote Storage Engine";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Caps each test at 120 seconds, so a call that blocks, such as an unanswered settings dialog,
	 * fails the test instead of hanging the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	StorageWebService server;
	RemoteStorageEngine engine;
	String queue;

	@Before
	public void setUp() throws Exception
	{
		// Points engine initializer XML at this test's own folder; the dialog test later reads the
		// saved initializer back from this directory.
		XMLEngine.setXMLDirectory(tmp.newFolder("xml").getPath());
		// Port 0 lets the server pick a free port, which settings() reads back through getPort.
		// The login and password here must match those that settings() gives the engine.
		server = new StorageWebService(0, "/storage", tmp.newFolder("server"), "tester", "secret");
		engine = new RemoteStorageEngine(NAME, settings(NAME, "secret"));
		// The root folder (no parent, no folder type) becomes the capture queue under which
		// importFiles creates its batch folder.
		queue = engine.saveNewFolder("Capture Queue", null, null);
		engine.setCaptureQueue(queue);
	}

	@After
	public void tearDown() throws Exception
	{
		EngineRegistry.destroyAll();
		// stop also runs SHUTDOWN on the server's HSQLDB database, closing the database files in
		// the temp folder.
		server.stop();
	}

	RemoteStorageEngineInitializer settings(String name, String password)
	{
		RemoteStorageEngineInitializer ei = new RemoteStorageEngineInitializer(name);
		ei.setGUIClassName(RemoteStorageEnginePanel.class.getName());
		ei.setHost(InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + "/");
		ei.setWebServicePath("/storage");
		ei.setLoginId("tester");
		ei.setPassword(password);
		return ei;
	}

	String file(String name, byte[] bytes) throws Exception
	{
		File f = new File(tmp.getRoot(), "files/" + name);
		FileUtility.write(f.getPath(), bytes);
		return f.getPath();
	}

	/**
	 * A fixed seed gives the same bytes on every run, so a failing comparison can be reproduced.
	 */
	static byte[] random(int size, long seed)
	{
		byte[] b = new byte[size];
		new Random(seed).nextBytes(b);
		return b;
	}

	static String id(HierarchyObject o)
	{
		return o.getId().toString();
	}

	/**
	 * Returns the message of the exception that r throws. assertThrows fails the test if r throws
	 * nothing or throws another type.
	 */
	static String message(Class<? extends Throwable> type, org.junit.function.ThrowingRunnable r)
	{
		return assertThrows(type, r).getMessage();
	}

	@Test
	public void importFilesMakesATimestampedFolderWhoseFilesComeBackByteForByte() throws Exception
	{
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("photo.jpg", random(300000, 1));
		files.put("notes & <list>.txt", "first line\n<b>&amp;</b>\n".getBytes(StandardCharsets.UTF_8));
		files.put("scan.pdf", random(4096, 2));
		String[] paths = new String[files.size()];
		String[] names = files.keySet().toArray(new String[0]);
		for (int i = 0; i < names.length; i++)
		{
			paths[i] = file(names[i], files.get(names[i]));
		}
		// Truncated to whole seconds because the batch folder's name only has second precision.
		// For example, 12:00:00.700 becomes 12:00:00.000, so a folder named within that same
		// second still parses to a time at or after before.
		long before = System.currentTimeMillis() / 1000 * 1000;

		String[] imported = engine.importFiles(paths);
		for (int i = 0; i < names.length; i++)
		{
			// importFiles answers in the order of paths, giving FileUtility.getFileName of each
			// name; the dialog test shows that a.txt gives "a".
			assertEquals(FileUtility.getFileName(names[i]), imported[i]);
		}

		HierarchyObject[] batches = engine.getRemoteFolderChildren(queue);
		// One import makes a single batch folder, however many files it carries.
		assertEquals(1, batches.length);
		long made = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(batches[0].getName()).getTime();
		assertTrue(made >= before && made <= System.currentTimeMillis());
		HierarchyObject[] stored = engine.getRemoteFolderChildren(id(batches[0]));
		assertEquals(files.size(), stored.length);
		for (HierarchyObject o : stored)
		{
			// The file name is the assertion message, so a mismatch reports which file differs.
			assertArrayEquals(o.getName(), files.get(o.getName()), engine.getRemoteFileBytes(id(o)));
		}
		assertNotEquals("the password is kept encrypted", "secret", engine.getPassword());
	}

	@Test
	public void importAndCallsAreRefusedWithoutFilesOrHostAndAWrongLoginIsASoapFault() throws Exception
	{
		String a = file("a.txt", "a".getBytes());
		assertEquals("At least one filename must be supplied to import.",
			message(DataResourceException.class, () -> engine.importFiles(new String[0])));
		String host = engine.getHost();
		// With an empty host, importFiles and the other remote calls each refuse with their own
		// message; the host is restored afterwards so the rest of the test reaches the server.
		engine.setHost("");
		assertEquals("A valid host must be set to import the supplied files.",
			message(DataResourceException.class, () -> engine.importFiles(new String[] { a })));
		assertEquals("A valid host must be set for '" + NAME + "'.", message(DataResourceException.class, () -> engine.getRemoteFileSize("x")));
		engine.setHost(host);

		RemoteStorageEngine intruder = new RemoteStorageEngine("Intruder", settings("Intruder", "guess"));
		intruder.setCaptureQueue(queue);
		assertEquals("The login id or password for the storage web service is wrong.",
			message(DataResourceException.class, () -> intruder.importFiles(new String[] { a })));
		assertEquals(0, engine.getRemoteFolderChildren(queue).length);

		// A method that fails inside the server answers with
		// "com.brivolor.exception.DataResourceException: " plus its message instead of a fault.
		// The engine's message ends with, or starts with, that text, so only the ends are
		// compared.
		assertTrue(message(DataResourceException.class, () -> engine.getRemoteFolderChildren("missing"))
			.endsWith("com.brivolor.exception.DataResourceException: There is no folder with the id 'missing'."));
		assertTrue(message(DataResourceException.class, () -> engine.saveNewFile("missing", null, "a.txt", a))
			.startsWith("com.brivolor.exception.DataResourceException"));
	}

	@Test
	public void fileCallsAnswerFromTheArchiveAndSavesReplaceAndDelete() throws Exception
	{
		byte[] v1 = random(50000, 3);
		byte[] v2 = random(70000, 4);
		String p1 = file("report.pdf", v1);
		String p2 = file("report-2.pdf", v2);
		// Minus 1 ms because the server keeps only files whose MODIFIED is strictly greater than
		// the time given. A save in the same millisecond as before therefore still counts.
		long before = System.currentTimeMillis() - 1;
		String id = engine.saveNewFile(queue, null, "report.pdf", p1);
		assertEquals(v1.length, engine.getRemoteFileSize(id));
		assertTrue(engine.getRemoteFileLastModifiedDate(id).getValue().getTime() > before);
		// The path names the server's archive file, which the test can read directly because the
		// server runs in this JVM on the same disk.
		assertArrayEquals(v1, FileUtility.read(engine.getRemoteFilePath(id)));
		HierarchyFile hf = engine.getRemoteFile(id);
		assertEquals("report.pdf", hf.getName());
		assertEquals(queue, id(hf.getParent()));
		assertFalse(engine.isEncrypted(id));
		// The pieced read is checked three ways: as an array, into a stream, and into a file. The
		// empty file below checks that a zero-length file still gives an empty array and an empty
		// file.
		assertArrayEquals(v1, engine.getRemoteFileBytesInPieces(id));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		engine.getRemoteFileBytesInPieces(os, id);
		assertArrayEquals(v1, os.toByteArray());

		String empty = engine.saveNewFile(queue, null, "empty.txt", file("empty.txt", new byte[0]));
		assertEquals(0, engine.getRemoteFileBytesInPieces(empty).length);
		File out = new File(tmp.getRoot(), "pieces/empty.txt");
		engine.getRemoteFileBytesInPieces(out, empty);
		assertEquals(0, out.length());

		// The server only records the Preencrypted flag and stores the bytes it is given, so
		// stored bytes that differ from v1 show that the engine encrypted them before upload.
		String sealed = engine.saveNewFile(queue, null, "sealed.pdf", p1, true, "pw");
		assertTrue(engine.isEncrypted(sealed));
		assertFalse(Arrays.equals(v1, engine.getRemoteFileBytes(sealed)));

		// Saving over an existing id keeps that id and replaces the bytes. The streamed save below
		// also renames the file.
		assertEquals(id, engine.saveFile(id, "report.pdf", p2));
		assertArrayEquals(v2, engine.getRemoteFileBytes(id));
		String streamed = engine.streamSaveNewFile(queue, null, "stream.pdf", p2, false, null);
		assertArrayEquals(v2, engine.getRemoteFileBytes(streamed));
		assertEquals(streamed, engine.streamSaveFile(streamed, "stream-2.pdf", p1));
		assertArrayEquals(v1, engine.getRemoteFileBytes(streamed));
		assertEquals("stream-2.pdf", engine.getRemoteFile(streamed).getName());

		Timestamp since = new Timestamp(before);
		HashSet<String> all = new HashSet<String>(Arrays.asList(id, empty, sealed, streamed));
		// false limits the search to the queue's direct children, where all four files sit.
		assertEquals(all, new HashSet<String>(Arrays.asList(engine.getRemoteFileIdsModifiedAfter(queue, since, false))));
		// Each entry is "id=millis", and the millis must equal the file's last-modified date.
		for (String pair : engine.getRemoteFileIdsAndDatesModifiedAfter(queue, since, true))
		{
			String[] p = pair.split("=");
			assertTrue(all.contains(p[0]));
			assertEquals(engine.getRemoteFileLastModifiedDate(p[0]).getValue().getTime(), Long.parseLong(p[1]));
		}
		// Ids already known are passed as a comma list. With no date, every file is a candidate,
		// so only streamed is reported missing.
		assertArrayEquals(new String[] { streamed },
			engine.getRemoteMissingFileIdsModifiedAfter(queue, id + "," + empty + "," + sealed, null, true));

		assertEquals("true", engine.deleteRemoteObject(empty));
		// A deletion is recorded in DELETED_OBJECTS, so it is found after since, while a file that
		// still exists is not.
		assertTrue(engine.wasRecentlyDeleted("OBJECTS", empty, new TimestampValue(since)));
		assertFalse(engine.wasRecentlyDeleted("OBJECTS", id, new TimestampValue(since)));
		// Once the file is deleted, its date and path both come back null.
		assertNull(engine.getRemoteFileLastModifiedDate(empty));
		assertNull(engine.getRemoteFilePath(empty));
		assertTrue(Arrays.asList(engine.getUpdatedSynchronizeIncrementalTables(String.valueOf(before))).contains("DELETED_OBJECTS"));
	}

	@Test
	public void sqlRunsOnTheServersDatabase() throws Exception
	{
		// A statement that gives no result set answers with an empty array.
		assertEquals(0, engine.executeSQL("CREATE TABLE NOTES (ID INT, TEXT VARCHAR(40))").length);
		// The '<' and '&' in the inserted text check that escaping survives the round trip in both
		// SQL answer forms.
		engine.executeSQL("INSERT INTO NOTES VALUES (1, 'first'), (2, 'a < b & c')");
		ValueSet[] rows = engine.executeSQL("SELECT ID, TEXT FROM NOTES ORDER BY ID");
		assertEquals(2, rows.length);
		assertEquals(2, ((IntValue) rows[1].getValue("ID")).getValue());
		assertEquals("a < b & c", ((StringValue) rows[1].getValue("TEXT")).getValue());
		rows = engine.executeSQLAsXMLValueSet("SELECT TEXT FROM NOTES WHERE ID = 2");
		assertEquals("a < b & c", ((StringValue) rows[0].getValue("TEXT")).getValue());
		assertTrue(message(DataResourceException.class, () -> engine.executeSQL("SELECT * FROM MISSING"))
			.contains("com.brivolor.exception.DataResourceException"));
	}

	@Test
	public void foldersTheirTypesAndChildrenComeFromTheServer() throws Exception
	{
		String typeId = GUIDUtility.generateGUIDString();
		// Folder types are added by SQL because nothing in this test saves one through the engine.
		engine.executeSQL("INSERT INTO FOLDER_TYPES (ID, NAME) VALUES ('" + typeId + "', 'Invoices')");
		assertEquals(typeId, id(engine.getRemoteFolderType("Invoices")));
		String sub = engine.saveNewFolder("2024 & <older>", queue, typeId);
		HierarchyFolder f = engine.getRemoteFolder(sub);
		assertEquals("2024 & <older>", f.getName());
		assertEquals("Invoices", f.getFolderType().getName());
		// When no object has the given id, the server looks the folder up by name, and that name
		// must be unique.
		assertEquals(queue, id(engine.getRemoteFolder("Capture Queue")));
		HierarchyFolder[] roots = engine.getRemoteRootFolders();
		assertEquals(1, roots.length);
		assertEquals(queue, id(roots[0]));
		assertTrue(message(DataResourceException.class, () -> engine.saveNewFolder("x", queue, "no type")).contains("No folder type 'no type'."));

		String a = file("a.txt", "old".getBytes());
		String first = engine.saveNewFile(sub, null, "a.txt", a);
		// The pause makes the second a.txt's CREATED time later, and the server picks the most
		// recent child by CREATED, newest first.
		Thread.sleep(5);
		String second = engine.saveNewFile(sub, null, "a.txt", a);
		engine.saveNewFile(sub, null, "b.txt", a);
		assertEquals(second, id(engine.getRemoteMostRecentFolderChildByName(sub, "a.txt")));
		assertEquals(3, engine.getRemoteFolderChildren(sub).length);

		// Deleting a folder deletes its whole subtree, recording each object as deleted.
		assertEquals("true", engine.deleteRemoteObject(sub));
		assertEquals(0, engine.getRemoteFolderChildren(queue).length);
		// The table name is compared without regard to case, and a time of 0 covers every
		// deletion.
		assertTrue(engine.wasRecentlyDeleted("objects", first, new TimestampValue(new Timestamp(0))));
	}

	@Test
	public void sharedVariableSessionsKeepTheirValuesUntilStopped() throws Exception
	{
		String token = engine.startRemoteSharedVariableSession();
		// The token is a GUID string of 36 characters.
		assertEquals(36, token.length());
		assertTrue(engine.isRemoteSharedSessionActive(token));
		// Setting a variable answers with its previous value, or "" when it had none.
		assertEquals("", engine.setRemoteSharedVariable(token, "mode", "view"));
		assertEquals("view", engine.getRemoteSharedVariable(token, "mode"));
		// Sets zoom, then answers each requested name as a name=value line.
		assertEquals("mode=view\nzoom=2", engine.setAndGetRemoteSharedVariable(token, "zoom", "2", "mode,zoom"));
		assertEquals("mode=view\nzoom=2", engine.getRemoteSharedTokenData(token));
		assertArrayEquals(new String[] { token }, engine.getRemoteSharedTokens());
		assertEquals(token, engine.reconnectRemoteSharedVariableSession(token));
		assertEquals("true", engine.stopRemoteSharedVariableSession(token));
		assertFalse(engine.isRemoteSharedSessionActive(token));
		assertEquals(0, engine.getRemoteSharedTokens().length);
		// Once the session is stopped, its token is unknown, so the call fails.
		assertTrue(message(DataResourceException.class, () -> engine.getRemoteSharedVariable(token, "mode"))
			.contains("There is no shared variable session"));
		assertEquals("a\tb", engine.getRemoteExpandedString("a%tab%b", ","));
	}

	/** Answers the settings dialog from another thread: the capture queue (if given), then the button. */
	static Future<Object> answer(String captureQueue, String button)
	{
		// The dialog is answered on its own thread because the test thread stays inside
		// importFiles while the dialog is shown.
		return Executors.newSingleThreadExecutor().submit(() ->
		{
			JDialog d = EngineRun.dialog("Remote Storage Engine Settings");
			// The field is filled on the Swing event thread, and invokeAndWait finishes that
			// before the button is clicked.
			SwingUtilities.invokeAndWait(() ->
			{
				for (JTextField t : EngineRun.find(d, JTextField.class))
				{
					if (captureQueue != null && "captureQueue".equals(t.getName()))
					{
						t.setText(captureQueue);
					}
				}
			});
			EngineRun.click(d, button);
			return null;
		});
	}

	@Test
	public void settingsDialogOpensAtTheFirstCallWhenShowGUIIsSet() throws Exception
	{
		// The test is skipped without a display, since the dialog cannot open.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		RemoteStorageEngineInitializer ei = settings("Dialog Engine", "secret");
		ei.setShowGUI(true);
		// The engine below is built from its name alone, so its settings, with showGUI set, come
		// from this XML file.
		XMLEngine.writeEngineInitializer("Dialog Engine", ei);
		RemoteStorageEngine shown = new RemoteStorageEngine("Dialog Engine");
		String a = file("a.txt", "a".getBytes());

		Future<Object> cancel = answer(null, "Cancel");
		assertNull(shown.importFiles(new String[] { a }));
		// get rethrows any failure of the answering thread, so a dialog that was not found fails
		// the test.
		cancel.get();
		assertEquals(0, engine.getRemoteFolderChildren(queue).length);

		Future<Object> ok = answer(queue, "OK");
		assertArrayEquals(new String[] { "a" }, shown.importFiles(new String[] { a }));
		ok.get();
		assertEquals(1, engine.getRemoteFolderChildren(queue).length);
		File xml = new File(XMLEngine.getXMLDirectory(), "Dialog Engine.xml");
		RemoteStorageEngineInitializer saved = (RemoteStorageEngineInitializer) XMLEngine.getEngineInitializerFromXMLFile(xml.getPath());
		// After OK, the saved initializer holds the capture queue typed into the dialog, with
		// showGUI cleared.
		assertEquals(queue, saved.getCaptureQueue());
		assertFalse(saved.getShowGUI());
	}
}
