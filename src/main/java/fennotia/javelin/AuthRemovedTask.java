/*
 * Sends an "AuthRemoved" SOAP request with a document id and a description off the UI thread, then
 * passes the reply string to onResult on the UI thread. sendRequest configures an
 * AuthRemovedRequest from the JavelinGlobal settings, and any exception becomes its message as the
 * result.
 */
package fennotia.javelin;

import android.os.AsyncTask;

public class AuthRemovedTask extends AsyncTask
{
	private String sendRequest(String docId, String desc)
	{
		String result = "";
		AuthRemovedRequest request = new AuthRemovedRequest();
		request.host = JavelinGlobal.getHost();
		request.methodName = "AuthRemoved";
		request.namespace = JavelinGlobal.getServicePath();
		request.path = JavelinGlobal.getWebsiteUrl();
		request.soapAction = JavelinGlobal.getServicePath() + request.methodName;
		request.addParam("nDocID", docId);
		request.addParam("sDesc", desc);
		try
		{
			result = request.sendRequest();
		}
		catch(Exception e)
		{
			result = e.getLocalizedMessage();
		}
		return result;
	}
	
	protected String doRequest(String ...params)
	{
		String result = sendRequest(params[0], params[1]);
		return result;
	}
	
	// called on the UI thread with the request result
	protected void onResult(String result)
	{
		
	}


	@Override
	protected Object doInBackground(Object... params)
	{
		// The params array must really be a String[] holding the document id, then the
		// description.
		return doRequest((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		onResult((String)result);
	}

}
