/*
 * Handles a tap on an entry in the folder picker's list: it changes the picker's currentPath
 * according to the tapped label and then lists the new folder.
 */
package fennotia.javelin;

import android.app.AlertDialog;
import android.content.DialogInterface;

class FolderItemClickListener implements DialogInterface.OnClickListener {
	final FolderPicker picker;
	
	FolderItemClickListener(FolderPicker picker) {
		this.picker = picker;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The label is the adapter item's toString at the tapped index, which is the text the list
		// row shows.
		String s = ((AlertDialog) dialog).getListView().getAdapter().getItem(which).toString();
		// An entry wrapped in double underscores means the documents directory. Any other entry is
		// appended to currentPath as a subfolder.
		if (s.startsWith("__") && s.endsWith("__"))
			picker.currentPath = JavelinFiles.findDocumentsDir(false).getAbsolutePath();
		else
			picker.currentPath = picker.currentPath + "/" + s;
		// Runs after both branches, so the new currentPath is listed at once.
		picker.refresh();
	}
}
