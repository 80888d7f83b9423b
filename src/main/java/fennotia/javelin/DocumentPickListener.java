/*
 * Sends the tapped list entry's path back to whoever started MultiDocActivity, as a RESULT_OK
 * Intent extra, then finishes that activity.
 */
package fennotia.javelin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class DocumentPickListener implements AdapterView.OnItemClickListener {
	
	final MultiDocActivity activity;
	
	DocumentPickListener(final MultiDocActivity mda) {
		activity = mda;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
    	String path = (String) adapter.getItemAtPosition(position);
    	// Text after the first "///" is dropped, e.g. "/sdcard/a.pdf///x" becomes "/sdcard/a.pdf".
    	int split = path.indexOf("///");
    	if (split >= 0)
    		path = path.substring(0, split);
    	Intent intent = new Intent();
    	intent.putExtra("document_file_name", path);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
    }

}
