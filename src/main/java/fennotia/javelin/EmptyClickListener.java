/*
 * Dialog click listener that stores the FileBrowserActivity it is given; its onClick runs no code.
 */
package fennotia.javelin;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {
	final FileBrowserActivity browser;
	
	EmptyClickListener(FileBrowserActivity fba) {
		browser = fba;
	}
	
	public void onClick(DialogInterface dlgInt, int which) {
		
	}

}
