package fennotia.javelin;

import java.io.InputStream;

/** Server response parser.
 */
public class ActivationClient extends SoapClient {
	/** Local response. */
	private String authResult = "";
	/**
	 * Set by parseResponse and passed to the listener together with authResult. Empty until a
	 * response has been parsed.
	 */
	private String hash = "";
	private String response = "";
	
	/** Extracts relevant data from the response from the server.
	 * @param content Response from server.
	 * @param responseInfo Response information.
	 * @return Parsed response.
	 */
	private String parseResponse(String content, ResponseInfo responseInfo) {
		String result = "";
			
		try {
			authResult = extractTag(content, "Auth_OResult");
			hash = extractTag(content, "nHash");
			// Stays empty when the response carries no sError tag, so an empty result means no
			// error text was sent.
			result = extractTag(content, "sError");
		}
		catch(Exception ex) {
			result= "ERROR white getting response: " + ex.getLocalizedMessage(); 
		}
		
		return result;
	}
	/** Extracts value between XML tags.
	 * @param source String to search.
	 * @param tag Tag to search for (excluding '<' and '>').
	 * @return Value between tags.
	 */
	private String extractTag(String source, String tag) {
		String result = "";
		String tagStart = "<" + tag + ">";
		// Only the first start tag counts, and the end tag is searched from that point on. A
		// missing start or end tag gives an empty string. Example: source "<a>x</a>" with tag "a"
		// gives start 0 and substring(3, 4), which is "x".
		String tagEnd = "</" + tag + ">";
		int start = source.indexOf(tagStart);
		
		if (start >= 0) {
			int end = source.indexOf(tagEnd, start);
			if (end >= 0)
				result = source.substring(start + tagStart.length(), end);
		}
		return result;
	}
	@Override
	/** (non-Javadoc)
	 * @see fennotia.javelin.SoapClient#readResponse(int)
	 */
	protected String readResponse(int timeout) {
		boolean timedOut = false;
		
	    long waitTimeStart = System.currentTimeMillis();
		
		long received = 0;
		
	    byte[] receiveBuffer = new byte[10240];
	    int nRead;

		boolean error = false;
		boolean cancel = false;
		boolean headerParsed = false;
		ResponseInfo responseInfo = new ResponseInfo(this);
		
		StringBuilder responseBuilder = new StringBuilder();
		
		try {
			InputStream inputStream = socket.getInputStream();
	      
		    // Read until the whole response has arrived, the stream ends or the timeout elapses.
			while (!timedOut) {
				nRead = inputStream.read(receiveBuffer, 0, 10240);
				
				if (nRead == -1) {
					error = true;
					break;
				}

				if (!headerParsed) {
					// The header is parsed from the first chunk read only. If parsing fails, the
					// loop ends.
					headerParsed = parseHeader(receiveBuffer, responseInfo);
					if (!headerParsed) // Error, turn back
						break;
					if (listener != null)
						listener.reportBytes(responseInfo.headerLength, responseInfo.contentLength);
				}

				// Append to StringBuilder.
				responseBuilder.append(new String(receiveBuffer, 0, nRead, "UTF8"));
				
				// Increase byte count.
				received += nRead;
				
				// Update ProgressBar.
				if (listener != null)
					cancel = listener.reportRatio((float)received / (responseInfo.headerLength + responseInfo.contentLength));
				if (cancel)
					break;

				// Stop once the entire page has been received.
				if (received >= responseInfo.headerLength + responseInfo.contentLength)
					break;
				
				// timeout is in seconds, so 30 allows 30000 ms. It is checked only after a read
				// returns.
				if (System.currentTimeMillis() - waitTimeStart > timeout * 1000)
					timedOut = true;
			}
			
			socket.close();
		}
		catch(Exception ex) {
			if (listener != null) {
				listener.reportMessage("", "", "Error: " + ex.getLocalizedMessage());
			}
			return ex.getLocalizedMessage();
		}
		
		// The order of these checks decides which message wins. A timed-out or cancelled read may
		// already have a parsed header.
		if (timedOut)
			response = "\nError: response timed out.";
		else if (error)
			response = "\nError: Socket reading error.";
		else if (!headerParsed)
			response = "\nError: Unable to decrypt song";
		else if (cancel)
			response = "\nError: Interrupted by user.";
		else
			response = parseResponse(responseBuilder.toString(), responseInfo);

		if (listener != null) {
			listener.reportMessage(authResult, hash, response);
		}
		return response;
	}	
}
