/*
 * Does nothing when a dialog button is clicked, so only the dialog's default handling applies.
 */
package fennotia.javelin;

import android.content.DialogInterface;

class NoOpDialogListener implements android.content.DialogInterface.OnClickListener
{
	final PDFReaderAct activity;

	NoOpDialogListener(PDFReaderAct act)
	{
		activity = act;
	}

	public void onClick(DialogInterface dialog, int which)
	{
	}
}
