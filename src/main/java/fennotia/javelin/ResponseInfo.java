/*
 * Holds the header and body byte lengths filled in by parseHeader; both start at zero.
 */
package fennotia.javelin;

public class ResponseInfo
{
	final SoapClient owner;
	public int headerLength, contentLength;

	protected ResponseInfo(SoapClient soapClient)
	{
		owner = soapClient;
		headerLength = 0;
		contentLength = 0;
	}
}
