/*
 * An ImageButton that holds one Bookmark reference, which is null until setBookmark is called. The
 * three constructors only pass their arguments on to ImageButton.
 */
package fennotia.javelin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class BookmarkImageButton extends ImageButton {
	
	private Bookmark bookmark = null;
	
	public BookmarkImageButton(Context context) {
		super(context);
	}
	
	public BookmarkImageButton(Context context, AttributeSet set) {
	  super(context, set);
	}

	public BookmarkImageButton(Context context, AttributeSet set, int defaultStyle) {
	  super(context, set, defaultStyle);
	}

	public Bookmark getBookmark() {
		return bookmark;
	}

	public void setBookmark(Bookmark bookmark) {
		this.bookmark = bookmark;
	}
	
}
