/*
 * Robolectric tests that drive the file browser the way a user would: taps and long presses on the
 * grid, choices in dialogs, and the back key and toolbar buttons. Each test creates files under
 * the documents folder, starts the browser with BrowserStartTest.launch, and then checks the
 * folder shown, the grid entries, the dialogs, the files on disk and the intents started. The
 * helpers run the main looper after each action so posted work finishes before the asserts. follow
 * turns a started intent into the next activity, so the settings, info and About screens are
 * reached as a user reaches them.
 */
package fennotia.javelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.radaee.pdf.Global;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import static fennotia.javelin.BrowserStartTest.launch;
import static fennotia.javelin.BrowserStartTest.names;
import static fennotia.javelin.BrowserStartTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J3 catalog, J14 file options, J18 settings and About, J19 launches: through the browser. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {

	static void idle() {
		// Runs every task queued on the main looper, which includes the listing refreshes and
		// dialogs that the browser posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A PDF of two pages with the given title. */
	static File pdf(File f, String title) throws Exception {
		// PDFBox writes a real two-page PDF. The CreationDate "D:2020" set here is the value the
		// info test later expects to see shown.
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.addPage(new PDPage());
			doc.getDocumentInformation().setTitle(title);
			doc.getDocumentInformation().setCustomMetadataValue("CreationDate", "D:2020");
			doc.save(f);
		}
		return f;
	}

	static File touch(File f) throws Exception {
		// Parent folders are created first, so nested names such as "Cat/x.pdf" work. The assert
		// fails the test if the file already exists.
		f.getParentFile().mkdirs();
		assertTrue(f.createNewFile());
		return f;
	}

	static GridView grid(FileBrowserActivity a) {
		return (GridView) a.findViewById(R.id.gridView1);
	}

	/** The catalog grid's names, ".." for the parent entry. */
	static List<String> catNames(FileBrowserActivity a) {
		List<String> out = new ArrayList<String>();
		Adapter ad = grid(a).getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			CatalogItem ci = (CatalogItem) ad.getItem(i);
			// An entry whose flags are 0 is the parent link, so it is reported as "..".
			out.add(ci.getFlags() == 0 ? ".." : ci.getName());
		}
		return out;
	}

	static void tapCat(FileBrowserActivity a, String name) {
		int pos = catNames(a).indexOf(name);
		assertTrue(name + " in catalog", pos >= 0);
		// The position is also passed as the id, which matches what a plain adapter grid reports.
		grid(a).performItemClick(null, pos, pos);
		idle();
	}

	/** Long press on an entry, then the option at index, as the options dialog offers it. */
	static void option(FileBrowserActivity a, int pos, int index, String expected) {
		// The long-click listener is called directly. The label check at index makes a reordered
		// options menu fail with its real label, not with a wrong action.
		grid(a).getOnItemLongClickListener().onItemLongClick(grid(a), null, pos, pos);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(expected, shadowOf(d).getItems()[index].toString());
		shadowOf(d).clickOnItem(index);
		idle();
	}

	/** Types into the latest dialog's text field (if any) and presses its positive button. */
	static void confirm(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is taken to be its text field; with null nothing is typed, as
		// in a delete confirmation.
		if (text != null)
			((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void back(Activity a) {
		// Down then up, like a real key press; either event on its own may not trigger the back
		// handling.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// getNextStartedActivity takes the intent off the started list, so a later check for
		// "nothing started" is not misled by this intent.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// setup runs create, start and resume with the captured intent, so the extras that the
		// screen reads are present.
		T t = Robolectric.buildActivity(cls, next).setup().get();
		idle();
		return t;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void catalogGridOpensItemsOffersDownloadsAndBackLeaves() throws Exception {
		File docs = JavelinFiles.ensureDocumentsDir();
		File cat = new File(docs, "Javelin Catalog");
		// The guide file is present on disk, while the catalog's other items are not; the flag
		// check further down relies on this.
		File guide = pdf(new File(cat, "JavelinGuide.pdf"), "Guide");
		FileWriter w = new FileWriter(touch(new File(cat, "More.xml")));
		// A nested catalog file inside the catalog folder, which is listed as the "More Documents"
		// entry.
		w.write("<Catalog><Document><Name>Inner Book</Name><URL>http://x.example/In.pdf</URL></Document></Catalog>");
		w.close();
		FileBrowserActivity a = launch();

		tap(a, "Javelin Catalog");
		assertEquals(cat, a.currentDir);
		assertEquals("Catalog: Javelin Catalog", a.getTitle().toString());
		assertEquals(List.of("..", "Javelin User Guide", "Protected Sample", "More Documents"), catNames(a));
		int[] flags = new int[4];
		for (int i = 0; i < 4; i++)
			flags[i] = ((CatalogItem) grid(a).getAdapter().getItem(i)).getFlags();
		// Flag 4 is used for the items on disk (the guide and the nested catalog), flag 1 for the
		// missing protected sample, and flag 0 for the parent entry.
		assertArrayEquals(new int[] {0, 4, 1, 4}, flags); // parent, present, missing, present

		tapCat(a, "Javelin User Guide");
		Intent reader = shadowOf(a).getNextStartedActivity();
		assertEquals(PDFReaderAct.class.getName(), reader.getComponent().getClassName());
		assertEquals(guide.getAbsolutePath(), reader.getStringExtra("FILE_NAME"));

		tapCat(a, "Protected Sample");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Protected Sample", shadowOf(d).getTitle().toString());
		assertEquals("Download this item?", shadowOf(d).getMessage().toString());
		// Declining the download leaves the item missing.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// A file with a body that cannot be read now makes the item present, so tapping it reaches
		// the header check instead of the download offer.
		FileWriter junk = new FileWriter(touch(new File(cat, "ProtectedSample.drmz")));
		junk.write("not a protected document");
		junk.close();
		tapCat(a, "Protected Sample");
		assertEquals("Unable to read the document header",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The reader intent was consumed earlier, so null here proves that the damaged file did
		// not open the reader.
		assertNull(shadowOf(a).getNextStartedActivity());

		tapCat(a, "More Documents");
		// A nested catalog opens the folder named after its xml file, here cat/More.
		assertEquals(new File(cat, "More"), a.currentDir);
		assertEquals(List.of("..", "Inner Book"), catNames(a));

		// Back climbs one catalog level at a time, More to cat to docs, and does not close the
		// browser at the top of that path.
		back(a);
		assertEquals(cat, a.currentDir);
		back(a);
		assertEquals(docs, a.currentDir);
		assertTrue(names(a).contains("Javelin Catalog"));
		assertFalse(a.isFinishing());
	}

	@Test
	public void renameAndDeleteCarryTheCompanions() throws Exception {
		File docs = JavelinFiles.ensureDocumentsDir();
		// The .nfo, .notes and .png files are the companions of a.pdf; Cat.xml pairs with the Cat
		// folder; Full/In/y.pdf makes a folder that is not empty.
		for (String n : new String[] {"a.pdf", "a.pdf.nfo", "a.pdf.notes", "a.png", "Cat.xml", "Cat/x.pdf", "Full/In/y.pdf"})
			touch(new File(docs, n));
		FileBrowserActivity a = launch();

		option(a, names(a).indexOf("a.pdf"), 0, "Rename");
		// Only the base name is typed; the browser keeps ".pdf" and renames each companion to
		// match, so "b" gives b.pdf, b.pdf.nfo, b.pdf.notes and b.png.
		confirm("b");
		for (String n : new String[] {"b.pdf", "b.pdf.nfo", "b.pdf.notes", "b.png"})
			assertTrue(n, new File(docs, n).exists());
		for (String n : new String[] {"a.pdf", "a.pdf.nfo", "a.pdf.notes", "a.png"})
			assertFalse(n, new File(docs, n).exists());
		assertTrue(names(a).contains("b.pdf"));

		option(a, names(a).indexOf("Cat"), 0, "Rename");
		// Renaming a folder moves its contents and also renames the catalog xml that has the same
		// name.
		confirm("Dog");
		assertTrue(new File(docs, "Dog/x.pdf").exists());
		assertTrue(new File(docs, "Dog.xml").exists());
		assertFalse(new File(docs, "Cat.xml").exists());

		option(a, names(a).indexOf("b.pdf"), 1, "Delete");
		// Delete asks only for confirmation, so no text is typed.
		confirm(null);
		for (String n : new String[] {"b.pdf", "b.pdf.nfo", "b.pdf.notes", "b.png"})
			assertFalse(n, new File(docs, n).exists());

		// Delete also removes a folder that contains nested folders and files.
		option(a, names(a).indexOf("Full"), 1, "Delete");
		confirm(null);
		assertFalse(new File(docs, "Full").exists());
		assertFalse(names(a).contains("Full"));
	}

	@Test
	public void sendOffersAChooserAndInfoShowsThePanels() throws Exception {
		File docs = JavelinFiles.ensureDocumentsDir();
		File f = pdf(new File(docs, "a.pdf"), "Alpha Title");
		pdf(new File(docs, "Javelin Catalog/JavelinGuide.pdf"), "Guide");
		// A thumbnail that is not an image; the info screen must still open for the catalog item.
		touch(new File(docs, "Javelin Catalog/JavelinGuide.png"));	// a thumbnail that does not decode
		FileBrowserActivity a = launch();

		option(a, names(a).indexOf("a.pdf"), 2, "Send");
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real ACTION_SEND intent, whose stream is the file's file: URI.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));

		option(a, names(a).indexOf("a.pdf"), 3, "Info");
		DocumentInfoActivity info = follow(a, DocumentInfoActivity.class);
		assertEquals("Document Info", text(info, R.id.textView_title_main));
		assertEquals("Alpha Title", text(info, R.id.textView_title));
		assertEquals(f.getAbsolutePath(), text(info, R.id.textView_name));
		// The page count and creation date come from the PDF itself, as written by pdf above.
		assertEquals("2", text(info, R.id.textView_pages));
		assertEquals("D:2020", text(info, R.id.textView_created));
		assertEquals(View.VISIBLE, info.pdfLayout.getVisibility());
		assertEquals(View.INVISIBLE, info.catalogLayout.getVisibility());
		// Each panel button swaps which layout is visible and changes the heading.
		info.findViewById(R.id.imageButton_drmz).performClick();
		assertEquals("Counters", text(info, R.id.textView_title_main));
		assertEquals(View.VISIBLE, info.drmzLayout.getVisibility());
		assertEquals(View.INVISIBLE, info.pdfLayout.getVisibility());

		tap(a, "Javelin Catalog");
		// In a catalog, Info is option 1, not 3, because the catalog menu has different entries.
		option(a, catNames(a).indexOf("Javelin User Guide"), 1, "Info");
		info = follow(a, DocumentInfoActivity.class);
		assertEquals("Catalog Info", text(info, R.id.textView_title_main));
		assertEquals("Javelin User Guide", text(info, R.id.textView_cat_title));
		// The title and subtitle come from the bundled catalog's entry, not from the PDF.
		assertEquals("Reading PDF and DRMZ documents", text(info, R.id.textView_cat_subtitle));
		assertEquals(View.VISIBLE, info.catalogLayout.getVisibility());
		info.findViewById(R.id.imageButton_pdf).performClick();
		assertEquals(View.VISIBLE, info.pdfLayout.getVisibility());
		// The PDF panel shows the guide's own metadata title, "Guide".
		assertEquals("Guide", text(info, R.id.textView_title));
	}

	/** Clicks the preference with key in the settings list, as a tap would. */
	static void clickPref(JavelinPreferencesActivity p, String key) {
		ListView list = p.getListView();
		// Goes through the rows the list shows and clicks the first preference whose key matches;
		// the test fails if the key is not on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof Preference && key.equals(((Preference) o).getKey())) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail(key + " not shown");
	}

	@Test
	public void settingsStoreAndSummariseShowSettingsAndAbout() {
		FileBrowserActivity a = launch();
		a.findViewById(R.id.imageButton_settings).performClick();
		JavelinPreferencesActivity p = follow(a, JavelinPreferencesActivity.class);
		for (String key : new String[] {"display_mode", "display_thumbs", "pen_colour", "pen_thickness",
				"rectangle_colour", "link_colour", "perform_updates", "updates_interval", "welcome_message"})
			assertNotNull(key, p.findPreference(key));
		ListPreference mode = (ListPreference) p.findPreference("display_mode");
		// The summary shows the entry label of the stored value, here the default.
		assertEquals("Horizontal scroll", mode.getSummary().toString());

		clickPref(p, "display_mode");
		// The fourth entry stores the value "6", which shows that stored values are not list
		// positions.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		idle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p);
		assertEquals("6", prefs.getString("display_mode", null));
		assertEquals("Reflow", mode.getSummary().toString());
		// loadPreferences reads the stored settings, and the test then expects Global.k to hold 6.
		JavelinGlobal.loadPreferences(p);
		assertEquals(6, Global.k);

		clickPref(p, "perform_updates");
		// Clicking a checkbox preference toggles it on and writes the new value at once.
		assertTrue(prefs.getBoolean("perform_updates", false));

		shadowOf(p).clickMenuItem(0);
		ShowSettingsActivity s = follow(p, ShowSettingsActivity.class);
		// The settings are joined by newlines, and the text starts with an empty line.
		assertEquals("\ntrue\n7\nWelcome to Javelin", text(s, R.id.settings_text_view));

		a.findViewById(R.id.imageButton_info).performClick();
		AboutJavelinActivity about = follow(a, AboutJavelinActivity.class);
		// The version line includes JavelinGlobal's build date in brackets.
		assertEquals("Javelin version: 1.0 [" + JavelinGlobal.getBuildDate() + "]", text(about, R.id.textView_row1));
		assertTrue(text(about, R.id.textView_description).startsWith("Javelin for Android"));
		assertEquals(JavelinGlobal.getDeviceId(), text(about, R.id.textView_device_id));
		// The logo click goes through LogoClickListener and starts a VIEW intent for the site
		// address.
		about.findViewById(R.id.imageView_javelin).performClick();
		Intent web = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse(JavelinGlobal.getWebsiteUrl()), web.getData());
	}

	@Test
	public void viewIntentOpensTheReaderAndOtherActionsReturnThePick() throws Exception {
		File dir = new File(JavelinFiles.ensureDocumentsDir(), "Sub");
		dir.mkdirs();
		File f = pdf(new File(dir, "a.pdf"), "A");
		// A VIEW intent for a file opens the reader straight away, and the browser moves to the
		// file's folder.
		FileBrowserActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		Intent reader = shadowOf(a).getNextStartedActivity();
		assertEquals(PDFReaderAct.class.getName(), reader.getComponent().getClassName());
		assertEquals(f.getAbsolutePath(), reader.getStringExtra("FILE_NAME"));
		assertEquals(dir, a.currentDir);
		assertTrue(names(a).contains("a.pdf"));

		// With GET_CONTENT, tapping a file hands it back as the result and closes the browser, and
		// it does not open the reader.
		FileBrowserActivity pick = launch(new Intent(Intent.ACTION_GET_CONTENT));
		assertEquals(dir, pick.currentDir); // the app keeps the last folder
		tap(pick, "a.pdf");
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals(Uri.fromFile(f), shadowOf(pick).getResultIntent().getData());
		assertNull(shadowOf(pick).getNextStartedActivity());
	}

	/** Faults in the rules these jobs rest on: exact folder names and nested catalogs. */
	@Test
	public void folderRenameKeepsTheTypedNameAndCatalogDeleteTakesNestedFolders() throws Exception {
		File docs = JavelinFiles.ensureDocumentsDir();
		touch(new File(docs, "Plain/p.pdf"));
		touch(new File(docs, "Javelin Catalog/More/In.pdf"));
		touch(new File(docs, "Javelin Catalog/More.xml"));
		FileBrowserActivity a = launch();
		// Only one catalog folder is made, under its exact name; a differently cased copy would
		// show up here on a case-sensitive file system.
		assertFalse("a catalog xml makes only its own folder", new File(docs, "javelin catalog").exists());

		option(a, names(a).indexOf("Plain"), 0, "Rename");
		confirm("Other");
		assertTrue(new File(docs, "Other/p.pdf").exists());
		assertTrue(names(a).contains("Other"));

		// Deleting a catalog folder removes its xml file and its nested More folder too.
		option(a, names(a).indexOf("Javelin Catalog"), 1, "Delete");
		confirm(null);
		assertFalse(new File(docs, "Javelin Catalog.xml").exists());
		assertFalse(new File(docs, "Javelin Catalog").exists());
	}

	/** Error paths: a damaged PDF's info, and a catalog whose xml does not parse. */
	@Test
	public void damagedPdfInfoAndBrokenCatalogFailQuietly() throws Exception {
		File docs = JavelinFiles.ensureDocumentsDir();
		FileWriter w = new FileWriter(touch(new File(docs, "bad.pdf")));
		// The file has a PDF header but no valid body, so it is listed but cannot be opened.
		w.write("%PDF-1.4 broken");
		w.close();
		w = new FileWriter(touch(new File(docs, "Broken.xml")));
		// An unclosed catalog xml still opens as a folder that lists only the parent entry.
		w.write("<Catalog><Document><Name>x</Name>");
		w.close();
		FileBrowserActivity a = launch();

		option(a, names(a).indexOf("bad.pdf"), 3, "Info");
		assertEquals("Unable to open the document",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(a).getNextStartedActivity());

		tap(a, "Broken");
		assertEquals(List.of(".."), catNames(a));
		// The parent entry still works in the empty catalog and leads back to the documents
		// folder.
		tapCat(a, "..");
		assertEquals(docs, a.currentDir);
	}
}
