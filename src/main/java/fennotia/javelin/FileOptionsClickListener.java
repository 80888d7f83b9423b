/*
 * Maps the index chosen in a file options list to a FileBrowserActivity action, then dismisses the
 * dialog. The same index means different actions depending on whether a catalogue item is
 * attached, and for the last entries on isDrm.
 */
package fennotia.javelin;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

class FileOptionsClickListener implements DialogInterface.OnClickListener
{
	private final boolean isDrm;
    private final File destFile;
    private final CatalogItem item;
    private final File file;
    final FileBrowserActivity activity;
    
	FileOptionsClickListener(FileBrowserActivity activity, CatalogItem item, File file, File destFile, boolean isDrm)
	{
		this.activity = activity;
		this.item = item;
        this.file = file;
        this.destFile = destFile;
        this.isDrm = isDrm;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int optionIndex)
	{
		switch(optionIndex)
		{
			// With an item, index 0 shows item info when there is no local file and otherwise asks
			// to delete it. Without an item it renames.
			case 0:
				if(item != null)
                {
                    if(file == null) activity.showFileInfo(null, item);
                    else activity.confirmDelete(file);
                }
                else activity.showRenameDialog(file, destFile);
				break;
				
			case 1:
				if(item != null) activity.showFileInfo(file, item);
				else activity.confirmDelete(file);
				break;
				
			case 2:
				if(item != null) activity.openItem(item);
				else
				{
					// The file is shared through a chooser, typed by contentTypeOf and passed as a
					// file: URI.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setType(activity.contentTypeOf(file));
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					activity.startActivity(Intent.createChooser(intent, null));
				}
				break;
				
			case 3:
				if(item != null) activity.downloadThumbnail(item);
				else activity.showFileInfo(file, item);
				break;
				
			case 4:
				// With an item but isDrm false, index 4 does nothing. Indexes outside 0 to 5 skip
				// every case and only dismiss.
				if(item == null) activity.confirmRemoveAuth(file);
				else if(isDrm) activity.removeAuthorisation(file);
				break;
				
			case 5:
				if(isDrm) activity.removeAuthorisation(file);
				else activity.downloadThumbnail(item);
				break;
		}
		dialog.dismiss();
	}
}
