/*
 * Robolectric tests that write small PDFs with PDFBox into the documents folder, open each one by
 * tapping it in the file browser, and then drive the reader with synthetic touches, button clicks
 * and dialog buttons. Each test checks one of four things: the renderer's current page, a count of
 * dark pixels in the drawn view, the latest dialog, or the next intent the activity started. The
 * field reader holds the one open reader. open() sets it, and leave() and the @After method tear
 * it down, so a test can close one reader and open another. Posted work only runs when a test
 * calls idle() or idleFor(), which is why one of them follows every action that is checked.
 */
package fennotia.javelin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.radaee.pdfex.ThumbView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J4 read, J5 navigation, J6 display modes, J9 search, J10 selection, J11 links: the reader as the browser starts it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderViewTest {
	/**
	 * The controller of the reader now open, or null. Pausing, stopping and destroying it is left
	 * to closeReader(), which resets the field so a second call does nothing.
	 */
	ActivityController<PDFReaderAct> reader = null;

	/**
	 * Runs after every test. The null check covers a test that failed before open() or that
	 * already called leave().
	 */
	@After
	public void closeReader() {
		if (reader != null)
			reader.pause().stop().destroy();
		reader = null;
	}

	/**
	 * Runs every task now queued on the main looper, such as page rendering and dialog dismissal,
	 * so that the assertions that follow see their results.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Advances the main looper's clock by ms and runs the delayed tasks that fall due in that
	 * time. The tests use it for the page turn in mode 2 and for holding a press long enough to
	 * start a selection.
	 */
	static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A PDF of the given pages, each a title line and lines of body text; a link over page 1's lower half when uri is set. */
	static File pdf(String name, String uri, String... titles) throws Exception {
		// The file goes into the documents folder so the file browser lists it, and a file of the
		// same name is overwritten.
		File f = new File(JavelinFiles.ensureDocumentsDir(), name);
		try (PDDocument doc = new PDDocument()) {
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
			for (String title : titles) {
				// Every page is US Letter, 612 x 792 PDF units, with y measured up from the bottom
				// edge.
				PDPage page = new PDPage(PDRectangle.LETTER);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(font, 40);
					// The 40-unit title sits at (40, 700). Each of the 12 body lines then moves 50
					// units down, so the last line is at 700 - 12 * 50 = 100, still on the page.
					// Large bold text like this is what lets the tests expect more than 500 dark
					// pixels.
					cs.newLineAtOffset(40, 700);
					cs.showText(title);
					cs.setFont(font, 30);
					for (int i = 0; i < 12; i++) {
						cs.newLineAtOffset(0, -50);
						cs.showText("Lorem ipsum dolor sit amet");
					}
					cs.endText();
				}
			}
			if (uri != null) {
				PDAnnotationLink link = new PDAnnotationLink();
				// The rectangle (0, 0)-(612, 396) is the lower half of the page, because 396 = 792
				// / 2 and PDF y grows upward. Only page index 0 gets the link.
				link.setRectangle(new PDRectangle(0, 0, 612, 396));
				PDActionURI action = new PDActionURI();
				action.setURI(uri);
				link.setAction(action);
				doc.getPage(0).getAnnotations().add(link);
			}
			doc.save(f);
		}
		return f;
	}

	/** Taps the file in the browser and starts the reader with the intent the browser sent. */
	PDFReaderAct open(File f) {
		// The browser's started intent is captured rather than run, and the reader is built from
		// it, so the reader gets exactly the data and extras the browser set.
		FileBrowserActivity browser = BrowserStartTest.launch();
		BrowserStartTest.tap(browser, f.getName());
		Intent intent = shadowOf(browser).getNextStartedActivity();
		assertEquals(PDFReaderAct.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible. The idle() after
		// it lets the document load and the loading dialog close.
		reader = Robolectric.buildActivity(PDFReaderAct.class, intent).setup();
		idle();
		return reader.get();
	}

	/**
	 * The back press runs the reader's own back handling before the lifecycle ends.
	 * readShowsPageAndRemembersLastPage relies on this order to find the last page again on
	 * reopening.
	 */
	void leave() {
		reader.get().onBackPressed();
		closeReader();
	}

	/**
	 * commit() writes synchronously, so a reader created after this call reads the new
	 * display_mode. The modes test pairs each value with the renderer class it expects.
	 */
	static void setMode(String mode) {
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putString("display_mode", mode).commit();
	}

	/**
	 * The page index counts from zero, so typing 4 into the go-to dialog gives 3.
	 */
	static int page(PDFReaderAct a) {
		return a.pdfReader.getRenderer().getCurrentPage();
	}

	static void touch(View v, int action, long down, long at, float x, float y) {
		// The down time and event time let a sequence of events be read as one gesture. recycle()
		// returns the event to the pool after it has been dispatched.
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View v, float x, float y) {
		// Down and up come 50 ms apart at the same point, with no move in between: too short for a
		// long press and too small for a drag.
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, t, t, x, y);
		touch(v, MotionEvent.ACTION_UP, t, t + 50, x, y);
		idle();
	}

	/** A slow drag (no fling) by (dx, dy) from the view's centre. */
	static void drag(View v, float dx, float dy) {
		// Ten moves 40 ms apart cover the distance in 400 ms, for example ten steps of -90 px for
		// dx = -900. A final move to the same point 600 ms later brings the velocity to zero, so
		// the up is not taken as a fling.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, t, t, x, y);
		for (int i = 1; i <= 10; i++)
			touch(v, MotionEvent.ACTION_MOVE, t, t + 40 * i, x + dx * i / 10, y + dy * i / 10);
		touch(v, MotionEvent.ACTION_MOVE, t, t + 1000, x + dx, y + dy);
		touch(v, MotionEvent.ACTION_UP, t, t + 1050, x + dx, y + dy);
		idle();
	}

	/** Dark pixels the view shows. */
	static int darkPixels(View v) {
		// Draws the view into an offscreen bitmap of its own size. createBitmap rejects a zero
		// width or height, so the view must already be laid out.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++) {
				int c = b.getPixel(x, y);
				// A pixel counts as dark only when red, green and blue are all below 80, which
				// catches black text on a light page.
				if (Color.red(c) < 80 && Color.green(c) < 80 && Color.blue(c) < 80)
					n++;
			}
		return n;
	}

	/**
	 * The most recent dialog any activity showed. The cast assumes it is an AlertDialog.
	 */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void readShowsPageAndRemembersLastPage() throws Exception {
		// Opens the file with a three-page document, checks it is drawn with the loading dialog
		// gone and read.png written beside it, then moves to page index 2, leaves, reopens and
		// expects index 2 again.
		File f = pdf("read.pdf", null, "One", "Two", "Three");
		PDFReaderAct a = open(f);
		assertTrue(a.pdfReader.getWidth() > 0);
		assertTrue("page text drawn", darkPixels(a.pdfReader) > 500);
		assertFalse("loading dialog gone", ShadowDialog.getLatestDialog().isShowing());
		assertTrue(new File(JavelinFiles.ensureDocumentsDir(), "read.png").isFile());

		a.pdfReader.getRenderer().gotoPage(2);
		idle();
		leave();

		a = open(f);
		assertEquals(2, page(a));
	}

	@Test
	public void navigation() throws Exception {
		File f = pdf("nav.pdf", null, "One", "Two", "Three", "Four");
		PDFReaderAct a = open(f);
		View bar = a.findViewById(R.id.toolbar_layout);
		// The toolbar starts hidden, and a tap in the middle of the page shows it.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		tap(a.pdfReader, a.pdfReader.getWidth() / 2f, a.pdfReader.getHeight() / 2f);
		assertEquals(View.VISIBLE, bar.getVisibility());

		SeekBar slider = (SeekBar) a.findViewById(R.id.seekBar_page);
		// Setting progress in code does not call onStopTrackingTouch, so the test calls the
		// activity's listener itself. Progress 2 becomes page index 2.
		slider.setProgress(2);
		a.onStopTrackingTouch(slider);
		idle();
		assertEquals(2, page(a));

		a.findViewById(R.id.imageButton_goto).performClick();
		AlertDialog d = dialog();
		// The go-to dialog's custom view is the EditText. Page 9 of a four-page document brings up
		// the page_err message and leaves the page as it was.
		EditText input = (EditText) shadowOf(d).getView();
		input.setText("9");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(a.getString(R.string.page_err), shadowOf(dialog()).getMessage().toString());
		assertEquals(2, page(a));
		a.findViewById(R.id.imageButton_goto).performClick();
		d = dialog();
		((EditText) shadowOf(d).getView()).setText("4");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3, page(a));

		// The left and right buttons step back and forward one page.
		a.findViewById(R.id.imageButton_left).performClick();
		idle();
		assertEquals(2, page(a));
		a.findViewById(R.id.imageButton_right).performClick();
		idle();
		assertEquals(3, page(a));

		ThumbView thumbs = (ThumbView) a.findViewById(R.id.PDFThumb);
		// Each thumbnail cell is taken to be three quarters of the strip's height wide. For a
		// strip 200 px high the cells are 150 px wide, so the taps at x = 75 and x = 225 pick
		// pages 0 and 1.
		int cell = thumbs.getHeight() * 3 / 4;
		tap(thumbs, cell / 2f, thumbs.getHeight() / 2f);
		assertEquals(0, page(a));
		tap(thumbs, cell + cell / 2f, thumbs.getHeight() / 2f);
		assertEquals(1, page(a));
	}

	@Test
	public void displayModesTurnPagesWithTheirGestures() throws Exception {
		// Each mode value is paired by index with the renderer class it should create, and the
		// switch below uses the gesture that turns a page in that mode.
		String[] modes = {"0", "1", "2", "6"};
		String[] views = {"PdfViewBase", "ContinuousView", "PageView", "SinglePageView"};
		for (int i = 0; i < modes.length; i++) {
			setMode(modes[i]);
			PDFReaderAct a = open(pdf("mode" + modes[i] + ".pdf", null, "One", "Two", "Three"));
			View v = a.pdfReader;
			assertEquals(views[i], a.pdfReader.getRenderer().getClass().getSimpleName());
			assertTrue(views[i] + " draws the page", darkPixels(v) > 500);
			assertEquals(0, page(a));
			switch (modes[i]) {
				case "0": drag(v, 0, -v.getHeight() * 0.9f); break;
				case "1": drag(v, -v.getWidth() * 0.9f, 0); break;
				// Mode 2 turns the page after a drag of 40% of the width. idleFor(2000) lets the
				// timed turn finish before the page is checked.
				case "2": drag(v, -v.getWidth() * 0.4f, 0); idleFor(2000); break;
				default: tap(v, v.getWidth() - 20, v.getHeight() / 2f); break;
			}
			assertEquals(views[i] + " turns the page", 1, page(a));
			assertTrue(views[i] + " draws the next page", darkPixels(v) > 500);
			// The reader is left before the next mode so that only one reader is open and the
			// field holds the new one.
			leave();
		}
		// One page at a time: a tap beside a narrow page, nearer the wide page that follows, is a plain tap.
		File f = pdf("wide.pdf", null, "One", "Two");
		try (PDDocument doc = Loader.loadPDF(f)) {
			// Page index 1 becomes landscape, 792 x 612, while page 0 stays 612 wide. The tap 5 px
			// from the right edge, with the toolbar showing afterwards, checks the rule in the
			// comment above.
			doc.getPage(1).setMediaBox(new PDRectangle(792, 612));
			doc.save(f);
		}
		setMode("2");
		PDFReaderAct a = open(f);
		tap(a.pdfReader, a.pdfReader.getWidth() - 5, a.pdfReader.getHeight() / 2f);
		assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar_layout).getVisibility());
	}

	@Test
	public void searchGoesToLaterPageThenNoMore() throws Exception {
		// "needle" matches page indices 2 ("Needle here") and 4 ("More needle"), so the lowercase
		// query has to match the capitalised word too.
		File f = pdf("search.pdf", null, "One", "Two", "Needle here", "Four", "More needle");
		PDFReaderAct a = open(f);
		// The first tap shows the toolbar, and the search button on it opens the search bar.
		tap(a.pdfReader, a.pdfReader.getWidth() / 2f, a.pdfReader.getHeight() / 2f);
		a.findViewById(R.id.imageButton_search).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.search_toolbar).getVisibility());
		((EditText) a.findViewById(R.id.txSearch)).setText("needle");
		a.findViewById(R.id.btnNext).performClick();
		idle();
		assertEquals(2, page(a));
		a.findViewById(R.id.btnNext).performClick();
		idle();
		assertEquals(4, page(a));
		// A third Next finds nothing more: the page stays at 4, no_more_err is shown, and Previous
		// then goes back to index 2.
		a.findViewById(R.id.btnNext).performClick();
		idle();
		assertEquals(4, page(a));
		assertEquals(a.getString(R.string.no_more_err), ((TextView) a.findViewById(R.id.textView_searchMsg)).getText().toString());
		a.findViewById(R.id.btnPrevious).performClick();
		idle();
		assertEquals(2, page(a));
	}

	@Test
	public void selectionOffersMarkupAndAddsIt() throws Exception {
		File f = pdf("select.pdf", null, "One", "Two");
		PDFReaderAct a = open(f);
		View v = a.pdfReader;
		// The press starts 20% across and 30% down, inside the first page's lines of text.
		float x = v.getWidth() * 0.2f, y = v.getHeight() * 0.3f;
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, t, t, x, y);
		// Holding the press for 1 s of looper time passes the long-press wait and starts a
		// selection. The move then extends it half the view's width to the right.
		idleFor(1000);
		touch(v, MotionEvent.ACTION_MOVE, t, t + 1100, x + v.getWidth() * 0.5f, y + 30);
		touch(v, MotionEvent.ACTION_UP, t, t + 1200, x + v.getWidth() * 0.5f, y + 30);
		idle();
		AlertDialog d = dialog();
		assertTrue(d.isShowing());
		RadioGroup group = (RadioGroup) shadowOf(d).getView().findViewById(R.id.rad_group);
		assertNotNull(group.findViewById(R.id.rad_highlight));
		assertNotNull(group.findViewById(R.id.rad_strikeout));
		// After checking that highlight and strikeout are offered, the test picks underline.
		// Confirming it must leave exactly one annotation on the first page.
		group.check(R.id.rad_underline);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of(10), annotTypes(0));
	}

	/** The annotation types (10 underline) on a page of the open document. */
	static List<Integer> annotTypes(int page) {
		// DocumentHolder gives the document the reader has open. Document.a returns null for a
		// page index outside the document, so callers pass only a page that exists.
		com.radaee.pdf.Page p = DocumentHolder.getDocument().a(page);
		List<Integer> out = new java.util.ArrayList<Integer>();
		for (int i = 0; i < p.e(); i++)
			out.add(p.b(i).a());
		p.a();
		return out;
	}

	@Test
	public void tappingLinkOpensItsUri() throws Exception {
		File f = pdf("link.pdf", "http://example.com/doc", "One", "Two");
		PDFReaderAct a = open(f);
		View v = a.pdfReader;
		// A tap at 60% of the height falls below the middle, inside the link rectangle over the
		// page's lower half.
		tap(v, v.getWidth() / 2f, v.getHeight() * 0.6f);
		// The reader starts an ACTION_VIEW intent carrying the link's URI, and the test captures
		// it instead of running it.
		Intent view = shadowOf(a).getNextStartedActivity();
		assertNotNull(view);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/doc", view.getDataString());
	}
}
