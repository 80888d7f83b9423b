/*
 * Closes a reader dialog: clears the selection, dismisses the dialog, then unlocks the reader
 * size, in that order.
 */
package fennotia.javelin;

import android.content.DialogInterface;

class CloseDialogListener implements android.content.DialogInterface.OnClickListener
{
	final PDFReaderAct activity;

	CloseDialogListener(PDFReaderAct act)
	{
		activity = act;
	  }

	public void onClick(DialogInterface dialog, int which)
	{
		activity.pdfReader.clearSelection();
		dialog.dismiss();
		activity.pdfReader.setSizeLocked(false);
	}
}
