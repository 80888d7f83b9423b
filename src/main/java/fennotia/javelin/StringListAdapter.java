/*
 * Adapts a String array to a list with one view type. Each getView call builds a new TextView with
 * black text on backgroundColor, and every item id is 0 and not stable.
 */
package fennotia.javelin;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

public class StringListAdapter implements ListAdapter {
	private DataSetObserver observer = null;
	/**
	 * While this is null, getCount returns 0 and isEmpty returns true.
	 */
	private String[] items = null;
	/**
	 * Static, so a change applies to rows built afterwards by every instance.
	 */
	static protected int backgroundColor = 0xFFFFFFC0;

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.length;
	}

	@Override
	public Object getItem(int index) {
		// Throws when items is null or the index is out of range, so callers must stay below
		// getCount.
		return items[index];
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused; each call creates a new view.
		TextView tv = new TextView(parent.getContext());
		tv.setText(items[position]);
		tv.setTextColor(Color.BLACK);
		tv.setBackgroundColor(backgroundColor);
		return tv;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return items == null || items.length == 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Only one observer is kept: registering another replaces it, and unregistering clears it
		// whichever observer is passed.
		this.observer = observer;

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		this.observer = null;
	}

}
