/*
 * Cancels the owning dialog on any button press; the button id passed to onClick plays no part.
 */
package fennotia.javelin;

import android.content.DialogInterface;

class CancelOnClickListener implements DialogInterface.OnClickListener
{
	final FileBrowserActivity activity;
	
	CancelOnClickListener(FileBrowserActivity activity)
	{
		this.activity = activity;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int id)
    {
		dialog.cancel();
    }
}
