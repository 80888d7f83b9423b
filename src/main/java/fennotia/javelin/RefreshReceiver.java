/*
 * Broadcast receiver that calls the activity's openDownloadManager for any intent it receives,
 * ignoring the intent and context.
 */
package fennotia.javelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RefreshReceiver extends BroadcastReceiver 
{
    final FileBrowserActivity activity;
    
    RefreshReceiver(FileBrowserActivity activity)
    {
    	super();
    	this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent)
	{	
		activity.openDownloadManager();
	}
}
