/*
 * Stores the bookmark name typed into a dialog under this page number in the shared
 * PDFReaderAct.bookmarks, then shows the on image on the toolbar's bookmark button.
 */
package fennotia.javelin;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageButton;

class BookmarkNameClickListener implements
		android.content.DialogInterface.OnClickListener
{
	final PDFReaderAct activity;
	private final EditText nameField;
	private final Integer pageNumber;
	private final PDFReaderAct reader;

	BookmarkNameClickListener(PDFReaderAct act, EditText name,
			Integer pageIndex, PDFReaderAct reader)
	{
		activity = act;
		nameField = name;
		pageNumber = pageIndex;
		this.reader = reader;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		String name = nameField.getText().toString();
		// The text is stored as typed, even when empty; nothing here checks it.
		PDFReaderAct.bookmarks.put(pageNumber, name);

		// The button is looked up through the toolbar layout of reader, not of activity; the
		// constructor sets both.
		ImageButton button = (ImageButton) reader.findViewById(R.id.toolbar_layout)
				.findViewById(R.id.btnBookmark);
		button.setImageDrawable(reader.getResources().getDrawable(
				R.drawable.bm_on));
		button.invalidate();
	}
}
