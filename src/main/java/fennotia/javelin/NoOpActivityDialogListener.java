/*
 * Handles a dialog button click with no action; the dialog's own behaviour decides what happens
 * next.
 */
package fennotia.javelin;

import android.content.DialogInterface;

class NoOpActivityDialogListener implements android.content.DialogInterface.OnClickListener
{
	final PDFReaderAct activity;

	NoOpActivityDialogListener(PDFReaderAct act)
	{
		activity = act;
	  }

	public void onClick(DialogInterface dialog, int which)
	{
	}
}
