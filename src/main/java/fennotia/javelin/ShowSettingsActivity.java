/*
 * Lists three stored preference values, each on its own line, in one text view for display. Each
 * read supplies a default when the key is unset.
 */
package fennotia.javelin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

public class ShowSettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_settings);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// With nothing saved, the text shows false, -1 and NULL in that order. Each value is
		// preceded by a newline.
		String updates = "\n" + prefs.getBoolean("perform_updates", false);
		String interval = "\n" + prefs.getString("updates_interval", "-1");
		String welcome = "\n" + prefs.getString("welcome_message",  "NULL");

		TextView tv = (TextView) findViewById(R.id.settings_text_view);
		tv.setText(updates + interval + welcome);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_show_settings, menu);
		return true;
	}

}
