/*
 * Dialog handler that starts the item's download through the activity, then its thumbnail, and
 * calls showActiveDownloads.
 */
package fennotia.javelin;

import android.app.Activity;
import android.content.DialogInterface;

class DownloadClickListener implements DialogInterface.OnClickListener
{
    private final CatalogItem item;
    private final Activity hostActivity;
    final FileBrowserActivity activity;
    
	DownloadClickListener(FileBrowserActivity activity, CatalogItem item, Activity hostActivity)
	{
		this.activity = activity;
        this.item = item;
		this.hostActivity = hostActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		// Only URLs starting with "http", which includes https, are handled. The thumbnail is
		// requested only after the main download is accepted, and its own result is ignored.
		if(item.getUrl().startsWith("http"))
		{
			if(!activity.downloadUrl(item.getUrl()))
			{
				JavelinGlobal.showResourceAlert(hostActivity, R.string.error, R.string.dwnl1_err);
			}
			else
			{
				if(item.getThumbUrl().startsWith("http")) activity.downloadUrl(item.getThumbUrl());
				JavelinGlobal.showActiveDownloads(hostActivity);
			}
		}
	}
}
