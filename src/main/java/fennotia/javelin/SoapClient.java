/*
 * Sends a SOAP call as a raw HTTP POST over a plain socket to port 80 and leaves reading the reply
 * to subclasses. Callers set host, path, soapAction, methodName and namespace and add parameters
 * in order. sendRequest then opens the socket, writes the headers and XML envelope, and calls
 * readResponse with a 180-second timeout. parseHeader helps subclasses find where the header ends
 * and how long the body is. Failures come back as strings containing "Error:" rather than as
 * exceptions.
 */
package fennotia.javelin;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

public abstract class SoapClient 
{
	protected String host = "";
	protected String path = "";
	protected String soapAction = "";
	protected String methodName = "";
	protected String namespace = "";
	protected Socket socket = null;
	protected ProgressListener listener = null;
	
	/**
	 * Parallel lists: a name and value at the same index form one element, kept in insertion order
	 * by addParam.
	 */
	protected Vector paramNames = new Vector();
	protected Vector paramValues = new Vector();
	
	
	public String sendRequest()
	{
		try
		{
			// A connection failure returns the error string at once, before any XML is built.
			socket = new Socket(host, 80);
		}
		catch(Exception e)
		{
			if(listener != null)
				listener.reportMessage("", "", "Error: " + e.getLocalizedMessage());
			return "Error: " + e.getLocalizedMessage();
		}
		String result = "";
		String namespaceCommand = 
	       String.format("<%s xmlns=\"%s\">", methodName, namespace);
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		xml += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
		xml += "<soap:Body>";
		xml += namespaceCommand;
		for(int i = 0; i < paramNames.size(); i++)
		{
			String name = (String)paramNames.elementAt(i);
			String value = escapeXml((String)paramValues.elementAt(i));
			xml += String.format("<%s>%s</%s>", name, value, name);
		}
		xml += String.format("</%s>", methodName);
		xml += "</soap:Body>";
		xml += "</soap:Envelope>";
		try
		{
			// Content-Length counts UTF-8 bytes rather than characters, so values with non-ASCII
			// text are sized by their encoded length.
			int length = xml.getBytes("UTF-8").length;
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
			out.println("POST "+path+" HTTP/1.1");
			out.println("Host: "+host + ":80");
			out.println("Content-Type: text/xml; charset=utf-8");
			out.println("Content-Length: "+ String.valueOf(length));
			out.println("SOAPAction: \"" + soapAction + "\"");
			out.println();
		
			out.println(xml);
			out.println();
			result = readResponse(180);
		}
		catch(Exception e)
		{
			result = "\nError: " + e.getLocalizedMessage();
		}
		return result;
	}
	
	// escape markup characters in a parameter value
	private static String escapeXml(String value)
	{
		if(value == null)
			return null;
		// The & is replaced first so the ampersands of the other entities are not escaped again,
		// e.g. "a<b&c" becomes "a&lt;b&amp;c"; quotes are left as they are.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	protected abstract String readResponse(int timeout);
	
	public void setListener(ProgressListener listener)
	{
		this.listener = listener;
	}
	
	public void addParam(String name, String value)
	{
		paramNames.addElement(name);
		paramValues.addElement(value);
	}
	// extract header and content length of server's response  
	protected boolean parseHeader(byte[] buffer, ResponseInfo info)
	{
		boolean headerFound = false;
		info.headerLength = 0;
		info.contentLength = 0;
		// Looks for the CR LF CR LF that ends the header; headerLength includes those four bytes,
		// so a blank line starting at byte 120 gives 124.
		for(int i = 0; i + 3 < buffer.length; i++)
		{
			if(buffer[i] == '\r' && buffer[i + 1] == '\n' &&
			   buffer[i + 2] == '\r' && buffer[i + 3] == '\n') // headers finished
			{
				info.headerLength = i + 4;
				break;
			}
		}
		if(info.headerLength != 0)
		{
			String header = new String(buffer, 0, info.headerLength);
			// The match is case-sensitive, so a header written in another case is not found and
			// false is returned.
			int clIndex = header.indexOf("Content-Length: ");
	// at index clIndex header contains Content-Length
			if(clIndex > 0)
			{
				clIndex += "Content-Length: ".length();
				// len runs to the end of the header and may include later headers; when longer
				// than four characters it is cut at the first non-digit, so "1234\r\nServer: x"
				// gives "1234".
				String len = header.substring(clIndex, info.headerLength - 4);
				if(len.length() > 4)
				{
					for(int i = 0; i < len.length(); i++)
					{
						if(len.charAt(i) < '0' || len.charAt(i) > '9')
						{
							len = len.substring(0, i);
							break;
						}
					}
				}
				// A value that is not a number makes parseInt throw out of this method.
				info.contentLength = Integer.parseInt(len);
				headerFound = true;
			}
		}
		return headerFound;
	}
}
