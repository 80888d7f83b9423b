/*
 * Renders a fixed Note array as list rows showing a page number plus a label. The text and the
 * button of each row share one click listener, and both are tagged with their Note.
 */
package fennotia.javelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class NoteListAdapter extends ArrayAdapter {
	
	private final Context context;
    private final Note[] notes;

	private boolean pending = false;
	private View.OnClickListener clickListener = null;

	public NoteListAdapter(Context cx, int tvResourceId, Note[] list) {
		super(cx, tvResourceId, list);
		context = cx;
		notes = list;
	}
	
	public void setClickListener(View.OnClickListener lis) {
		clickListener = lis;
	}
	
	public View getView(int pos, View v, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call; the recycled view v is never reused.
		View rowView = li.inflate(R.layout.note_item, parent, false);
		NoteTextView textView = (NoteTextView) rowView.findViewById(R.id.textView_note);
		NoteImageButton imageButton = (NoteImageButton) rowView.findViewById(R.id.imageButton_note);
		if (notes != null && pos < notes.length) {
			String noteTitle = notes[pos].getTitle();
			String noteContent = notes[pos].getContent();
			String pageDisplay = context.getResources().getString(R.string.page);
			// Pages display one-based: a getPage() of 0 shows as 1 after the R.string.page label.
			pageDisplay = " [" + pageDisplay + ": " + (notes[pos].getPage()+1) + "]";
			// The label is title " / " content when both exist, otherwise whichever one is
			// non-empty; a result of three characters or fewer, e.g. title "Ch" with empty
			// content, becomes the R.string.note text.
			if (noteTitle.length() > 0) {
				if (noteContent.length() > 0) {
					noteTitle += " / ";
					noteTitle += noteContent;
				}
			} else {
				if (noteContent.length() > 0) {
					noteTitle = noteContent;
				}
			}
			if (noteTitle.length() <= 3)
				noteTitle = context.getResources().getString(R.string.note);
			textView.setText(pageDisplay + " " + noteTitle);
		}
		pending = false;
		// The listener held when the row is built is the one it keeps; a later setClickListener
		// reaches only rows built after that call.
		imageButton.setOnClickListener(clickListener);
		if (notes != null && pos < notes.length)
			imageButton.setAnnotation(notes[pos]);
		textView.setOnClickListener(clickListener);
		if (notes != null && pos < notes.length)
			textView.setAnnotation(notes[pos]);
		return rowView;
	}
}
