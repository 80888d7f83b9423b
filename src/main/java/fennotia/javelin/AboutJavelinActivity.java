package fennotia.javelin;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutJavelinActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_box);
		TextView textView_row1 = (TextView)findViewById(R.id.textView_row1);
		// Starts empty so that if the package lookup throws, the title row is shown blank instead
		// of holding null.
		String title="";
		PackageInfo pi;
		try {
			// Flags of 0 ask only for basic package info, which is enough because only versionName
			// is read.
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			title = "Javelin version: " + pi.versionName + " [" + JavelinGlobal.getBuildDate() + "]";
		} catch (PackageManager.NameNotFoundException e) {
		}
		textView_row1.setText(title);
		TextView textView_description = (TextView)findViewById(R.id.textView_description);
		String desc = 
				"Javelin for Android provides a PDF reader for books, articles, training courseware and similar documents. "
				+ "The app supports PDF and secure PDF (DRMZ) reading functionality and navigation via the Contents button, embedded hyperlinks, bookmarks and similar features. A wide range of facilities are provided for document markup and annotation. For detailed information regarding Javelin for Android please see:\n\n"
				+ "http://www.northfield-software.example/android.html\n\n"
				+ "Publishers wishing to provide digital content with DRM security please contact us via the web site.\n"
				+ "This version of Javelin utilizes licensed PDF rendering software from Radaee Studio.";
		textView_description.setText(desc);
		TextView textView_copyright = (TextView)findViewById(R.id.textView_copyright);
		textView_copyright.setText("(c) Northfield Software Co., 2017");
		TextView textView_device_id = (TextView)findViewById(R.id.textView_device_id);
		textView_device_id.setText(JavelinGlobal.getDeviceId());

		ImageView iv = (ImageView)findViewById(R.id.imageView_javelin);
		// The listener is given this activity; what a click on the logo does is decided inside
		// LogoClickListener.
		iv.setOnClickListener(new LogoClickListener(this));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
