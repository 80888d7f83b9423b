/*
 * Accepts a dialog button click and does nothing, leaving any dismissal to the dialog itself.
 */
package fennotia.javelin;

import android.content.DialogInterface;

class NoOpActivityClickListener implements android.content.DialogInterface.OnClickListener
{
	final PDFReaderAct activity;

	NoOpActivityClickListener(PDFReaderAct act)
	{
		activity = act;
	  }

	public void onClick(DialogInterface dialog, int which)
	{
	}
}
