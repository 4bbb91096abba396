/*
 * Drives the engine's network features against local HTTP endpoints. A separate Java process
 * launched from a source file answers registration requests, and an in-process HttpServer serves
 * the version and installer files. setUp prepares a fresh engine home through EngineRun. tearDown
 * clears the proxy properties, stops both servers and restores EngineRun's state. The tests check
 * what the engine saved by reading its initializer back from XML.
 */
package com.brivolor.security;

import static com.brivolor.security.EngineRun.click;
import static com.brivolor.security.EngineRun.dialog;
import static com.brivolor.security.EngineRun.find;
import static com.brivolor.security.EngineRun.message;
import static com.brivolor.security.EngineRun.start;
import static com.brivolor.security.EngineRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Registration through the option menu is refused by the purchase-server stand-in (reached by a
 * proxy setting), and the update check reads the version file at its configured local address.
 */
public class EncryptionEngineServerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private EncryptionEngineInitializer ei;
	private Process stub;
	private HttpServer server;

	@Before
	public void setUp() throws Exception
	{
		// The returned initializer is kept so the update test can change its addresses and write
		// it back.
		ei = EngineRun.home(tmp.getRoot(), false, 0);
	}

	@After
	public void tearDown() throws Exception
	{
		// The proxy properties apply to the whole JVM, so leaving them set would send later tests'
		// HTTP to a port that is no longer open.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (stub != null)
		{
			stub.destroy();
		}
		if (server != null)
		{
			server.stop(0);
		}
		EngineRun.restore();
	}

	private EncryptionEngineInitializer stored() throws Exception
	{
		return (EncryptionEngineInitializer) XMLEngine.getEngineInitializerFromXML(EngineRun.NAME);
	}

	@Test
	public void registrationIsRefusedByThePurchaseServerStandIn() throws Exception
	{
		File src = new File(System.getProperty("basedir", "."), "stubs/PurchaseServer.java");
		// The java launcher runs the source file directly with the argument 0. Stderr is merged so
		// a single reader sees all of the process's output.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", src.getAbsolutePath(), "0").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		// The process's first line announces its port, and readLine blocks until that line
		// arrives, so the proxy is set only after the process is listening.
		String port = out.readLine().replace("listening on ", "");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);

		EngineRun r = start();
		click(dialog("Choose what to do"), "Register");
		JDialog d = dialog("ES Encrypt Registration");
		// The text is set on the event thread; the registration dialog's first text field takes
		// the id.
		SwingUtilities.invokeAndWait(() -> find(d, JTextField.class).get(0).setText("ES-1234"));
		click(d, "Ok");
		assertTrue(message("Failure").contains("Invalid registration id."));
		assertEquals(Integer.valueOf(0), r.await());
		// The next output line from the process records the refused id, which shows the request
		// really reached it.
		assertEquals("register ES-1234: refused", out.readLine());
		// A refused registration leaves nothing in the stored initializer's registered value.
		assertNull(stored().getRegistered());
	}

	@Test
	public void updateCheckReadsTheVersionFileAtItsConfiguredAddress() throws Exception
	{
		List<String> seen = Collections.synchronizedList(new ArrayList<>());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex ->
		{
			String path = ex.getRequestURI().getPath();
			seen.add(ex.getRequestMethod() + " " + path);
			// Only /ee.version and /setup.exe have bodies; any other path, such as
			// /missing.version below, gets a 404 with no body.
			byte[] body = path.equals("/ee.version") ? "1.3.0".getBytes() : path.equals("/setup.exe") ? new byte[1000] : null;
			if (body == null)
			{
				ex.sendResponseHeaders(404, -1);
			}
			else if (ex.getRequestMethod().equals("HEAD"))
			{
				// A HEAD request gets only the installer's length header; the -1 passed to
				// sendResponseHeaders means no body follows.
				ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
				ex.sendResponseHeaders(200, -1);
			}
			else
			{
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		ei.setCheckForUpdates(true);
		ei.setRemoteVersionFileURL(base + "/ee.version");
		ei.setRemoteInstallerFileURL(base + "/setup.exe");
		XMLEngine.writeEngineInitializer(EngineRun.NAME, ei);

		// The constructor waits on the modal update offer, so it runs on its own thread while this
		// thread finds the dialog and answers it.
		Thread t = new Thread(() ->
		{
			try
			{
				new EncryptionEngine(EngineRun.NAME);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		t.start();
		JDialog offer = dialog("ES Encrypt Update");
		assertTrue(text(offer).contains("A new version of ES Encrypt exists."));
		click(offer, "Cancel");
		t.join(30000);
		// The engine fetches the version file and only asks the installer's size with HEAD; after
		// Cancel, nothing more is requested.
		assertEquals(Arrays.asList("GET /ee.version", "HEAD /setup.exe"), seen);
		assertTrue(stored().getLastUpdateCheck() > 0);

		// a missing version file counts as checked; no offer
		EngineRegistry.destroyAll();
		// The registered engine was destroyed first so a new one can be built under the same name,
		// this time pointing at a version file that does not exist.
		ei.setRemoteVersionFileURL(base + "/missing.version");
		XMLEngine.writeEngineInitializer(EngineRun.NAME, ei);
		// No offer dialog is expected here, so the constructor runs on the test thread.
		new EncryptionEngine(EngineRun.NAME);
		assertEquals("GET /missing.version", seen.get(2));
		// A 404 on the version file still counts as a check and sets the last check time.
		assertTrue(stored().getLastUpdateCheck() > 0);
	}
}
