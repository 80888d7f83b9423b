/*
 * Robolectric tests of downloads started from the browser, with Robolectric's DownloadManager
 * shadow in place of the system service. submit and openPicker go through the address screen and
 * feed its result back to the browser. The test then acts as the service itself: finish writes the
 * body to the request's destination, sets the status and sends the completion broadcast, and the
 * tests check how the app renames, extracts or reports each file. queued lists the requests, so
 * the tests can check what was queued and where, and when nothing new should have been queued.
 */
package fennotia.javelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static fennotia.javelin.BrowserStartTest.launch;
import static fennotia.javelin.BrowserStartTest.names;
import static fennotia.javelin.BrowserStartTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J15 downloads: by URL, completion, catalog items and refresh; DownloadManager is the host's (Robolectric's shadow). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/** The service's ids restart in each test while the app's list of its own ids is static: start it empty. */
	@Before
	public void forgetDownloadIds() {
		((Vector) ReflectionHelpers.getStaticField(JavelinGlobal.class, "downloadIds")).clear();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static DownloadManager dm() {
		// The application's DownloadManager, which is Robolectric's shadowed service.
		return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/** Queued requests: URL → destination path. */
	static Map<String, String> queued() {
		// A LinkedHashMap keeps the rows in query order; each local URI is reduced to a file path
		// so it can be compared with plain paths.
		Map<String, String> out = new LinkedHashMap<String, String>();
		Cursor c = dm().query(new DownloadManager.Query());
		while (c.moveToNext())
			out.put(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)),
					Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
		return out;
	}

	/** What the service does: the body lands at the request's destination, the status is set, the broadcast goes out. */
	static void finish(String url, int status, byte[] body) throws Exception {
		// Only the first request for the URL is completed; if none matches, the test fails.
		Cursor c = dm().query(new DownloadManager.Query());
		while (c.moveToNext()) {
			if (!url.equals(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI))))
				continue;
			long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
			DownloadManager.Request r = shadowOf(dm()).getRequest(id);
			if (body != null)
				Files.write(new File(shadowOf(r).getDestination().getPath()).toPath(), body);
			shadowOf(r).setStatus(status);
			// The broadcast carries the request id, which is how the app's receiver finds the row.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			idle();
			return;
		}
		fail(url + " not queued");
	}

	/** The browser's download button opens the address screen. */
	static DownloadFileActivity openPicker(FileBrowserActivity a) {
		a.findViewById(R.id.btnDownload).performClick();
		// peek leaves the intent on the started list, so that submit can later take it with
		// getNextStartedActivity and deliver the result to it.
		Intent pick = shadowOf(a).peekNextStartedActivity();
		assertEquals(DownloadFileActivity.class.getName(), pick.getComponent().getClassName());
		return Robolectric.buildActivity(DownloadFileActivity.class, pick).setup().get();
	}

	/** Types (unless null) and submits the address; its result goes back to the browser. */
	static void submit(FileBrowserActivity a, DownloadFileActivity d, String typed) {
		if (typed != null)
			((EditText) d.findViewById(R.id.txUrl)).setText(typed);
		d.findViewById(R.id.btnDownload).performClick();
		assertTrue(d.isFinishing());
		// The address screen's result intent is handed to the browser as a RESULT_OK activity
		// result.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(d).getResultIntent());
		idle();
	}

	static String alertText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown yet.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			for (String n : names) {
				z.putNextEntry(new ZipEntry(n));
				// Each entry holds its own name as its content, so every extracted file is small
				// but not empty.
				z.write(n.getBytes());
				z.closeEntry();
			}
		}
		return out.toByteArray();
	}

	@Test
	public void byUrlRemembersAddressAndQueuesOnce() {
		FileBrowserActivity a = launch();
		submit(a, openPicker(a), "files.example/guide.pdf");
		String url = "http://files.example/guide.pdf";
		assertEquals(Map.of(url, JavelinFiles.getDocumentsPath() + "/guide.pdf.dwn"), queued());
		assertEquals(url + "\n", ShadowToast.getTextOfLatestToast());

		DownloadFileActivity d = openPicker(a);
		ListView list = (ListView) d.findViewById(R.id.listViewAddresses);
		// The address list remembers the submitted URL once.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(url, ((EditText) d.findViewById(R.id.txUrl)).getText().toString());
		// Submitting the same URL again queues nothing new and shows the dwnl1_err dialog instead.
		submit(a, d, null);
		assertEquals(1, queued().size());
		assertEquals(a.getString(R.string.dwnl1_err), alertText());

		// The keyboard's Go key (no key event) submits; https, a query and escapes stay as typed.
		d = openPicker(a);
		String secure = "https://files.example/a%20b.pdf?v=2";
		EditText field = (EditText) d.findViewById(R.id.txUrl);
		field.setText(secure);
		field.onEditorAction(0x154B);
		// Finishing the screen shows that the editor action submitted the address.
		assertTrue(d.isFinishing());
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(d).getResultIntent());
		idle();
		assertTrue(queued().containsKey(secure));
	}

	@Test
	public void completionRenamesExtractsAndReportsFailure() throws Exception {
		File docs = JavelinFiles.ensureDocumentsDir();
		// An existing doc.pdf, so the completed download must replace it.
		Files.write(new File(docs, "doc.pdf").toPath(), "old".getBytes());
		FileBrowserActivity a = launch();
		for (String n : List.of("doc.pdf", "locked.drmz", "pack.zip", "more.xml", "gone.pdf"))
			submit(a, openPicker(a), "files.example/" + n);

		finish("http://files.example/doc.pdf", DownloadManager.STATUS_SUCCESSFUL, "new".getBytes());
		// The ".dwn" file is renamed over the old file, which now holds "new".
		assertEquals("new", new String(Files.readAllBytes(new File(docs, "doc.pdf").toPath())));
		finish("http://files.example/locked.drmz", DownloadManager.STATUS_SUCCESSFUL, "x".getBytes());
		// The zip is unpacked into the documents folder, nested folders included; the "../out.pdf"
		// entry must not be written above it, and the zip itself is removed.
		finish("http://files.example/pack.zip", DownloadManager.STATUS_SUCCESSFUL, zip("pack/sub/deep.pdf", "pack/in.pdf", "../out.pdf"));
		assertTrue(new File(docs, "pack/sub/deep.pdf").isFile());
		assertTrue(new File(docs, "pack/in.pdf").isFile());
		assertFalse(new File(docs.getParentFile(), "out.pdf").exists());
		assertFalse(new File(docs, "pack.zip").exists());
		finish("http://files.example/more.xml", DownloadManager.STATUS_SUCCESSFUL, "<Catalog/>".getBytes());
		// A downloaded catalog xml gets a folder named after it.
		assertTrue(new File(docs, "more").isDirectory());
		for (String n : docs.list())
			assertFalse(n, n.endsWith(".dwn"));
		assertTrue(names(a).containsAll(List.of("doc.pdf", "locked.drmz", "pack", "more")));

		finish("http://files.example/gone.pdf", DownloadManager.STATUS_FAILED, null);
		// The failure toast names the URL and then gives more text after a newline, so only the
		// start of the message is compared.
		assertTrue(ShadowToast.getTextOfLatestToast(),
				ShadowToast.getTextOfLatestToast().startsWith("Download failed!\nhttp://files.example/gone.pdf\n"));
		assertFalse(new File(docs, "gone.pdf").exists());
	}

	@Test
	public void catalogItemRefreshAndOffline() throws Exception {
		FileBrowserActivity a = launch();
		tap(a, "Javelin Catalog");
		File cat = a.currentDir;
		GridView grid = (GridView) a.findViewById(R.id.gridView1);
		// Position 1 is the guide. A fresh launch has no guide file yet, so the tap offers a
		// download.
		grid.performItemClick(null, 1, 1); // Javelin User Guide, not here yet
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming queues the document and its thumbnail next to each other in the catalog
		// folder, each with the ".dwn" suffix.
		assertEquals(Map.of("http://catalog.example/JavelinGuide.pdf", cat + "/JavelinGuide.pdf.dwn",
				"http://catalog.example/JavelinGuide.png", cat + "/JavelinGuide.png.dwn"), queued());
		finish("http://catalog.example/JavelinGuide.png", DownloadManager.STATUS_SUCCESSFUL, "png".getBytes());
		assertTrue(new File(cat, "JavelinGuide.png").isFile());

		a.findViewById(R.id.imageButton_refresh).performClick();
		idle();
		Map<String, String> q = queued();
		// The two earlier requests are still listed, so the refresh added two more: the catalog
		// xml and the protected sample's thumbnail.
		assertEquals(4, q.size());
		// The catalog xml is saved directly as the folder's sibling xml, with no ".dwn" suffix.
		assertEquals(cat + ".xml", q.get("http://catalog.example/Catalog.xml"));
		assertEquals(cat + "/ProtectedSample.png.dwn", q.get("http://catalog.example/ProtectedSample.png"));
		finish("http://catalog.example/Catalog.xml", DownloadManager.STATUS_SUCCESSFUL,
				("<Catalog><CatalogURL>http://catalog.example/Catalog.xml</CatalogURL><Document><Name>Fresh</Name>"
						+ "<URL>http://catalog.example/Fresh.pdf</URL></Document></Catalog>").getBytes());
		CatalogAdapter ad = (CatalogAdapter) grid.getAdapter();
		// Once the refreshed xml arrives, the grid lists its items, with Fresh first after the
		// parent entry.
		assertEquals("Fresh", ((CatalogItem) ad.getItem(1)).getName());
		assertEquals(List.of("JavelinGuide.png"), List.of(cat.list())); // the refreshed catalog's own folder is not made again inside it

		// Fresh.pdf is put on disk so that the long press offers the options for a present item.
		Files.write(new File(cat, "Fresh.pdf").toPath(), "pdf".getBytes());
		// With no active network info, the app treats the device as offline.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // Download thumbnail
		idle();
		assertEquals(a.getString(R.string.offline_err), alertText());
		// Offline, the thumbnail download is refused, and the queue still has four entries.
		assertEquals(4, queued().size());
	}
}
