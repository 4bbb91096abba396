/*
 * Stand-in for the vendor's purchase server (the PurchaseServlet at www.vendor.example that the
 * Encryption Engine registers with and syncs its passwords through). That server is not rebuilt:
 * this one sells nothing, so it knows no registration id and refuses every request with "false".
 *
 * Run: java stubs/PurchaseServer.java [port]   (prints "listening on <port>"; port 0 picks one)
 * Point the engine at it with a JVM setting, for example
 *   -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
 * so that http://www.vendor.example/PurchaseServlet reaches this machine.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PurchaseServer
{
	/** The registration ids sold: none. */
	private static final Set<String> SOLD = new HashSet<>();

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/PurchaseServlet", PurchaseServer::handle);
		server.start();
		System.out.println("listening on " + server.getAddress().getPort());
		System.out.flush();
	}

	private static void handle(HttpExchange ex) throws java.io.IOException
	{
		String answer = "false";
		try
		{
			if ("POST".equals(ex.getRequestMethod()))
			{
				Map<?, ?> request = (Map<?, ?>) new ObjectInputStream(ex.getRequestBody()).readObject();
				Object id = request.get("registrationId");
				System.out.println(request.get("method") + " " + id + ": " + (SOLD.contains(id) ? "known" : "refused"));
				answer = SOLD.contains(id) ? "registered" : "false";
			}
		}
		catch (Exception e)
		{
			answer = "exception: " + e;
		}
		System.out.flush();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bo))
		{
			out.writeObject(answer);
		}
		ex.sendResponseHeaders(200, bo.size());
		ex.getResponseBody().write(bo.toByteArray());
		ex.close();
	}
}
