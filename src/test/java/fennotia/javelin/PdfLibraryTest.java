/*
 * Drives the app under Robolectric to check two things read from a PDF. The first is the info
 * screen's title, author, creator, producer, path and size fields. The second is the cover
 * thumbnail that the reader writes beside the file on first open. A shared ReaderViewTest helper
 * builds the PDFs and opens and leaves the reader, and its reader is closed after every test so
 * the next one starts with no document open.
 */
package fennotia.javelin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;

/** J14 info and J4's thumbnail, both read from the PDF through the library stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PdfLibraryTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own helper and its own
	 * reader state.
	 */
	final ReaderViewTest reader = new ReaderViewTest();

	@After
	public void close() {
		// Runs after each test, even a failed one, so a reader left open cannot leak into the next
		// test.
		reader.closeReader();
	}

	@Test
	public void infoShowsThePdfProperties() throws Exception {
		// The metadata is set with PDFBox and saved over the same file before the browser lists
		// it, so the info screen can only get these values from the file itself.
		File f = ReaderViewTest.pdf("props.pdf", null, "Alpha");
		try (PDDocument doc = org.apache.pdfbox.Loader.loadPDF(f)) {
			PDDocumentInformation info = doc.getDocumentInformation();
			info.setTitle("A Title");
			info.setAuthor("An Author");
			info.setCreator("A Creator");
			info.setProducer("A Producer");
			doc.save(f);
		}
		FileBrowserActivity a = BrowserStartTest.launch();
		int pos = BrowserStartTest.names(a).indexOf("props.pdf");
		BrowserJobsTest.option(a, pos, 3, "Info");
		DocumentInfoActivity info = BrowserJobsTest.follow(a, DocumentInfoActivity.class);
		assertEquals("A Title", BrowserJobsTest.text(info, R.id.textView_title));
		assertEquals("An Author", BrowserJobsTest.text(info, R.id.textView_author));
		assertEquals("A Creator", BrowserJobsTest.text(info, R.id.textView_creator));
		assertEquals("A Producer", BrowserJobsTest.text(info, R.id.textView_producer));
		assertEquals(f.getAbsolutePath(), BrowserJobsTest.text(info, R.id.textView_name));
		// The size uses the default locale's grouping: a file of 12345 bytes is expected as
		// 12,345.
		assertEquals(new java.text.DecimalFormat("###,###,###").format(f.length()),
				BrowserJobsTest.text(info, R.id.textView_size));
	}

	@Test
	public void firstOpenWritesTheThumbnailAndLaterOpensKeepIt() throws Exception {
		File f = ReaderViewTest.pdf("thumb.pdf", null, "Cover", "Next");
		File png = new File(f.getParentFile(), "thumb.png");
		// The thumbnail is expected next to the PDF under the same base name, thumb.png for
		// thumb.pdf.
		reader.open(f);
		Bitmap b = BitmapFactory.decodeFile(png.getAbsolutePath());
		assertEquals(100, b.getWidth());
		assertEquals(141, b.getHeight());
		int dark = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (Color.red(b.getPixel(x, y)) < 128) dark++;
		// More than 50 dark pixels shows that something was drawn, and fewer than half of the 100
		// × 141 = 14,100 pixels (7,050) rules out an image that is dark all over.
		assertTrue("page drawn in the thumbnail", dark > 50 && dark < 100 * 141 / 2);
		reader.leave();

		// The test swaps the thumbnail for its own 10 by 10 PNG; if the second open wrote a new
		// thumbnail, the bytes would no longer match this file.
		byte[] kept = Files.readAllBytes(png.toPath());
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
			Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		byte[] mine = Files.readAllBytes(png.toPath());
		// Guards the check below: if the two images happened to have the same bytes, the final
		// assert would prove nothing.
		assertFalse(Arrays.equals(kept, mine));
		reader.open(f);
		assertArrayEquals(mine, Files.readAllBytes(png.toPath()));
	}
}
