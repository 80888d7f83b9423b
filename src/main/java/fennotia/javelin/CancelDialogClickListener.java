/*
 * Click handler for a dialog button: whichever button id is passed, it simply cancels the dialog
 * that raised the click.
 */
package fennotia.javelin;

import android.content.DialogInterface;

class CancelDialogClickListener implements DialogInterface.OnClickListener
{
	final FileBrowserActivity activity;
	
    CancelDialogClickListener(FileBrowserActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int id)
    {
    	dialog.cancel();
    }
}
