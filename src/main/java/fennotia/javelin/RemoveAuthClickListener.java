/*
 * Dialog button handler that asks the file browser to remove the authorisation for the file fixed
 * at construction. Which button was pressed is ignored.
 */
package fennotia.javelin;

import android.content.DialogInterface;

import java.io.File;

class RemoveAuthClickListener implements DialogInterface.OnClickListener
{
    private final File file;
    final FileBrowserActivity activity;
    
	RemoveAuthClickListener(FileBrowserActivity activity, File file)
	{
		this.activity = activity;
        this.file = file;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id)
    {
		activity.removeAuthorisation(file);
    }
}
