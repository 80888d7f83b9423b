/*
 * Settings screen that always uses the single-pane layout. After the activity is created, it
 * inflates R.xml.preferences and gives each top-level preference a shared summary listener, so the
 * summary shows the stored value. Header-based multi-pane mode is never used, because
 * isSimplePreferences always returns true and onBuildHeaders adds no headers. An options-menu
 * entry opens ShowSettingsActivity.
 */
package fennotia.javelin;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

/**
 * Application preferences activity. Displays preferences.xml as a single
 * pane GUI screen.
 */
public class JavelinPreferencesActivity extends PreferenceActivity {
	private static Preference.OnPreferenceChangeListener changeListener = 
			new PreferenceSummaryUpdater();

	/**
	 * Adds the preferences screen when the simplified, single-pane settings
	 * UI is used.
	 */
	private void addPreferences() {
		if (isSimplePreferences(this)) {
			addPreferencesFromResource(R.xml.preferences);
			PreferenceScreen screen = getPreferenceScreen();
			for (int i = 0; i < screen.getPreferenceCount(); i++) {
				bindSummary(screen.getPreference(i));
			}
		}
	}

	/** Hands the summary listener to a value preference and shows its current value. */
	private static void bindSummary(Preference pref) {
		// Two-state preferences store booleans, and getString on a boolean key throws
		// ClassCastException, so they are skipped.
		if (pref instanceof TwoStatePreference) {
			return;
		}
		pref.setOnPreferenceChangeListener(changeListener);
		// Calling the listener directly with the stored value fills in the summary now instead of
		// at the first change. A key with no value passes an empty string.
		changeListener.onPreferenceChange(pref, PreferenceManager
				.getDefaultSharedPreferences(pref.getContext()).getString(pref.getKey(), ""));
	}


	@Override
	public void onBuildHeaders(List<Header> target) {
		isSimplePreferences(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onIsMultiPane() {
		// Always false while isSimplePreferences returns true, even on extra-large screens.
		return isLargeScreen(this) && !isSimplePreferences(this);
	}

	/**
	 * Helper method to determine whether the simplified settings UI should be
	 * shown. Always true.
	 */
	private static boolean isSimplePreferences(Context context) {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, getResources().getString(
				R.string.show_settings));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Id 0 is the single item added in onCreateOptionsMenu. Other ids return false so the
		// framework can handle them.
		case 0:
			Intent settingsIntent = new Intent(this, 
					ShowSettingsActivity.class);
			startActivity(settingsIntent);
			break;
		default:
			result = false;
		}
		return result;
	}

	private static boolean isLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) 
				>= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		addPreferences();
	}

}
