/*
 * A single test that builds FileBrowserActivity with either a MAIN intent or a VIEW intent for a
 * copied file. It then follows at most one activity the browser started and builds that one as
 * well. Finally it prints the shown activity's view tree, and any dialog still showing, through
 * the recursive print() before drawing the decor view to a PNG.
 */
package fennotia.javelin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's start: launches the manifest's launcher activity (or, given -Dview=FILE, a VIEW
 * intent for that file), runs the main looper, prints what the screen shows and writes a
 * screenshot to target/screen.png. Run by the README's start command; holds no app logic.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The stub server listens on port 80 for the whole run, and the finally block stops it
		// even when the launch throws.
		stubs.LicenceServer server = new stubs.LicenceServer();
		server.start(80);
		try {
			String view = System.getProperty("view");
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// An empty -Dview counts as unset.
			if (view != null && view.length() > 0) {
				File src = new File(view).getAbsoluteFile();
				File dest = new File(JavelinFiles.ensureDocumentsDir(), src.getName());
				// The file is copied into the documents folder, replacing one of the same name,
				// and the VIEW intent points at the copy.
				java.nio.file.Files.copy(src.toPath(), dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(dest));
			}
			intent.setClassName("fennotia.javelin", "fennotia.javelin.FileBrowserActivity");
			Activity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			Activity shown = activity;
			// Peeks at the first activity the browser started without removing it. Only this one
			// hop is followed, built with that same intent and then idled.
			Intent next = shadowOf(activity).peekNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				shown = Robolectric.buildActivity(cls, next).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("== " + shown.getClass().getSimpleName() + ": " + shown.getTitle());
			print(shown.getWindow().getDecorView(), "  ");
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== dialog");
				print(dialog.getWindow().getDecorView(), "  ");
			}
			View root = shown.getWindow().getDecorView();
			// Math.max keeps both sides at least 1 px, because createBitmap rejects a zero size,
			// as in a decor view that was never laid out.
			Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			// The path is relative to the working directory, and its target folder has to exist
			// already.
			File png = new File(System.getProperty("user.dir"), "target/screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png);
		} finally {
			server.stop();
		}
	}

	private static void print(View v, String indent) {
		// Skipping an invisible view also skips everything inside it.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		// A list prints its adapter's rows instead of its children: each row is built fresh with
		// no recycled view and indented with "- ". The return then keeps the attached children
		// from being printed a second time.
		if (v instanceof AbsListView) {
			Adapter a = ((AbsListView) v).getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++)
				print(a.getView(i, null, (ViewGroup) v), indent + "- ");
			return;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}
}
