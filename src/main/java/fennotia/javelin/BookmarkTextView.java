/*
 * A TextView that carries one Bookmark reference, which stays null until setBookmark is called.
 * The constructors only forward their arguments to TextView.
 */
package fennotia.javelin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BookmarkTextView extends TextView {
	
	private Bookmark bookmark = null;
	
	public BookmarkTextView(Context context) {
		super(context);
	}
	
	public BookmarkTextView(Context context, AttributeSet set) {
	  super(context, set);
	}

	public BookmarkTextView(Context context, AttributeSet set, int defaultStyle) {
	  super(context, set, defaultStyle);
	}

	public Bookmark getBookmark() {
		return bookmark;
	}

	public void setBookmark(Bookmark bookmark) {
		this.bookmark = bookmark;
	}
	
}
