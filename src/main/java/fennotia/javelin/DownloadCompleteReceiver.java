/*
 * Broadcast receiver that queries DownloadManager for pending, successful and failed downloads and
 * acts only on ids JavelinGlobal tracks. A successful one closes the wait dialog, resets global
 * state, stops being tracked and is handed to the activity by local path. Other statuses toast
 * describeDownloadStatus.
 */
package fennotia.javelin;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

class DownloadCompleteReceiver extends BroadcastReceiver 
{
    final FileBrowserActivity activity;
    
    DownloadCompleteReceiver(FileBrowserActivity activity)
    {
    	super();
    	this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// get the refid from the download manager
	    Cursor c = ((DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED));
	    if(c != null)
	    {
	    	// loop through the list of matching downloads
	    	while(c.moveToNext())
	    	{
	    		// get the reference id
	    		long refId = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
	    		if(JavelinGlobal.containsDownloadId(refId))
	    		{
					String filePath = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
		    		int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		    		// Pending tracked downloads land in the else branch too, so they get a toast
		    		// on each broadcast and stay tracked until they succeed.
		    		if(status == DownloadManager.STATUS_SUCCESSFUL)
		    		{
						JavelinGlobal.dismissWaitDialog();
						JavelinGlobal.reset();
		    			JavelinGlobal.removeDownloadId(refId);
		    			activity.onDownloadComplete(filePath);
		    		}
		    		else
		    		{
		    			String message = activity.describeDownloadStatus(c);
		    			Toast.makeText(context, message, Toast.LENGTH_LONG).show();    			
		    		}
	    		}
	    	}
	    	// The reload runs after every scan that returned a cursor, even when no tracked
	    	// download matched.
	    	activity.reload();
	    	c.close();
	    }
	    else
	    {
			// With no cursor nothing can be matched, so the wait dialog is closed and a generic
			// error is shown.
			JavelinGlobal.dismissWaitDialog();
			JavelinGlobal.reset();
	    	Toast.makeText(context, activity.getResources().getString(R.string.dwnl_err), Toast.LENGTH_LONG).show();
	    }
	}
}
