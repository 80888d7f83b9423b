package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor's licence server (the SOAP service at JavelinGlobal.host, port 80, that
 * fennotia.javelin.SoapClient talks to). It always refuses authorisation: "Auth_O" is answered
 * with an sError text and never grants; "AuthRemoved" is acknowledged.
 *
 * It listens on 127.0.0.1 only; stubs/hosts sends the vendor's host name there. The request is
 * recorded (lastRequest and the fields below) before the answer is written, so a test that has
 * seen the client's answer can read them.
 */
public class LicenceServer
{
	public static final String REFUSAL = "Authorisation refused";

	private static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
			+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
	private static final String ENVELOPE_END = "</soap:Body></soap:Envelope>";

	/** Body (the SOAP envelope) of the last request. */
	public volatile String lastRequest = null;
	/** SOAPAction header of the last request, without its quotes. */
	public volatile String lastSoapAction = null;
	/** Method of the last request: the element inside soap:Body ("Auth_O", "AuthRemoved"). */
	public volatile String lastMethod = null;
	/** Document id of the last request: dw2 of Auth_O, nDocID of AuthRemoved. */
	public volatile String lastDocId = null;
	/** Authorisation code (sCode) of the last Auth_O request. */
	public volatile String lastCode = null;

	private ServerSocket serverSocket = null;
	private Thread thread = null;

	public void start() throws IOException
	{
		start(80);
	}

	public void start(int port) throws IOException
	{
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
		final ServerSocket listening = serverSocket;
		thread = new Thread(() -> {
			while (!listening.isClosed()) {
				try {
					handle(listening.accept());
				} catch (IOException e) {
					// closed by stop(), or a broken connection: go on with the next one
				}
			}
		}, "LicenceServer");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop()
	{
		try {
			if (serverSocket != null)
				serverSocket.close();
			if (thread != null)
				thread.join(5000);
		} catch (IOException | InterruptedException e) {
		}
		serverSocket = null;
		thread = null;
	}

	/** Text of element {@code name} in the last request, unescaped; null when absent. */
	public String lastParam(String name)
	{
		String value = element(lastRequest, name);
		if (value == null)
			return null;
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private void handle(Socket socket) throws IOException
	{
		try (Socket s = socket) {
			s.setSoTimeout(10000);
			InputStream in = s.getInputStream();
			// The client ends its lines with "\n" (PrintWriter.println), so a bare "\n" ends a line.
			String requestLine = readLine(in);
			if (requestLine == null)
				return;
			String soapAction = "";
			int contentLength = 0;
			String line;
			while ((line = readLine(in)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon < 0)
					continue;
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (name.equalsIgnoreCase("SOAPAction"))
					soapAction = value.replace("\"", "");
				else if (name.equalsIgnoreCase("Content-Length"))
					contentLength = Integer.parseInt(value);
			}
			// The body is Content-Length bytes; one that is cut short is not a whole envelope.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while (bytes.size() < contentLength) {
				int c = in.read();
				if (c < 0)
					break;
				bytes.write(c);
			}
			String body = bytes.toString(StandardCharsets.UTF_8);

			String method = body.endsWith(ENVELOPE_END) ? bodyMethod(body) : "";
			lastSoapAction = soapAction;
			lastMethod = method;
			lastRequest = body;
			lastDocId = "AuthRemoved".equals(method) ? lastParam("nDocID") : lastParam("dw2");
			lastCode = lastParam("sCode");

			String status = "200 OK";
			String result;
			if ("Auth_O".equals(method)) {
				// ActivationClient reads Auth_OResult, nHash and sError; a non-empty sError is
				// shown as the error. No hash is sent: nothing is granted.
				result = "<Auth_OResponse><Auth_OResult>false</Auth_OResult>"
						+ "<sError>" + REFUSAL + "</sError></Auth_OResponse>";
			} else if ("AuthRemoved".equals(method)) {
				// AuthRemovedRequest reads <AuthRemovedResponse> (searched without attributes)
				// and an empty sError as success.
				result = "<AuthRemovedResponse><AuthRemovedResult>true</AuthRemovedResult>"
						+ "<sError></sError></AuthRemovedResponse>";
			} else {
				status = "500 Internal Server Error";
				result = "<soap:Fault><faultcode>soap:Client</faultcode>"
						+ "<faultstring>Unknown method</faultstring></soap:Fault>";
			}
			byte[] content = (ENVELOPE_START + result + ENVELOPE_END).getBytes(StandardCharsets.UTF_8);
			// SoapClient.parseHeader looks for "Content-Length: " (this case) in the first chunk
			// it reads: send the header, Content-Length last, and the content in one write.
			String header = "HTTP/1.1 " + status + "\r\n"
					+ "Content-Type: text/xml; charset=utf-8\r\n"
					+ "Connection: close\r\n"
					+ "Content-Length: " + content.length + "\r\n\r\n";
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			response.write(header.getBytes(StandardCharsets.US_ASCII));
			response.write(content);
			OutputStream out = s.getOutputStream();
			out.write(response.toByteArray());
			out.flush();
			// Let the client read the answer and close first, so no unread bytes reset the line.
			s.shutdownOutput();
			while (in.read() >= 0) {
			}
		}
	}

	private static String bodyMethod(String body)
	{
		int start = body.indexOf("<soap:Body>");
		if (start < 0)
			return "";
		start += "<soap:Body>".length() + 1;
		int end = start;
		while (end < body.length() && " >/".indexOf(body.charAt(end)) < 0)
			end++;
		return body.substring(Math.min(start, end), end);
	}

	private static String element(String source, String tag)
	{
		if (source == null)
			return null;
		String tagStart = "<" + tag + ">";
		int start = source.indexOf(tagStart);
		if (start < 0)
			return null;
		int end = source.indexOf("</" + tag + ">", start);
		if (end < 0)
			return null;
		return source.substring(start + tagStart.length(), end);
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			line.write(c);
		if (c < 0 && line.size() == 0)
			return null;
		String text = line.toString(StandardCharsets.UTF_8);
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}
}
