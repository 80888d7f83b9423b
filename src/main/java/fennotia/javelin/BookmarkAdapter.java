/*
 * Builds one list row per bookmark. Each call inflates a fresh row layout and shows the bookmark's
 * title. It attaches the shared click listener, and the bookmark itself, to both the text view and
 * the image button, so one handler can tell from the clicked view which bookmark was picked.
 */
package fennotia.javelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class BookmarkAdapter extends ArrayAdapter {
	   private final Context context;
	   private final Bookmark[] bookmarks;
	   private boolean busy = false;
	   private View.OnClickListener clickListener = null;
	   
	   public BookmarkAdapter(Context context, int textViewResourceId, Bookmark[] objects) {
		   super(context, textViewResourceId, objects);
	      this.context = context;
	      this.bookmarks = objects;
	   }

	   public void setClickListener(View.OnClickListener clickListener) {
		   this.clickListener = clickListener;
	   }
	   
	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {
	      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      // convertView is ignored, so every call inflates a new row instead of reusing a recycled
	      // one.
	      View rowView = inflater.inflate(R.layout.bookmark_item, parent, false);
	      BookmarkTextView textView = (BookmarkTextView) rowView.findViewById(R.id.textView_bookmark);
	      BookmarkImageButton imageButton = (BookmarkImageButton) rowView.findViewById(R.id.imageButton_next);
	      
	      // A null array or a position past its end leaves the row without a title or a bookmark,
	      // but the listener is still attached below.
	      if (bookmarks != null && position < bookmarks.length)
	    	  textView.setText(bookmarks[position].getTitle());

	      busy = false;
	      
	      // The same listener object goes on both views; it is null until setClickListener is
	      // called, and a new listener reaches only rows built after that call.
	      imageButton.setOnClickListener(clickListener);
	      if (bookmarks != null && position < bookmarks.length)
	    	  imageButton.setBookmark(bookmarks[position]);
	      
	      textView.setOnClickListener(clickListener);
	      if (bookmarks != null && position < bookmarks.length)
	    	  textView.setBookmark(bookmarks[position]);
	      
	      return rowView;
	   }
  }
