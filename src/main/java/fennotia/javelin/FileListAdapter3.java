package fennotia.javelin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class FileListAdapter3 extends ArrayAdapter {
    final FolderPicker browser;

    FileListAdapter3(FolderPicker folderPicker, Context context, int resource, int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
        this.browser = folderPicker;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.getLayoutParams().height = -2;
            textView.setEllipsize(null);
        }
        return view;
    }
}
