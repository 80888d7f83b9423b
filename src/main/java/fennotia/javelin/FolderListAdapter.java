/*
 * Array adapter for the folder picker's list. It uses the standard text rows but lets each row
 * grow, so long folder names wrap instead of being cut off with an ellipsis.
 */
package fennotia.javelin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class FolderListAdapter extends ArrayAdapter {
    final FolderPicker browser;

    FolderListAdapter(FolderPicker folderPicker, Context context, int resource, int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
        this.browser = folderPicker;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Rows that are not TextViews are returned unchanged.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // WRAP_CONTENT height together with no ellipsis lets a long name span several lines of
            // its row.
            textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            textView.setEllipsize(null);
        }
        return view;
    }
}
