/*
 * Item-click handler for the outline list that reads the tapped item and returns in every case, so
 * a row tap triggers no action here.
 */
package fennotia.javelin;

import android.view.View;
import android.widget.AdapterView;

class OutlineItemClickListener implements AdapterView.OnItemClickListener {
	final OutlinesActivity activity;
	
	OutlineItemClickListener(final OutlinesActivity oa) {
		activity = oa;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object o = parent.getAdapter().getItem(position);
		String keyword = o.toString();
        
		// The list's adapter must be an OutlineAdapter, or this cast throws ClassCastException.
		if (((OutlineAdapter) parent.getAdapter()).isPending())
			return;
		
		return;
	}
}
