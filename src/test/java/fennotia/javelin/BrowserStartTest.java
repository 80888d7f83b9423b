/*
 * Robolectric tests of the browser's first launch and of folder navigation, together with the
 * launch, names and tap helpers that the other browser tests import. A launch builds the activity
 * through create and resume and then runs the main looper. names reads the File items from the
 * grid adapter, and tap clicks the entry with a given name and lets posted work run.
 */
package fennotia.javelin;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J1 start and J2 browse, through the launcher activity as the manifest joins it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserStartTest {

	static FileBrowserActivity launch(Intent intent) {
		// setup runs the whole create-to-resume cycle, and idle then lets the initial listing
		// finish.
		FileBrowserActivity a = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static FileBrowserActivity launch() {
		// A plain launcher start, as the manifest's main entry receives it.
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	/** The names the listing shows, ".." for the parent entry. */
	static List<String> names(FileBrowserActivity a) {
		GridView grid = (GridView) a.findViewById(R.id.gridView1);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			File f = (File) grid.getAdapter().getItem(i);
			// The parent entry is the current folder's own parent, so its getParentFile is not
			// currentDir. Only index 0 is checked, because that is where the parent entry appears.
			out.add(i == 0 && !f.getParentFile().equals(a.currentDir) ? ".." : f.getName());
		}
		return out;
	}

	static void tap(FileBrowserActivity a, String name) {
		GridView grid = (GridView) a.findViewById(R.id.gridView1);
		int pos = names(a).indexOf(name);
		assertTrue(name + " listed", pos >= 0);
		grid.performItemClick(null, pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startCopiesCatalogAndListsDocuments() {
		FileBrowserActivity a = launch();
		File docs = new File(JavelinFiles.getDocumentsPath());
		// The first launch copies the bundled catalog into the documents folder as an xml file
		// plus a folder with the same name.
		assertTrue(new File(docs, "Javelin Catalog.xml").isFile());
		assertTrue(new File(docs, "Javelin Catalog").isDirectory());
		assertEquals(docs, a.currentDir);
		assertTrue(names(a).contains("Javelin Catalog"));
		// The title is the name of the current folder.
		assertEquals("documents", a.getTitle().toString());
	}

	@Test
	public void browseFoldersParentBackAndHome() throws Exception {
		File docs = JavelinFiles.ensureDocumentsDir();
		File sub = new File(docs, "Sub");
		File inner = new File(sub, "Inner");
		assertTrue(inner.mkdirs());
		new File(sub, "a.pdf").createNewFile();
		new File(sub, "b.drmz").createNewFile();
		new File(sub, "c.drmx").createNewFile();
		new File(sub, "notes.txt").createNewFile();
		FileBrowserActivity a = launch();

		tap(a, "Sub");
		assertEquals(sub, a.currentDir);
		// Folders come before documents, and notes.txt is left out, so only pdf, drmz and drmx
		// files are listed.
		assertEquals(List.of("..", "Inner", "a.pdf", "b.drmz", "c.drmx"), names(a));

		tap(a, "Inner");
		assertEquals(inner, a.currentDir);
		tap(a, "..");
		assertEquals(sub, a.currentDir);

		tap(a, "Inner");
		// Back moves up one folder and does not finish the activity.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(sub, a.currentDir);

		tap(a, "Inner");
		// Home returns to the documents folder from any depth.
		a.findViewById(R.id.imageButton_home).performClick();
		assertEquals(docs, a.currentDir);
		assertFalse(a.isFinishing());
	}
}
