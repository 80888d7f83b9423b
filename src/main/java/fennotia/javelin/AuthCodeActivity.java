/*
 * Collects an authorisation code for the licence held by JavelinApp.getLicence and runs an
 * AuthOTask with it, then returns the task's result to the calling activity as intent extras. The
 * running task is kept in JavelinGlobal, so a recreated activity re-attaches itself as listener
 * and keeps the Authorise button disabled. When reportMessage arrives it clears that reference,
 * sets RESULT_OK and finishes. Authorisation starts from the button or from a Go, Search, Done or
 * Enter action in the code field.
 */
package fennotia.javelin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AuthCodeActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener, ProgressListener {

	private JavelinApp	javelinApp = null;
	private SessionData document = null;
	private String authCode = "";
	
	/**
	 * Needs document to be non-null, which onCreate guarantees by wiring the button and editor
	 * only when a licence exists. The task gets five strings: the licence's accessCount, a version
	 * prefix, the fixed "11", the lowercased code, and the prefix joined with the hardware and OS
	 * summaries.
	 */
	private void authorise() {
		ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
		if (pb != null) {
			pb.setVisibility(View.VISIBLE);
		}
		EditText et = (EditText)findViewById(R.id.editTextAuthCode);
		authCode = et.getText().toString().toLowerCase();
		AuthOTask task = new AuthOTask();
		task.setListener(this);
		// Stays "Unknown ver" if the lookup throws; otherwise it becomes "JA v." plus versionName
		// and a trailing space, which separates it from the hardware summary in the fifth
		// argument.
		String sysString = "Unknown ver";
		PackageInfo pi;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			sysString = "JA v." + pi.versionName + " ";
		} catch (Exception e) {
		}
		// Registered before execute so that onCreate of a recreated activity finds the running
		// task and redirects its reports.
		JavelinGlobal.setAuthTask(task);
		task.execute(new String[] {
			String.valueOf(document.accessCount),
			sysString,
			"11",
			authCode,
			sysString +
			JavelinGlobal.getHardwareSummary() +
			JavelinGlobal.getOsVersionString() ,			
		});
		Button btn = (Button)findViewById(R.id.buttonAuthorise);
		// This instance never re-enables the button, since the only way out after a report is
		// finish(), so only one task can run per screen.
		btn.setEnabled(false);
	}
	
	@Override
	public boolean reportRatio(float ratio) {
		// Progress ratios are ignored; the screen shows only an indeterminate progress bar.
		return false;
	}

	@Override
	public void reportBytes(long headerLength, long contentLength) {
	}

	@Override
	public void reportMessage(String result, String hash, String error) {
		// The result is returned with RESULT_OK even when error is set, so the caller must inspect
		// the extras to tell success from failure.
		Intent i = new Intent();
		i.putExtra("authorisation_code", authCode);
		i.putExtra("authorisation_result", result);
		i.putExtra("authorisation_hash", hash);
		i.putExtra("authorisation_error", error);
		setResult(Activity.RESULT_OK, i);
		// Clearing the task lets the button be enabled again the next time this screen is
		// created.
		JavelinGlobal.setAuthTask(null);
		finish();
	}

	@Override
	public void onClick(View v) {
		authorise();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_code);
		javelinApp  = (JavelinApp)getApplication();
		document = javelinApp.getLicence();
		Button btn = (Button)findViewById(R.id.buttonAuthorise);
		btn.setEnabled(false);  // enabled only when no authorisation task is running
		if (JavelinGlobal.getAuthTask() == null) {
			btn.setEnabled(true);
		} else {
			JavelinGlobal.getAuthTask().setListener(this);  // recreated while running: report here
		}

		// Without a licence neither the button nor the editor gets a listener, so authorise, which
		// reads document.accessCount, cannot be reached.
		if (document != null) {
			btn.setOnClickListener(this);
			TextView tv = (TextView)findViewById(R.id.textFilename);
			if (tv != null) {
				tv.setText(document.docName);
			}
			tv = (TextView)findViewById(R.id.textDocID);
			if (tv != null) {
				tv.setText("Document ID: " + String.valueOf(document.accessCount));
			}
			ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
			if (pb != null) {
				pb.setVisibility(View.INVISIBLE);
			}
			EditText et = (EditText)findViewById(R.id.editTextAuthCode);
			// 0x0d80 is the custom action ID that onEditorAction matches as Go.
			et.setImeActionLabel(getResources().getString(R.string.go), 0x0d80);
			et.setOnEditorActionListener(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_auth_code, menu);
		return true;
	}

	/*
	 * Initiates authorisation when Go, Search, Done or Enter is pressed on the editor
	 */
	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		boolean stop = false;
		// A soft keyboard action arrives with no key event, so only the Enter test needs the null
		// check. Returning true consumes the action; anything else falls through to the default
		// editor handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == 0x0d80			// Go
				|| (event != null && event.getAction() ==  KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			authorise();
			stop = true;
		}
		return stop;
	}

}
