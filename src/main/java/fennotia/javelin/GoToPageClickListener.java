/*
 * Reads a one-based page number from the dialog field and moves the renderer to it. Out-of-range
 * or unparseable input shows an error alert instead.
 */
package fennotia.javelin;

import android.content.DialogInterface;
import android.widget.EditText;

class GoToPageClickListener implements
		android.content.DialogInterface.OnClickListener
{

	final PDFReaderAct activity;
	private final EditText pageField;
	private final PDFReaderAct reader;

	GoToPageClickListener(PDFReaderAct act, EditText field, PDFReaderAct reader)
	{
		activity = act;
		pageField = field;
		this.reader = reader;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		String page = pageField.getText().toString();
		int pageNo;
		try
		{
			pageNo = Integer.parseInt(page);

			// The valid range is 1 to reader.pageCount; with 10 pages, entering 10 goes to index
			// 9, while 0 or 11 shows the alert.
			if (pageNo > 0 && pageNo <= reader.pageCount)
			{
				// the renderer takes a zero-based page index
				reader.pdfReader.getRenderer().gotoPage(pageNo - 1);
			}
			else
			{
				JavelinGlobal.showResourceAlert(reader, R.string.error,
						R.string.page_err);
			}
		}
		catch (Exception e)
		{
			JavelinGlobal.showResourceAlert(reader, R.string.error, R.string.page_err);
		}
	}
}
