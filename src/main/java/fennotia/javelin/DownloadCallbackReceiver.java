/*
 * Broadcast receiver for finished downloads. On a completion broadcast it queries DownloadManager
 * for that download's row, and only when the status is successful and a callback is set does it
 * pass on the local file URI. Failed downloads, unknown ids and other actions report nothing.
 */
package fennotia.javelin;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class DownloadCallbackReceiver extends BroadcastReceiver {
	
	private long downloadId;
	private DownloadManager downloadManager;
	private DownloadCallback callback;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		 String action = intent.getAction();
	     if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){
	            // If the extra is missing, the id defaults to 0.
	            downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
	            downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                // moveToFirst is false when no row has this id, and then nothing is reported.
                if(c.moveToFirst()){
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if(DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)){
                        // COLUMN_LOCAL_URI holds a URI string, such as a file: URI, not a bare
                        // path.
                        String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (callback != null)
                        	callback.onDownloadComplete(filePath);
                    }
                }
                c.close();
	     }
	}
}
