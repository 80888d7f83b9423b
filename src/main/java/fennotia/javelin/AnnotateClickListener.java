/*
 * Applies a text markup annotation to the current selection when a dialog button is pressed. The
 * checked radio button picks highlight, underline or strikeout, passed to the renderer's markup as
 * 0, 1 or 2. Whatever the outcome, it then clears the selection, dismisses the dialog and unlocks
 * the reader size.
 */
package fennotia.javelin;

import android.content.DialogInterface;
import android.widget.RadioGroup;
import android.widget.Toast;

class AnnotateClickListener implements android.content.DialogInterface.OnClickListener 
{
	final PDFReader reader;
	private final RadioGroup group;

	AnnotateClickListener(PDFReader reader, RadioGroup group)
	{
		this.reader = reader;
		this.group = group;
	  }

	public void onClick(DialogInterface dialog, int which)
	{
		boolean result = false;
		// Markup is tried only when d() on the document returns true; otherwise the not-writable
		// message is shown.
		if(reader.renderer.getDocument().d())
		{
			if(group.getCheckedRadioButtonId() == R.id.rad_highlight)
			{
				result = reader.renderer.markup(0);
			}
			else
			if(group.getCheckedRadioButtonId() == R.id.rad_underline)
			{
				result = reader.renderer.markup(1);
			}
			else
			if(group.getCheckedRadioButtonId() == R.id.rad_strikeout)
			{
				result = reader.renderer.markup(2);
			}
			// If no radio button is checked, result stays false, so the failure message appears as
			// well.
			if(!result)
			{
				Toast.makeText(reader.getContext(), "add annotation failed!", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(reader.getContext(), "can't write or encrypted!", Toast.LENGTH_SHORT).show();
		}
		reader.clearSelection();
		dialog.dismiss();
		reader.setSizeLocked(false);
	}
}
