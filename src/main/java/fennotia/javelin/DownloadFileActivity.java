package fennotia.javelin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Asks for a URL, returns it as the data of an ACTION_PICK intent, and remembers each new address
 * in the default shared preferences.
 */
public class DownloadFileActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {

	private final String prefKey = "address_list_javelin";
	private Set addresses = null; 
	
	private Set loadAddresses() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		Set d = new HashSet();
		// Copy, since the set returned by the preferences must not be modified
		Set s = new HashSet(p.getStringSet(prefKey, d));
		return s;
	}
	
	private void saveAddresses(Set addressSet) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = p.edit();
	    editor.putStringSet(prefKey, addressSet);

	    // commit() writes synchronously, so the list is stored before finish().
	    editor.commit();
	}
	
	private boolean addAddress(String addr) {
		boolean changed = false;
		if (addresses.contains(addr) == false) {
			addresses.add(addr);
			changed = true;
		}
		return changed;
	}
	
	private void submit() {
		EditText editText = (EditText)findViewById(R.id.txUrl);
		String s = editText.getText().toString().toLowerCase();
		if (!s.startsWith("http://") && !s.startsWith("https://")) {
			// Try it as if the user forgot it
			s = "http://" + editText.getText().toString();
		} else {
			s = editText.getText().toString();
		}
		// Everything except letters, digits, "_-!.~'()*", the URL delimiters and "%" is
		// percent-encoded, so a space becomes %20 while a query and existing escapes are kept.
		s = Uri.encode(s, ":/?#[]@$&+,;=%");
	    Uri uri = Uri.parse(s);
        setResult(Activity.RESULT_OK, new Intent(Intent.ACTION_PICK, uri));
        // The encoded form is what gets stored, so the saved list and the duplicate check both use
        // it.
        if (addAddress(s)){
        	saveAddresses(addresses);
        }
        finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_file);
		setTitle(R.string.download_activity_title);
		
		EditText txt = (EditText)findViewById(R.id.txUrl);
		// This action id must equal the value tested in onEditorAction.
		txt.setImeActionLabel(getResources().getString(R.string.go), 0x154B);
		txt.setOnEditorActionListener(this);
		
		Button btn = (Button)findViewById(R.id.btnDownload);
		btn.setOnClickListener(this);
		
		addresses = loadAddresses();
		// The list follows HashSet iteration order, not the order in which addresses were entered.
		String[] s = (String[])addresses.toArray(new String[0]);
		ArrayAdapter<String> aa = 
				new ArrayAdapter<String>(this, R.layout.simple_item,  s);
		ListView lv = (ListView)findViewById(R.id.listViewAddresses);
		try {
			lv.setAdapter(aa);
			lv.setOnItemClickListener(new UrlItemClickListener(this));
		} catch (Exception e) {
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_download_file, menu);
		return true;
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		boolean stop = false;
		// A soft keyboard's action comes with no key event; only Enter needs one.
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == 0x154B			// Go
				|| (event != null && event.getAction() ==  KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			submit();
			stop = true;
		}
		return stop;
	}

	@Override
	public void onClick(View v) {
		submit();
	}
}
