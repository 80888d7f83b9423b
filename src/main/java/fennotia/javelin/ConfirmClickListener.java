/*
 * Handles the folder picker's OK button: it passes the picker's currentPath to its FolderListener
 * and does nothing when no listener is set.
 */
package fennotia.javelin;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	final FolderPicker picker;
	
	ConfirmClickListener(FolderPicker picker) {
		this.picker = picker;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    if (picker.listener != null) {
	        picker.listener.onFolderSelected(picker.currentPath);
	    }
	}
}
