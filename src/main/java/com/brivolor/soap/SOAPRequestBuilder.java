package com.brivolor.soap;

import com.brivolor.exception.DataResourceException;
import com.brivolor.io.xml.XMLUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a SOAP 1.1 request for one operation from the public fields and the added parameters,
 * posts it over HTTP and returns the text of the answer's return element (null for a nil one). The
 * storage web service escapes XML answers once more, which its callers decode. A SOAP fault becomes a DataResourceException with the fault's
 * text; a connection that the server dropped gives a message that starts with "No bytes available
 * from connection".
 */
public class SOAPRequestBuilder
{
	public int Port = 80;
	public String Server = null;
	public String MethodName = null;
	public String XmlNamespace = null;
	public String WebServicePath = null;
	public String SoapAction = null;

	private final ArrayList<String[]> parameters = new ArrayList<String[]>();

	private static final Pattern RETURN = Pattern.compile(
		"<(?:[\\w.-]+:)?Body[^>]*>\\s*<[\\w.:-]+[^>]*>\\s*<([\\w.:-]+)([^>]*?)(/?)>", Pattern.DOTALL);
	private static final Pattern FAULT = Pattern.compile("<(?:[\\w.-]+:)?faultstring[^>]*>(.*?)</", Pattern.DOTALL);

	public void ClearParameters()
	{
		parameters.clear();
	}

	/**
	 * A parameter element of the operation; with a null name the value is XML put in as it is.
	 */
	public void AddParameter(String name, String value)
	{
		parameters.add(new String[] { name, value });
	}

	public String getRequest()
	{
		StringBuilder b = new StringBuilder();
		b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		b.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		b.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
		b.append("<soap:Body><").append(MethodName);
		if (XmlNamespace != null)
		{
			b.append(" xmlns=\"").append(XMLUtility.encodeString(XmlNamespace)).append('"');
		}
		b.append('>');
		for (String[] p : parameters)
		{
			if (p[0] == null)
			{
				b.append(p[1] == null ? "" : p[1]);
			}
			else if (p[1] == null)
			{
				b.append('<').append(p[0]).append(" xsi:nil=\"true\"/>");
			}
			else
			{
				b.append('<').append(p[0]).append(" xsi:type=\"xsd:string\">");
				b.append(XMLUtility.encodeString(p[1])).append("</").append(p[0]).append('>');
			}
		}
		b.append("</").append(MethodName).append("></soap:Body></soap:Envelope>");
		return b.toString();
	}

	/**
	 * @param closeSocketAfter false to keep the connection open for the next request.
	 */
	public String sendRequest(boolean closeSocketAfter) throws DataResourceException
	{
		String path = WebServicePath == null ? "/" : WebServicePath;
		if (!path.startsWith("/"))
		{
			path = "/" + path;
		}
		String where = Server + ":" + Port + path;
		byte[] body = getRequest().getBytes(StandardCharsets.UTF_8);
		String answer;
		int code;
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL("http", Server, Port, path).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setFixedLengthStreamingMode(body.length);
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			c.setRequestProperty("SOAPAction", "\"" + (SoapAction == null ? "" : SoapAction) + "\"");
			c.setRequestProperty("Connection", closeSocketAfter ? "close" : "keep-alive");
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
			code = c.getResponseCode();
			InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
			if (in == null)
			{
				throw new DataResourceException("The storage web service at " + where + " answered HTTP " + code + " without a body.");
			}
			try
			{
				answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			finally
			{
				in.close();
			}
			if (closeSocketAfter)
			{
				c.disconnect();
			}
		}
		catch (ConnectException ce)
		{
			throw new DataResourceException("Error connecting to the storage web service at " + where + ": " + ce.getMessage(), ce);
		}
		catch (SocketException se)
		{
			if (se.getMessage() != null && se.getMessage().toLowerCase().contains("closed"))
			{
				throw new DataResourceException("Socket is closed: " + where + ": " + se.getMessage(), se);
			}
			throw new DataResourceException("No bytes available from connection to " + where + ": " + se.getMessage(), se);
		}
		catch (IOException ioe)
		{
			String m = ioe.getMessage();
			if (m != null && m.startsWith("Unexpected end of file"))
			{
				throw new DataResourceException("No bytes available from connection to " + where + ": " + m, ioe);
			}
			throw new DataResourceException("Error calling " + MethodName + " at " + where + ": " + ioe, ioe);
		}
		Matcher f = FAULT.matcher(answer);
		if (f.find())
		{
			throw new DataResourceException(XMLUtility.decodeString(f.group(1)));
		}
		Matcher r = RETURN.matcher(answer);
		if (code >= 300 || !r.find())
		{
			throw new DataResourceException("The storage web service at " + where + " answered HTTP " + code + " without a return element: " + answer);
		}
		if (r.group(3).length() > 0 || r.group(2).contains("nil=\"true\""))
		{
			return null;
		}
		int start = r.end();
		int end = answer.indexOf("</" + r.group(1) + ">", start);
		if (end < 0)
		{
			throw new DataResourceException("The return element of the answer from " + where + " is not closed.");
		}
		return XMLUtility.decodeString(answer.substring(start, end));
	}
}
