/*
 * Runs the PDF reader the way the browser starts it, under Robolectric with a paused main looper
 * that the helpers advance by fixed times after each touch, click or dialog press. Each test
 * builds a PDF with PDFBox, opens it with open(), and acts on the page view, toolbars and dialogs.
 * Many tests then close and reopen to check what was kept in the .nfo and .notes files beside the
 * PDF. The contents screen is started for a result: contents() records that request in lastStarted
 * and result() replays the answer to the reader, so the two must be called in that order.
 */
package fennotia.javelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static fennotia.javelin.BrowserStartTest.launch;
import static fennotia.javelin.BrowserStartTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J7 bookmarks, J8 contents, J11 annotations, J12 leaving with changes, J13 recent documents: through the reader as the browser starts it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderDataTest {

	static void idle(long ms) {
		// idleFor also moves the looper's clock forward, so delayed work such as gesture timeouts
		// runs as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A PDF of n pages in the documents folder; with outline, "Part A" (page 1, child "A.1" on page 2) and "Part B" (page 3). */
	static File pdf(String name, int n, boolean outline) throws Exception {
		File f = new File(JavelinFiles.ensureDocumentsDir(), name);
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < n; i++)
				doc.addPage(new PDPage());
			if (outline) {
				PDDocumentOutline root = new PDDocumentOutline();
				// Page indexes are zero-based: Part A points at index 0, A.1 at 1 and Part B at 2,
				// which are pages 1 to 3 in the comment above.
				PDOutlineItem a = item(doc, "Part A", 0), b = item(doc, "Part B", 2);
				a.addLast(item(doc, "A.1", 1));
				root.addLast(a);
				root.addLast(b);
				doc.getDocumentCatalog().setDocumentOutline(root);
			}
			doc.save(f);
		}
		return f;
	}

	static PDOutlineItem item(PDDocument doc, String title, int page) {
		PDOutlineItem it = new PDOutlineItem();
		it.setTitle(title);
		// A page destination makes the outline entry lead to that page.
		it.setDestination(doc.getPage(page));
		return it;
	}

	/** Taps the file in a new browser and starts the reader with the intent the browser sent. */
	static ActivityController<PDFReaderAct> open(String name) {
		FileBrowserActivity b = launch();
		tap(b, name);
		// getNextStartedActivity removes the intent from the queue, so later checks on this
		// browser see only newer starts.
		Intent i = shadowOf(b).getNextStartedActivity();
		assertEquals(PDFReaderAct.class.getName(), i.getComponent().getClassName());
		ActivityController<PDFReaderAct> c = Robolectric.buildActivity(PDFReaderAct.class, i).setup();
		// Gives the reader time to open the document and lay out its first page before the test
		// touches it.
		idle(100);
		return c;
	}

	static void back(Activity a) {
		// Sends a full press, down then up, as a real key would.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(10);
	}

	/** Back (no changes) and the reader's end. */
	static void close(ActivityController<PDFReaderAct> c) {
		back(c.get());
		assertTrue(c.get().isFinishing());
		// Finishing alone does not run the rest of the lifecycle under Robolectric; the controller
		// does, so whatever the reader saves or releases on the way out happens before the test
		// goes on.
		c.pause().stop().destroy();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Metastate 0 means no modifier keys, and down time equals event time for this one-shot
		// event.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle(20);
	}

	/** A finger tap on the page view, then time for the gesture detector to settle. */
	static void tapPage(PDFReaderAct r, float x, float y) {
		View v = r.findViewById(R.id.PDFView);
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		// 500 ms is longer than the platform's double-tap timeout, so the tap is handled as a
		// single tap rather than the first half of a double tap.
		idle(500);
	}

	static void stroke(PDFReaderAct r, float x1, float y1, float x2, float y2) {
		View v = r.findViewById(R.id.PDFView);
		touch(v, MotionEvent.ACTION_DOWN, x1, y1);
		// The midpoint move makes the path at least two moves long, so the drawing has more than
		// one segment.
		touch(v, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(v, MotionEvent.ACTION_MOVE, x2, y2);
		touch(v, MotionEvent.ACTION_UP, x2, y2);
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// performClick would run the listener even on a hidden button, so visibility is checked
		// first to press only what a user could see.
		assertEquals("button shown", View.VISIBLE, v.getVisibility());
		assertTrue(v.performClick());
		idle(100);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle(100);
	}

	static EditText field(AlertDialog d) {
		return (EditText) shadowOf(d).getView();
	}

	static boolean bookmarkIcon(PDFReaderAct r) {
		ImageButton b = (ImageButton) r.findViewById(R.id.btnBookmark);
		// Drawables loaded from the same resource share a constant state, so this tells whether
		// the button currently shows bm_on.
		return b.getDrawable().getConstantState() == r.getResources().getDrawable(R.drawable.bm_on).getConstantState();
	}

	static int page(PDFReaderAct r) {
		// A zero-based index: 0 is the first page.
		return r.pdfReader.getRenderer().getCurrentPage();
	}

	/** Follows the contents screen that the reader started. */
	static OutlinesActivity contents(PDFReaderAct r) {
		click(r, R.id.btnOutline);
		ShadowActivity.IntentForResult started = shadowOf(r).getNextStartedActivityForResult();
		assertEquals(OutlinesActivity.class.getName(), started.intent.getComponent().getClassName());
		OutlinesActivity o = Robolectric.buildActivity(OutlinesActivity.class, started.intent).setup().get();
		idle(500);
		// Kept so that result() can answer the same request.
		lastStarted = started;
		return o;
	}

	/**
	 * Static and shared: only contents() sets it, only result() reads it, and each result() needs
	 * a contents() call before it.
	 */
	static ShadowActivity.IntentForResult lastStarted;

	/** Hands the contents screen's result back to the reader. */
	static void result(PDFReaderAct r, OutlinesActivity o) {
		assertTrue(o.isFinishing());
		// Passes the screen's code and data back as if the platform returned them to the reader.
		shadowOf(r).receiveResult(lastStarted.intent, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
		idle(100);
	}

	static List<String> texts(OutlinesActivity o, int list, int textId) {
		ListView lv = (ListView) o.findViewById(list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(((TextView) row(o, list, i).findViewById(textId)).getText().toString());
		return out;
	}

	static View row(OutlinesActivity o, int list, int i) {
		ListView lv = (ListView) o.findViewById(list);
		// A null convertView makes the adapter build a new row, and clicks on that row's child
		// views run the listeners the adapter set.
		return lv.getAdapter().getView(i, null, lv);
	}

	@Test
	public void bookmarksAddEditDeleteAndKept() throws Exception {
		pdf("book.pdf", 3, false);
		ActivityController<PDFReaderAct> c = open("book.pdf");
		PDFReaderAct r = c.get();
		// The tap brings up the toolbars, so the bookmark button is visible for click().
		tapPage(r, 160, 200);
		assertFalse(bookmarkIcon(r));

		click(r, R.id.btnBookmark);
		AlertDialog d = dialog();
		field(d).setText("First");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(bookmarkIcon(r));

		click(r, R.id.btnBookmark);
		d = dialog();
		// A second press on a page that already has a bookmark opens the same dialog with the
		// saved name filled in.
		assertEquals("First", field(d).getText().toString());
		field(d).setText("Renamed");
		press(d, DialogInterface.BUTTON_POSITIVE);
		close(c);
		// Closing the reader left the bookmarks in book.pdf.nfo beside the document.
		assertTrue(new File(JavelinFiles.getDocumentsPath(), "book.pdf.nfo").isFile());

		c = open("book.pdf");
		r = c.get();
		tapPage(r, 160, 200);
		assertTrue(bookmarkIcon(r));
		click(r, R.id.btnBookmark);
		d = dialog();
		assertEquals("Renamed", field(d).getText().toString());
		// The neutral button deletes the bookmark, and the icon turns off at once.
		press(d, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(bookmarkIcon(r));
		close(c);

		// A third open shows the deletion was saved as well.
		c = open("book.pdf");
		tapPage(c.get(), 160, 200);
		assertFalse(bookmarkIcon(c.get()));
		close(c);
	}

	@Test
	public void contentsOutlineBookmarksAndReturnedPage() throws Exception {
		pdf("toc.pdf", 3, true);
		ActivityController<PDFReaderAct> c = open("toc.pdf");
		PDFReaderAct r = c.get();
		tapPage(r, 160, 200);
		click(r, R.id.btnBookmark);
		// The bookmark on page index 0 is what the bookmarks list shows later, and what the reader
		// returns to.
		field(dialog()).setText("Intro");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		OutlinesActivity o = contents(r);
		assertEquals(View.VISIBLE, o.findViewById(R.id.listView_outlines).getVisibility());
		assertEquals(Arrays.asList("Part A", "Part B"), texts(o, R.id.listView_outlines, R.id.textView_outline));
		// The row's next arrow goes down into Part A's children.
		row(o, R.id.listView_outlines, 0).findViewById(R.id.imageButton_next).performClick();
		idle(500);
		assertEquals(View.VISIBLE, o.findViewById(R.id.listView_outlines).getVisibility());
		assertEquals(Arrays.asList("A.1"), texts(o, R.id.listView_outlines, R.id.textView_outline));
		click(o, R.id.imageButton_previous);
		idle(500);
		assertEquals(Arrays.asList("Part A", "Part B"), texts(o, R.id.listView_outlines, R.id.textView_outline));
		// At the top level there is no parent, so the previous button is disabled.
		assertFalse(o.findViewById(R.id.imageButton_previous).isEnabled());
		click(o, R.id.btnBookmarks);
		assertEquals(View.VISIBLE, o.findViewById(R.id.listView_bookmarks).getVisibility());
		assertEquals(Arrays.asList("Intro"), texts(o, R.id.listView_bookmarks, R.id.textView_bookmark));
		click(o, R.id.btnOutline);
		// Tapping Part B's title ends the screen with its page as the result, index 2.
		row(o, R.id.listView_outlines, 1).findViewById(R.id.textView_outline).performClick();
		result(r, o);
		assertEquals(2, page(r));

		o = contents(r);
		assertEquals(Arrays.asList("Part A", "Part B"), texts(o, R.id.listView_outlines, R.id.textView_outline));
		assertFalse("no level above the top", o.findViewById(R.id.imageButton_previous).isEnabled());
		click(o, R.id.btnBookmarks);
		// Next on a bookmark row returns that bookmark's page, and the reader then opens its
		// dialog with the name filled in.
		row(o, R.id.listView_bookmarks, 0).findViewById(R.id.imageButton_next).performClick();
		result(r, o);
		assertEquals(0, page(r));
		assertEquals("Intro", field(dialog()).getText().toString());
		assertTrue(dialog().isShowing());
		// The negative button closes the dialog without changing the bookmark.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		close(c);
	}

	@Test
	public void annotationsInkRectRemoveAndNoteEdit() throws Exception {
		pdf("draw.pdf", 2, false);
		ActivityController<PDFReaderAct> c = open("draw.pdf");
		PDFReaderAct r = c.get();
		// The ink stroke and the rectangle each add one annotation to the first page, giving 2.
		ink(r);
		click(r, R.id.btnRect);
		stroke(r, 150, 200, 250, 300);
		click(r, R.id.btnEnd);
		assertEquals(2, annots());
		click(r, R.id.btnInk);
		stroke(r, 60, 300, 140, 380);
		// Remove during an unfinished ink drawing drops the drawing instead of removing a saved
		// annotation, so the count stays at 2.
		click(r, R.id.btnRemove);
		assertEquals("Remove while drawing drops the drawing", 2, annots());

		// 80,80 lies on the ink stroke drawn from 40,40 to 120,120, selecting it; while it is
		// selected the drawing buttons are hidden.
		tapPage(r, 80, 80);
		assertEquals(View.INVISIBLE, r.findViewById(R.id.btnInk).getVisibility());
		click(r, R.id.btnRemove);
		assertEquals(1, annots());

		// 200,250 lies inside the rectangle drawn from 150,200 to 250,300, selecting it for
		// editing.
		tapPage(r, 200, 250);
		click(r, R.id.btnEdit);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.txt_subj)).setText("Subj");
		((EditText) d.findViewById(R.id.txt_content)).setText("Body");
		press(d, DialogInterface.BUTTON_POSITIVE);

		click(r, R.id.btnBack);
		OutlinesActivity o = contents(r);
		click(o, R.id.btnNotes);
		List<String> notes = texts(o, R.id.listView_notes, R.id.textView_note);
		assertEquals(1, notes.size());
		// Only the end of the row text is checked: subject and content joined by " / ".
		assertTrue(notes.get(0), notes.get(0).endsWith("Subj / Body"));
		row(o, R.id.listView_notes, 0).findViewById(R.id.textView_note).performClick();
		result(r, o);
		// Choosing the note returns its page, the first one.
		assertEquals(0, page(r));
		back(r);
		// Back with unsaved changes asks first; the neutral button discards the changes and ends
		// the reader.
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		c.pause().stop().destroy();
	}

	/** Annotations on the reader's first page. */
	static int annots() {
		com.radaee.pdf.Page p = DocumentHolder.getDocument().a(0);
		int n = p.e();
		p.a();
		return n;
	}

	@Test
	public void leavingWithChangesCancelDiscardSave() throws Exception {
		File f = pdf("keep.pdf", 1, false);
		// Bytes before any edit, so the discard case can show the file was not touched.
		byte[] before = Files.readAllBytes(f.toPath());
		ActivityController<PDFReaderAct> c = open("keep.pdf");
		ink(c.get());
		back(c.get());
		// The negative button cancels leaving, and the reader stays open.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(c.get().isFinishing());
		back(c.get());
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		assertArrayEquals(before, Files.readAllBytes(f.toPath()));
		// Discarding also writes no .notes file.
		assertFalse(new File(f + ".notes").exists());

		c = open("keep.pdf");
		ink(c.get());
		back(c.get());
		// The positive button saves and ends the reader.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		// Saving writes the .notes file and puts the ink into the PDF itself, as reloading it with
		// PDFBox shows.
		assertTrue(new File(f + ".notes").isFile());
		try (PDDocument doc = Loader.loadPDF(f)) {
			List<PDAnnotation> annots = doc.getPage(0).getAnnotations();
			assertEquals(1, annots.size());
			assertEquals("Ink", annots.get(0).getSubtype());
		}
	}

	/** Shows the toolbars, then draws an ink stroke on the first page. */
	static void ink(PDFReaderAct r) {
		tapPage(r, 160, 200);
		click(r, R.id.btnAnnots);
		click(r, R.id.btnInk);
		stroke(r, 40, 40, 120, 120);
		click(r, R.id.btnEnd);
	}

	@Test
	public void changesAfterFollowingALinkStillAskToSave() throws Exception {
		File f = new File(JavelinFiles.ensureDocumentsDir(), "link.pdf");
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			PDAnnotationLink link = new PDAnnotationLink();
			// PDF coordinates start at the bottom left, so this 200 by 100 rectangle from 100,600
			// sits near the top of the page, under the point the test taps.
			link.setRectangle(new PDRectangle(100, 600, 200, 100));
			PDActionURI uri = new PDActionURI();
			uri.setURI("http://example.com/");
			link.setAction(uri);
			doc.getPage(0).getAnnotations().add(link);
			doc.save(f);
		}
		ActivityController<PDFReaderAct> c = open("link.pdf");
		PDFReaderAct r = c.get();
		tapPage(r, 100, 75);
		// Following the link sends an ACTION_VIEW intent for its URI while the reader itself stays
		// open.
		assertEquals(Intent.ACTION_VIEW, shadowOf(r).getNextStartedActivity().getAction());
		// Ink is drawn after the link was followed; back must still ask to save instead of ending
		// the reader.
		click(r, R.id.btnInk);
		stroke(r, 60, 200, 150, 300);
		click(r, R.id.btnEnd);
		back(r);
		assertFalse(r.isFinishing());
		assertTrue(dialog().isShowing());
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		c.pause().stop().destroy();
	}

	@Test
	public void damagedOrForeignCompanionFilesAreIgnored() throws Exception {
		File f = pdf("odd.pdf", 1, false);
		java.util.Hashtable<Integer, Object> foreign = new java.util.Hashtable<Integer, Object>();
		// A Hashtable holding a File serialises without error, but it is not the data the reader
		// keeps in .nfo.
		foreign.put(0, new File("x"));
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(f + ".nfo"))) {
			out.writeObject(foreign);
		}
		// Five arbitrary bytes serve as a damaged notes file.
		Files.write(new File(f + ".notes").toPath(), new byte[] {1, 2, 3, 4, 5});
		ActivityController<PDFReaderAct> c = open("odd.pdf");
		PDFReaderAct r = c.get();
		tapPage(r, 160, 200);
		assertFalse(bookmarkIcon(r));
		click(r, R.id.btnOutline);
		// With both files ignored there is no bookmark or outline to list, so the outline button
		// starts no contents screen.
		assertNull("nothing to list", shadowOf(r).getNextStartedActivity());
		close(c);
	}

	@Test
	public void recentDocumentsNewestFirstAndOpened() throws Exception {
		File one = pdf("one.pdf", 1, false);
		pdf("two.pdf", 1, false);
		// Each open and close records the document as recent, and two.pdf is opened last, so it
		// must be listed first.
		close(open("one.pdf"));
		close(open("two.pdf"));

		FileBrowserActivity b = launch();
		b.findViewById(R.id.imageButton_multidoc).performClick();
		ShadowActivity.IntentForResult started = shadowOf(b).getNextStartedActivityForResult();
		MultiDocActivity m = Robolectric.buildActivity(MultiDocActivity.class, started.intent).setup().get();
		ListView lv = (ListView) m.findViewById(R.id.listView_docs);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			shown.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.textView_large)).getText().toString());
		assertEquals(Arrays.asList("two.pdf", "one.pdf"), shown);

		// Position 1 is one.pdf, the older entry.
		lv.performItemClick(null, 1, 1);
		assertTrue(m.isFinishing());
		shadowOf(b).receiveResult(started.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		idle(100);
		Intent i = shadowOf(b).getNextStartedActivity();
		assertEquals(PDFReaderAct.class.getName(), i.getComponent().getClassName());
		// The browser hands the chosen path to the reader in the FILE_NAME extra.
		assertEquals(one.getPath(), i.getStringExtra("FILE_NAME"));
		ActivityController<PDFReaderAct> c = Robolectric.buildActivity(PDFReaderAct.class, i).setup();
		// Setup alone loads the document, and DocumentHolder then reports the chosen path as its
		// name.
		assertEquals(one.getPath(), DocumentHolder.getDocumentName());
		close(c);
	}
}
