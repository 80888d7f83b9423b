/*
 * Runs an "Auth_O" SOAP call off the UI thread. doInBackground hands its five strings to
 * sendRequest, which builds an ActivationClient from the JavelinGlobal endpoint settings, adds the
 * parameters and returns the server's reply or the exception's message.
 */
package fennotia.javelin;

import android.os.AsyncTask;

public class AuthOTask extends AsyncTask
{
	ProgressListener listener = null;
	private ActivationClient request = null;
	/**
	 * Arguments arrive as dw2, s1, dw1, code, sVersion, with dw2 first, so callers must pass them
	 * in that order.
	 */
	private String sendRequest(String dw2, String s1, String dw1, String code, String sVersion)
	{
		String result = "";
		request = new ActivationClient();
		request.host = JavelinGlobal.getHost();
		request.methodName = "Auth_O";
		request.namespace = JavelinGlobal.getServicePath();
		request.path = JavelinGlobal.getWebsiteUrl();
		request.soapAction = JavelinGlobal.getServicePath() + request.methodName;
		request.setListener(listener);
		request.addParam("s1", s1);
		request.addParam("dw1", dw1);
		request.addParam("dw2", dw2);
		request.addParam("sCode", code);
		request.addParam("sVersion", sVersion);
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
		String result = sendRequest(params[0], params[1], params[2], params[3], params[4]);
		return result;
	}
	
	public void setListener(ProgressListener listener)
	{
		this.listener = listener;
		// The client exists only once sendRequest has started; a listener set before that is
		// applied when the client is built.
		if (request != null)
			request.setListener(listener);
	}
	
	@Override
	protected Object doInBackground(Object... params)
	{
		// The params array must really be a String[] with at least five entries, or the cast or
		// indexing throws.
		return doRequest((String[])params);
	}
	
}
