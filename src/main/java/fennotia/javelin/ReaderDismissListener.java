/*
 * Ends a reader dialog: clears the selection, dismisses the dialog, then unlocks the reader size
 * so it can change again.
 */
package fennotia.javelin;

import android.content.DialogInterface;

class ReaderDismissListener implements android.content.DialogInterface.OnClickListener
{
	final PDFReader reader;
	
	ReaderDismissListener(PDFReader reader)
	{
		this.reader = reader;
	}
	
	public void onClick(DialogInterface dialog, int which)
	{
		reader.clearSelection();
		dialog.dismiss();
		reader.setSizeLocked(false);
	}

}
