/*
 * Copies a preference's new value into its summary text and always accepts the change by returning
 * true; newValue must not be null.
 */
package fennotia.javelin;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.text.TextUtils;

class PreferenceSummaryUpdater implements Preference.OnPreferenceChangeListener {

	public boolean onPreferenceChange(Preference pref, Object newValue) {
		String stringValue = newValue.toString();
		if (pref instanceof ListPreference) {
			ListPreference listPreference = (ListPreference)pref;
			int index = listPreference.findIndexOfValue(stringValue);
			// Shows the entry label at the value's index, or clears the summary when the value is
			// not among the entries.
			pref.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
		} else if (pref instanceof RingtonePreference) {
			// An empty ringtone value leaves the summary as it was; a URI that resolves to no
			// ringtone clears it.
			if (!TextUtils.isEmpty(stringValue)) {
				Ringtone ringtone = RingtoneManager.getRingtone(pref.getContext(), Uri.parse(stringValue));
				if (ringtone == null)
					pref.setSummary(null);
				else
					pref.setSummary(ringtone.getTitle(pref.getContext()));
			}
		} else {
			pref.setSummary(stringValue);
		}
		return true;
	}
}
