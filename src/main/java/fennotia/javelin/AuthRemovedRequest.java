/*
 * Reads a SOAP reply from the socket opened by SoapClient and pulls out its error text.
 * readResponse reads chunks into a 10 KB buffer and parses the header from the first chunk to
 * learn the expected total size. It then gathers text and reports progress until the whole reply
 * has arrived, the socket ends, the user cancels or the timeout passes. Only a complete reply goes
 * to parseResponse; every other outcome becomes an error message.
 */
package fennotia.javelin;

import java.io.InputStream;

public class AuthRemovedRequest extends SoapClient
{
	private String lastResult = "";
	private String authResponse = "";
	
	/**
	 * Returns the sError text, or an empty string if that tag is absent; the AuthRemovedResponse
	 * body is kept in authResponse.
	 */
	private String parseResponse(String response, ResponseInfo info)
	{
		String result = "";
		try
		{
			authResponse = extractTag(response, "AuthRemovedResponse");
			result = extractTag(response, "sError");
		}
		catch(Exception e)
		{
			result = "ERROR white getting response: " + e.getLocalizedMessage();
		}
		return result;
	}
	
	/**
	 * Takes the first start tag and the first end tag after it, e.g. "<a>x</a>" with tag "a" gives
	 * "x"; tags carrying attributes are not matched and give an empty string.
	 */
	private String extractTag(String content, String tag)
	{//return content between tags
		String startTag = "<" + tag + ">";
		String endTag = "</" + tag + ">";
		String result = "";
		int start = content.indexOf(startTag);
		if(start >= 0)
		{
			int end = content.indexOf(endTag, start);
			if(end >= 0)
				result = content.substring(start + startTag.length(), end);
		}
		return result;
	}
	
	@Override
	protected String readResponse(int timeout)
	{
		boolean timedOut = false, readError = false, cancelled = false;
		long startTime = System.currentTimeMillis();
		long currentTime = 0;
		long totalRead = 0;
		int maxSize = 10 * 1024, read;
		byte[] response = new byte[maxSize];
		boolean headerParsed = false;
		String result = null;
		ResponseInfo info = new ResponseInfo(this);
		StringBuilder buffer = new StringBuilder();
		try 
		{
			InputStream is = socket.getInputStream();
			while(!timedOut)
			{
				read = is.read(response, 0, maxSize);
				
				if(read == -1) // socket reading error
				{
					readError = true;
					break;
				}
				
				if(!headerParsed)
				{
					// The header must be complete in the first chunk; if its blank line or
					// Content-Length is missing there, reading stops and an error string is
					// returned.
					headerParsed = parseHeader(response, info);
					if(!headerParsed)
						break;
					else if(listener != null)
						listener.reportBytes(info.headerLength, info.contentLength);
				}
					
				String content = new String(response, 0, read, "UTF8");
				buffer.append(content);
				totalRead += read;
				if(listener != null)
					cancelled = listener.reportRatio((float)totalRead / (info.headerLength + info.contentLength));
				if(cancelled)
					break;
				if(totalRead >= (info.headerLength + info.contentLength))
					break;
				currentTime = System.currentTimeMillis();
				// timeout is in seconds and is checked only after a read returns, so a blocked
				// read can outlast it.
				if((currentTime - startTime) > timeout * 1000)
					timedOut = true;
			}
			socket.close();
		}
		catch(Exception e)
		{
			String msg = "Error: " + e.getLocalizedMessage();
			if(listener != null)
				listener.reportMessage("", "", msg);
			return e.getLocalizedMessage();
		}
		// Checks run in this order, so a timeout is reported ahead of any other flag, and parsing
		// happens only when none is set.
		if(timedOut)
			result = "\nError: response timed out.";
		else if(readError)
			result = "\nError: Socket reading error.";
		else if(!headerParsed)
			result = "\nError: Unable to decrypt song";
		else if(cancelled)
				result = "\nError: Interrupted by user.";
		else // everything looks OK
			result = parseResponse(buffer.toString(), info);
		lastResult = result;
		return lastResult;
	}

}
