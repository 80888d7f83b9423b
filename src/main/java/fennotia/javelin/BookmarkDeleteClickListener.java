/*
 * Dialog button handler that removes, from the given reader, the bookmark for the page fixed at
 * construction. Which button was pressed is ignored, and the page number is unboxed on every
 * click.
 */
package fennotia.javelin;

import android.content.DialogInterface;

class BookmarkDeleteClickListener implements android.content.DialogInterface.OnClickListener
{
	final PDFReaderAct activity;
	private final PDFReaderAct reader;
	private final Integer pageNumber;

	BookmarkDeleteClickListener(PDFReaderAct act, PDFReaderAct reader, Integer pageIndex)
	{
		activity = act;
		this.reader = reader;
		pageNumber = pageIndex;
	  }

	public void onClick(DialogInterface dialog, int which)
	{
		reader.removeBookmark(pageNumber.intValue());
	}
}
