/*
 * Saves the name and text typed into a note dialog as the renderer's annotation text. It then
 * clears the selection, dismisses the dialog and unlocks the reader size.
 */
package fennotia.javelin;

import android.content.DialogInterface;
import android.widget.EditText;

class SaveNoteClickListener implements android.content.DialogInterface.OnClickListener
{
	final PDFReaderAct activity;
	private final EditText nameField, valueField;

	SaveNoteClickListener(PDFReaderAct act, EditText name, EditText val)
	{
		activity = act;
		nameField = name;
		valueField = val;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		String name = nameField.getText().toString();
		String value = valueField.getText().toString();
		activity.pdfReader.getRenderer().setAnnotText(name, value);

		activity.pdfReader.clearSelection();
		dialog.dismiss();
		activity.pdfReader.setSizeLocked(false);
	}

}
