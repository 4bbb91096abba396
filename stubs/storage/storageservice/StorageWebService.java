/*
 * Serves SOAP over HTTP on a loopback port. Each callRemote or callRemoteByteArray request is
 * parsed and its login id and password are checked. The named method then runs inside a lock on
 * this object, so calls are handled one at a time. Folders and files are rows in an HSQLDB
 * database, and file bytes are kept in an archive folder named by object id. Shared-variable
 * sessions and streamed saves live only in memory. A method failure is sent as a string starting
 * "com.brivolor.exception.DataResourceException: ". A bad request, unknown operation or wrong
 * login becomes a SOAP fault with status 500.
 */
package storageservice;

import com.brivolor.data.BooleanValue;
import com.brivolor.data.ByteArrayValue;
import com.brivolor.data.DoubleValue;
import com.brivolor.data.GUIDId;
import com.brivolor.data.IntValue;
import com.brivolor.data.LongValue;
import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.data.Value;
import com.brivolor.data.ValueControl;
import com.brivolor.data.ValueSet;
import com.brivolor.email.Base64Utility;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyFolderType;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.EncryptionUtility;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the storage web service that RemoteStorageEngine talks to (an outside server that
 * cannot be had). It serves the SOAP 1.1 operations callRemote (string answer) and
 * callRemoteByteArray (base64 answer) on a loopback port, and does the work of each remote method
 * that the engine calls: folders and files live in its own HSQLDB database and archive folder,
 * SQL runs on that database, shared-variable sessions are kept in memory. Each call must carry the
 * login id it was started with and the password the engine sends (its MD5 sum, XOR-encoded); a
 * wrong login, an unknown operation or an unreadable request is a SOAP fault, while a failing
 * method answers "com.brivolor.exception.DataResourceException: message" as the engine expects.
 * The ...AsXML answers are XStream XML escaped once more (the engine decodes them); lists are comma
 * lists, session variables come back as name=value lines.
 *
 * Start: java -cp CLASSPATH storageservice.StorageWebService port folder loginId password [path]
 */
public class StorageWebService
{
	static final String ERROR = "com.brivolor.exception.DataResourceException: ";

	final HttpServer server;
	final Connection db;
	final File archive;
	final String loginId;
	final String password;
	final Map<String, Map<String, String>> sessions = new LinkedHashMap<String, Map<String, String>>();
	final Map<String, Object[]> streamed = new HashMap<String, Object[]>();

	/**
	 * A failed method: its message goes back as the engine's error text.
	 */
	static class Failure extends Exception
	{
		private static final long serialVersionUID = 1L;

		Failure(String message)
		{
			super(message);
		}
	}

	public StorageWebService(int port, String path, File folder, String loginId, String password) throws Exception
	{
		this.loginId = loginId;
		String md5 = password.length() == 32 ? password : MD5SumUtility.getSum(password.getBytes());
		this.password = EncryptionUtility.encryptStringXORAsString(md5);
		archive = new File(folder, "archive");
		FileUtility.createDirectory(archive.getPath());
		db = DriverManager.getConnection("jdbc:hsqldb:file:" + new File(folder, "db/storage").getPath(), "SA", "");
		Statement s = db.createStatement();
		s.execute("CREATE TABLE IF NOT EXISTS FOLDER_TYPES (ID VARCHAR(36) PRIMARY KEY, NAME VARCHAR(256))");
		s.execute("CREATE TABLE IF NOT EXISTS OBJECTS (ID VARCHAR(36) PRIMARY KEY, OBJECT_TYPE VARCHAR(16), NAME VARCHAR(1024),"
			+ " PARENT_ID VARCHAR(36), FOLDER_TYPE_ID VARCHAR(36), MIME_TYPE_ID VARCHAR(36), ORIGINAL_FILENAME VARCHAR(1024),"
			+ " ENCRYPTED BOOLEAN, CREATED BIGINT, MODIFIED BIGINT)");
		s.execute("CREATE TABLE IF NOT EXISTS DELETED_OBJECTS (TABLE_NAME VARCHAR(64), OBJECT_ID VARCHAR(36), DELETED BIGINT)");
		s.close();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop() throws SQLException
	{
		server.stop(0);
		synchronized (this)
		{
			db.createStatement().execute("SHUTDOWN");
			db.close();
		}
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 4)
		{
			System.err.println("usage: StorageWebService port folder loginId password [path]");
			System.exit(2);
		}
		String path = args.length > 4 ? args[4] : "/storage";
		StorageWebService s = new StorageWebService(Integer.parseInt(args[0]), path, new File(args[1]), args[2], args[3]);
		System.out.println("Storage web service stand-in at 127.0.0.1:" + s.getPort() + path);
	}

	// ---- SOAP ----

	void handle(HttpExchange ex)
	{
		int code = 200;
		String body;
		try
		{
			Element op = null;
			try
			{
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				Element env = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
				op = firstElement(firstElement(env));
			}
			catch (Exception e)
			{
				throw new Failure("The request is not a SOAP request: " + e.getMessage());
			}
			String operation = op == null ? null : op.getLocalName();
			boolean bytes = "callRemoteByteArray".equals(operation);
			if (!bytes && !"callRemote".equals(operation))
			{
				throw new Failure("Unknown operation '" + operation + "'.");
			}
			String method = null;
			String login = null;
			String pass = null;
			List<String> parms = new ArrayList<String>();
			for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n instanceof Element)
				{
					String name = n.getLocalName();
					if ("loginId".equals(name))
						login = n.getTextContent();
					else if ("password".equals(name))
						pass = n.getTextContent();
					else if ("method".equals(name))
						method = n.getTextContent();
					else if ("parameters".equals(name))
						for (Node i = n.getFirstChild(); i != null; i = i.getNextSibling())
							if (i instanceof Element)
								parms.add(i.getTextContent());
				}
			}
			if (!loginId.equals(login) || !password.equals(pass))
			{
				throw new Failure("The login id or password for the storage web service is wrong.");
			}
			Object answer;
			synchronized (this)
			{
				try
				{
					answer = call(method, parms.toArray(new String[0]));
				}
				catch (Exception e)
				{
					answer = ERROR + (e instanceof Failure || e instanceof SQLException ? e.getMessage() : e.toString());
				}
			}
			String text;
			if (bytes)
				text = Base64Utility.encode(answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
			else
				text = answer == null ? null : XMLUtility.encodeString(answer instanceof byte[] ? new String((byte[]) answer) : String.valueOf(answer));
			String tag = operation + "Return";
			body = "<ns1:" + operation + "Response xmlns:ns1=\"http://storage.webservice.example\">"
				+ (text == null ? "<" + tag + " xsi:nil=\"true\"/>"
					: "<" + tag + " xsi:type=\"xsd:" + (bytes ? "base64Binary" : "string") + "\">" + text + "</" + tag + ">")
				+ "</ns1:" + operation + "Response>";
		}
		catch (Throwable t)
		{
			code = 500;
			String m = t instanceof Failure ? t.getMessage() : t.toString();
			body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + XMLUtility.encodeString(m) + "</faultstring></soapenv:Fault>";
		}
		try
		{
			byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>"
				+ body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(code, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		}
		catch (Exception e)
		{
			ex.close();
		}
	}

	static Element firstElement(Node parent)
	{
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	// ---- the remote methods ----

	Object call(String method, String[] p) throws Exception
	{
		switch (String.valueOf(method))
		{
		case "ping":
			return "true";
		case "getUpdatedSynchronizeIncrementalTables":
		{
			long t = Long.parseLong(p[0]);
			List<String> tables = new ArrayList<String>();
			if (count("SELECT COUNT(*) FROM OBJECTS WHERE MODIFIED > ?", t) > 0)
				tables.add("OBJECTS");
			if (count("SELECT COUNT(*) FROM DELETED_OBJECTS WHERE DELETED > ?", t) > 0)
				tables.add("DELETED_OBJECTS");
			return SerialUtility.serialize(tables.toArray(new String[0]));
		}
		case "getFileBytes":
			return FileUtility.read(fileOf(p[0]));
		case "getFileBytesByIndex":
		{
			RandomAccessFile f = new RandomAccessFile(fileOf(p[0]), "r");
			try
			{
				long offset = Long.parseLong(p[2]);
				byte[] b = new byte[(int) Math.max(0, Math.min(Long.parseLong(p[1]), f.length() - offset))];
				f.seek(offset);
				f.readFully(b);
				return b;
			}
			finally
			{
				f.close();
			}
		}
		case "getFileSize":
			return fileOf(p[0]).length();
		case "executeSqlAsCompressedValueSetByteArray":
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream z = new GZIPOutputStream(bos);
			z.write(SerialUtility.serialize(executeSql(p[0])));
			z.close();
			return bos.toByteArray();
		}
		case "executeSqlAsXML":
			return Base64Utility.encode(XMLUtility.encode(executeSql(p[0])).getBytes());
		case "getUniqueFolderAsXML":
		{
			String id = p[0];
			if (row(id) == null)
			{
				List<String> ids = ids("SELECT ID FROM OBJECTS WHERE OBJECT_TYPE = 'Folder' AND NAME = ?", p[0]);
				if (ids.size() != 1)
					throw new Failure(ids.isEmpty() ? "No folder '" + p[0] + "'." : "The folder name '" + p[0] + "' is not unique.");
				id = ids.get(0);
			}
			HierarchyFolder f = (HierarchyFolder) object(folderRow(id), "true".equals(p[2]));
			if ("true".equals(p[1]))
				f.setChildren(children(id));
			return xml(f);
		}
		case "getMostRecentFolderChildByNameAsXML":
		{
			folderRow(p[0]);
			List<String> ids = ids("SELECT ID FROM OBJECTS WHERE PARENT_ID = ? AND NAME = ? ORDER BY CREATED DESC, MODIFIED DESC", p[0], p[1]);
			if (ids.isEmpty())
				throw new Failure("The folder '" + p[0] + "' has no child named '" + p[1] + "'.");
			return xml(object(row(ids.get(0)), true));
		}
		case "getRootFoldersAsXML":
		{
			List<HierarchyFolder> roots = new ArrayList<HierarchyFolder>();
			for (String id : ids("SELECT ID FROM OBJECTS WHERE OBJECT_TYPE = 'Folder' AND PARENT_ID IS NULL ORDER BY NAME"))
				roots.add((HierarchyFolder) object(row(id), true));
			return xml(roots.toArray(new HierarchyFolder[0]));
		}
		case "getFolderTypeAsXML":
		{
			Object[] t = folderType(p[0]);
			if (t == null)
				throw new Failure("No folder type '" + p[0] + "'.");
			return xml(new HierarchyFolderType(new GUIDId((String) t[0]), (String) t[1]));
		}
		case "getFolderChildrenAsBase64ByteArray":
			folderRow(p[0]);
			return Base64Utility.encode(SerialUtility.serialize(children(p[0])));
		case "getFileAsXML":
			return xml(object(fileRow(p[0]), true));
		case "expandString":
			return StringValue.expandString(p[0]);
		case "startSharedVariableSession":
		{
			String token = GUIDUtility.generateGUIDString();
			sessions.put(token, new LinkedHashMap<String, String>());
			return token;
		}
		case "stopSharedVariableSession":
			session(p[0]);
			sessions.remove(p[0]);
			return "true";
		case "reconnectSharedVariableSession":
			session(p[0]);
			return p[0];
		case "isSharedSessionActive":
			return String.valueOf(sessions.containsKey(p[0]));
		case "getSharedTokens":
			return String.join(",", sessions.keySet());
		case "getSharedTokenData":
			return variables(session(p[0]), null);
		case "getSharedVariable":
		{
			String v = session(p[0]).get(p[1]);
			return v == null ? "" : v;
		}
		case "setSharedVariable":
		{
			String old = session(p[0]).put(p[1], p[2]);
			return old == null ? "" : old;
		}
		case "setAndGetSharedVariable":
		{
			Map<String, String> s = session(p[0]);
			s.put(p[1], p[2]);
			return variables(s, p[3] == null || p[3].equals("null") ? new String[0] : p[3].split(","));
		}
		case "wasRecentlyDeleted":
			return String.valueOf(count("SELECT COUNT(*) FROM DELETED_OBJECTS WHERE UPPER(TABLE_NAME) = UPPER(?) AND OBJECT_ID = ? AND DELETED > ?",
				p[0], p[1], Long.parseLong(p[2])) > 0);
		case "isEncrypted":
			return String.valueOf(Boolean.TRUE.equals(fileRow(p[0]).get("ENCRYPTED")));
		case "getFileLastModifiedDate":
		{
			Map<String, Object> r = row(p[0]);
			if (r == null || !"File".equals(r.get("OBJECT_TYPE")))
				return "There is no file with the id '" + p[0] + "'.";
			return String.valueOf(r.get("MODIFIED"));
		}
		case "getFilePath":
		{
			Map<String, Object> r = row(p[0]);
			return r == null || !"File".equals(r.get("OBJECT_TYPE")) ? "" : fileOf(p[0]).getPath();
		}
		case "getFileIdsModifiedAfter":
		case "getFileIdsAndDatesModifiedAfter":
		{
			List<String> out = new ArrayList<String>();
			for (Map<String, Object> r : files(p[0], Long.parseLong(p[1]), Boolean.parseBoolean(p[2])))
				out.add(method.equals("getFileIdsModifiedAfter") ? (String) r.get("ID") : r.get("ID") + "=" + r.get("MODIFIED"));
			return String.join(",", out);
		}
		case "getMissingFileIdsModifiedAfter":
		{
			List<String> known = Arrays.asList(String.valueOf(p[1]).split(","));
			List<String> out = new ArrayList<String>();
			for (Map<String, Object> r : files(p[0], p[2].length() == 0 ? Long.MIN_VALUE : Long.parseLong(p[2]), Boolean.parseBoolean(p[3])))
				if (!known.contains(r.get("ID")))
					out.add((String) r.get("ID"));
			return String.join(",", out);
		}
		case "deleteObject":
			if (row(p[0]) == null)
				throw new Failure("There is no object with the id '" + p[0] + "'.");
			delete(p[0]);
			return "true";
		case "saveFileBytesBase64Encoded":
			fileRow(p[0]);
			FileUtility.write(fileOf(p[0]).getPath(), Base64Utility.decode(p[1]));
			update("UPDATE OBJECTS SET MODIFIED = ? WHERE ID = ?", System.currentTimeMillis(), p[0]);
			return p[0];
		case "saveObjectAsDisplayXML":
			return save(controls(p[0]), null);
		case "saveStreamedFileAsDisplayXML":
		{
			Map<String, ValueControl> c = controls(p[0]);
			String token = GUIDUtility.generateGUIDString();
			File part = new File(archive, token + ".part");
			new FileOutputStream(part).close();
			streamed.put(token, new Object[] { c, part });
			return token;
		}
		case "saveStreamedFileBytesBase64Encoded":
		{
			FileOutputStream out = new FileOutputStream(part(p[0]), true);
			try
			{
				out.write(Base64Utility.decode(p[1]));
			}
			finally
			{
				out.close();
			}
			return p[0];
		}
		case "commitStreamedFileSave":
		{
			File part = part(p[0]);
			@SuppressWarnings("unchecked")
			Map<String, ValueControl> c = (Map<String, ValueControl>) streamed.remove(p[0])[0];
			try
			{
				return save(c, FileUtility.read(part));
			}
			finally
			{
				part.delete();
			}
		}
		case "abortStreamedFileSave":
			part(p[0]).delete();
			streamed.remove(p[0]);
			return p[0];
		default:
			throw new Failure("Unknown method '" + method + "'.");
		}
	}

	// ---- objects ----

	/**
	 * The object as XML, entity-escaped as the engine expects of the ...AsXML methods.
	 */
	static String xml(Object o) throws Exception
	{
		return XMLUtility.encodeString(XMLUtility.encode(o));
	}

	static String value(Map<String, ValueControl> c, String name, boolean id)
	{
		ValueControl v = c.get(name);
		String s = v == null ? null : id ? v.getId() : v.getValue();
		return s == null || s.length() == 0 || s.equals("null") ? null : s;
	}

	Map<String, ValueControl> controls(String xml) throws Exception
	{
		Serializable s = XMLUtility.decode(xml);
		if (!(s instanceof Object[]))
			throw new Failure("The display XML holds no controls.");
		Map<String, ValueControl> c = new HashMap<String, ValueControl>();
		for (Object o : (Object[]) s)
			if (o instanceof ValueControl)
				c.put(((ValueControl) o).getName(), (ValueControl) o);
		return c;
	}

	/**
	 * Saves a new folder or file, or a file's new name and bytes when the Id control holds its id.
	 */
	String save(Map<String, ValueControl> c, byte[] streamedBytes) throws Exception
	{
		String type = value(c, "Object Type", false);
		String name = value(c, "Name", false);
		String id = value(c, "Id", false);
		long now = System.currentTimeMillis();
		String b64 = value(c, "Bytes", false);
		byte[] bytes = streamedBytes != null ? streamedBytes : b64 == null ? null : Base64Utility.decode(b64);
		if (id != null)
		{
			fileRow(id);
			if (!"File".equals(type))
				throw new Failure("Only files can be saved over an existing id.");
			update("UPDATE OBJECTS SET NAME = COALESCE(?, NAME), ORIGINAL_FILENAME = COALESCE(?, ORIGINAL_FILENAME), MODIFIED = ? WHERE ID = ?",
				name, value(c, "Original Filename", false), now, id);
			if (bytes != null)
				FileUtility.write(new File(archive, id).getPath(), bytes);
			return id;
		}
		if (name == null)
			throw new Failure("A name must be given to save a " + type + ".");
		String parent = value(c, "Parent", true);
		if (parent != null || "File".equals(type))
			folderRow(parent);
		id = GUIDUtility.generateGUIDString();
		if ("Folder".equals(type))
		{
			String folderType = value(c, "Folder Type", true);
			if (folderType != null && folderType(folderType) == null)
				throw new Failure("No folder type '" + folderType + "'.");
			update("INSERT INTO OBJECTS (ID, OBJECT_TYPE, NAME, PARENT_ID, FOLDER_TYPE_ID, ENCRYPTED, CREATED, MODIFIED) VALUES (?, 'Folder', ?, ?, ?, FALSE, ?, ?)",
				id, name, parent, folderType, now, now);
		}
		else if ("File".equals(type))
		{
			FileUtility.write(new File(archive, id).getPath(), bytes == null ? new byte[0] : bytes);
			update("INSERT INTO OBJECTS (ID, OBJECT_TYPE, NAME, PARENT_ID, MIME_TYPE_ID, ORIGINAL_FILENAME, ENCRYPTED, CREATED, MODIFIED) VALUES (?, 'File', ?, ?, ?, ?, ?, ?, ?)",
				id, name, parent, value(c, "Mime Type", true), value(c, "Original Filename", false), "true".equals(value(c, "Preencrypted", false)), now, now);
		}
		else
			throw new Failure("Objects of type '" + type + "' cannot be saved.");
		return id;
	}

	void delete(String id) throws Exception
	{
		for (String child : ids("SELECT ID FROM OBJECTS WHERE PARENT_ID = ?", id))
			delete(child);
		new File(archive, id).delete();
		update("DELETE FROM OBJECTS WHERE ID = ?", id);
		update("INSERT INTO DELETED_OBJECTS (TABLE_NAME, OBJECT_ID, DELETED) VALUES ('OBJECTS', ?, ?)", id, System.currentTimeMillis());
	}

	File fileOf(String id) throws Exception
	{
		fileRow(id);
		return new File(archive, id);
	}

	File part(String token) throws Failure
	{
		Object[] s = streamed.get(token);
		if (s == null)
			throw new Failure("No streamed save with the token '" + token + "'.");
		return (File) s[1];
	}

	Map<String, Object> folderRow(String id) throws Exception
	{
		Map<String, Object> r = row(id);
		if (r == null || !"Folder".equals(r.get("OBJECT_TYPE")))
			throw new Failure("There is no folder with the id '" + id + "'.");
		return r;
	}

	Map<String, Object> fileRow(String id) throws Exception
	{
		Map<String, Object> r = row(id);
		if (r == null || !"File".equals(r.get("OBJECT_TYPE")))
			throw new Failure("There is no file with the id '" + id + "'.");
		return r;
	}

	HierarchyObject object(Map<String, Object> r, boolean withType) throws Exception
	{
		GUIDId id = new GUIDId((String) r.get("ID"));
		String name = (String) r.get("NAME");
		HierarchyFolder parent = r.get("PARENT_ID") == null ? null : new HierarchyFolder(new GUIDId((String) r.get("PARENT_ID")));
		if ("Folder".equals(r.get("OBJECT_TYPE")))
		{
			HierarchyFolder f = new HierarchyFolder(id, name, parent);
			Object[] t = r.get("FOLDER_TYPE_ID") == null || !withType ? null : folderType((String) r.get("FOLDER_TYPE_ID"));
			if (t != null)
				f.setFolderType(new HierarchyFolderType(new GUIDId((String) t[0]), (String) t[1]));
			return f;
		}
		HierarchyFile f = new HierarchyFile(id, name, parent);
		f.setOriginalFileName((String) r.get("ORIGINAL_FILENAME"));
		f.setEncrypted(Boolean.TRUE.equals(r.get("ENCRYPTED")));
		f.setPath(new File(archive, (String) r.get("ID")).getPath());
		return f;
	}

	HierarchyObject[] children(String id) throws Exception
	{
		List<HierarchyObject> out = new ArrayList<HierarchyObject>();
		for (String child : ids("SELECT ID FROM OBJECTS WHERE PARENT_ID = ? ORDER BY OBJECT_TYPE DESC, NAME", id))
			out.add(object(row(child), true));
		return out.toArray(new HierarchyObject[0]);
	}

	/**
	 * The files under the folder (and its subfolders) modified after the time.
	 */
	List<Map<String, Object>> files(String parent, long after, boolean sub) throws Exception
	{
		folderRow(parent);
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (String id : ids("SELECT ID FROM OBJECTS WHERE PARENT_ID = ? ORDER BY CREATED, ID", parent))
		{
			Map<String, Object> r = row(id);
			if ("File".equals(r.get("OBJECT_TYPE")) && (Long) r.get("MODIFIED") > after)
				out.add(r);
			else if ("Folder".equals(r.get("OBJECT_TYPE")) && sub)
				out.addAll(files(id, after, true));
		}
		return out;
	}

	Object[] folderType(String idOrName) throws SQLException
	{
		List<Map<String, Object>> r = rows(query("SELECT ID, NAME FROM FOLDER_TYPES WHERE ID = ? OR NAME = ? ORDER BY ID", idOrName, idOrName));
		return r.isEmpty() ? null : new Object[] { r.get(0).get("ID"), r.get(0).get("NAME") };
	}

	Map<String, String> session(String token) throws Failure
	{
		Map<String, String> s = sessions.get(token);
		if (s == null)
			throw new Failure("There is no shared variable session '" + token + "'.");
		return s;
	}

	/**
	 * The named variables (all for null) as name=value lines.
	 */
	static String variables(Map<String, String> s, String[] names)
	{
		StringBuilder b = new StringBuilder();
		for (String n : names == null ? s.keySet().toArray(new String[0]) : names)
		{
			String v = s.get(n.trim());
			b.append(b.length() > 0 ? "\n" : "").append(n.trim()).append('=').append(v == null ? "" : v);
		}
		return b.toString();
	}

	// ---- database ----

	ValueSet[] executeSql(String sql) throws SQLException
	{
		Statement s = db.createStatement();
		try
		{
			if (!s.execute(sql))
				return new ValueSet[0];
			ResultSet rs = s.getResultSet();
			ResultSetMetaData md = rs.getMetaData();
			List<ValueSet> out = new ArrayList<ValueSet>();
			while (rs.next())
			{
				Value[] vals = new Value[md.getColumnCount()];
				for (int i = 0; i < vals.length; i++)
				{
					Object o = rs.getObject(i + 1);
					Value v;
					if (o instanceof Integer || o instanceof Short || o instanceof Byte)
						v = new IntValue(((Number) o).intValue());
					else if (o instanceof Long)
						v = new LongValue((Long) o);
					else if (o instanceof Number)
						v = new DoubleValue(((Number) o).doubleValue());
					else if (o instanceof Boolean)
						v = new BooleanValue((Boolean) o);
					else if (o instanceof Timestamp)
						v = new TimestampValue((Timestamp) o);
					else if (o instanceof byte[])
						v = new ByteArrayValue((byte[]) o);
					else
						v = new StringValue((String) null, o == null ? null : o.toString());
					v.setName(md.getColumnLabel(i + 1));
					vals[i] = v;
				}
				ValueSet vs = new ValueSet();
				vs.setValues(vals);
				out.add(vs);
			}
			return out.toArray(new ValueSet[0]);
		}
		finally
		{
			s.close();
		}
	}

	ResultSet query(String sql, Object... values) throws SQLException
	{
		PreparedStatement ps = db.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		ps.closeOnCompletion();
		return ps.executeQuery();
	}

	void update(String sql, Object... values) throws SQLException
	{
		PreparedStatement ps = db.prepareStatement(sql);
		try
		{
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}

	static List<Map<String, Object>> rows(ResultSet rs) throws SQLException
	{
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		try
		{
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next())
			{
				Map<String, Object> r = new HashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++)
					r.put(md.getColumnLabel(i), rs.getObject(i));
				out.add(r);
			}
		}
		finally
		{
			rs.close();
		}
		return out;
	}

	Map<String, Object> row(String id) throws SQLException
	{
		List<Map<String, Object>> r = rows(query("SELECT * FROM OBJECTS WHERE ID = ?", id));
		return r.isEmpty() ? null : r.get(0);
	}

	List<String> ids(String sql, Object... values) throws SQLException
	{
		List<String> out = new ArrayList<String>();
		for (Map<String, Object> r : rows(query(sql, values)))
			out.add((String) r.get("ID"));
		return out;
	}

	long count(String sql, Object... values) throws SQLException
	{
		ResultSet rs = query(sql, values);
		try
		{
			rs.next();
			return rs.getLong(1);
		}
		finally
		{
			rs.close();
		}
	}
}
