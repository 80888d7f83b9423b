/*
 * Dialog button handler that cancels the dialog whose button was pressed, whatever button id
 * arrives.
 */
package fennotia.javelin;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener
{
	final FileBrowserActivity activity;
	
	CancelClickListener(FileBrowserActivity activity)
	{
		this.activity = activity;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int id)
    {
    	dialog.cancel();
    }
}
