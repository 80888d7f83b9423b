/*
 * Lists recently opened documents from JavelinGlobal.getRecentList in a ListView.
 * RecentFileAdapter renders each row into R.id.textView_large, and DocumentPickListener handles
 * taps on rows. The options menu is inflated from R.menu.multi_doc.
 */
package fennotia.javelin;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

public class MultiDocActivity extends Activity implements View.OnClickListener {
	private RecentFileAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_doc);
		ListView listDocs = (ListView) findViewById(R.id.listView_docs);
		adapter = new RecentFileAdapter(this,
						R.id.textView_large, JavelinGlobal.getRecentList());
		listDocs.setAdapter(adapter);
		listDocs.setOnItemClickListener(new DocumentPickListener(this));
	}

	/** {@inheritDoc}. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.multi_doc, menu);
		return true;
	}

	@Override
	public void onClick(View view) {
		
	}

}
