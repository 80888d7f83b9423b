/*
 * When a URL in the DownloadFileActivity list is tapped, copies that adapter item into the txUrl
 * field. Items must be Strings, or the cast throws.
 */
package fennotia.javelin;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

class UrlItemClickListener implements AdapterView.OnItemClickListener {
    final DownloadFileActivity activity;

    UrlItemClickListener(DownloadFileActivity downloadFileActivity) {
        this.activity = downloadFileActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String url = (String) adapterView.getAdapter().getItem(position);
        ((EditText) this.activity.findViewById(R.id.txUrl)).setText(url);
    }
}
