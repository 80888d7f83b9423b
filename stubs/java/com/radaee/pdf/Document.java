/*
 * Stand-in for the outside PDF rendering library com.radaee.pdf, which is not part of this tree.
 * The work is handed to Apache PDFBox 3.0.5. Only the members the tree calls are here.
 */
package com.radaee.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * An open PDF document. Open results: 0 opened, -1 wrong or missing password, -2 not a PDF or
 * damaged, -10 the file or stream could not be read.
 */
public class Document {
	/** Guards every PDFBox call on this document (views render on their own threads). */
	final Object lock = new Object();
	PDDocument pdf = null;
	PDFRenderer renderer = null;
	private b stream = null;
	private String path = null;

	/** Opens the PDF file at path. */
	public int a(String path, String password) {
		byte[] data;
		try {
			data = Files.readAllBytes(new File(path).toPath());
		} catch (Exception e) {
			return -10;
		}
		int ret = open(data, password);
		if (ret == 0)
			this.path = path;
		return ret;
	}

	/** Opens the PDF held in the stream; e() saves back into it. */
	public int a(b stream, String password) {
		if (stream == null)
			return -10;
		byte[] data = new byte[Math.max(0, stream.get_size())];
		stream.seek(0);
		int got = 0;
		while (got < data.length) {
			byte[] chunk = new byte[Math.min(64 * 1024, data.length - got)];
			int n = stream.read(chunk);
			if (n <= 0)
				break;
			System.arraycopy(chunk, 0, data, got, n);
			got += n;
		}
		if (got < data.length)
			return -10;
		int ret = open(data, password);
		if (ret == 0)
			this.stream = stream;
		return ret;
	}

	private int open(byte[] data, String password) {
		a();
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		try {
			PDDocument doc = Loader.loadPDF(data, password == null ? "" : password);
			synchronized (lock) {
				pdf = doc;
				renderer = new PDFRenderer(doc);
			}
			return 0;
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (IOException e) {
			return -2;
		}
	}

	/** Closes the document. */
	public void a() {
		synchronized (lock) {
			if (pdf != null) {
				try {
					pdf.close();
				} catch (IOException e) {
				}
			}
			pdf = null;
			renderer = null;
			stream = null;
			path = null;
		}
	}

	/** The document information entry for key ("Title", "Author", "CreationDate", ...), "" when absent. */
	public String a(String key) {
		synchronized (lock) {
			if (pdf == null)
				return "";
			PDDocumentInformation info = pdf.getDocumentInformation();
			COSDictionary dict = info == null ? null : info.getCOSObject();
			String v = dict == null ? null : dict.getString(key);
			return v == null ? "" : v;
		}
	}

	/** Page count. */
	public int b() {
		synchronized (lock) {
			return pdf == null ? 0 : pdf.getNumberOfPages();
		}
	}

	PDPage pdPage(int pageNo) {
		if (pdf == null || pageNo < 0 || pageNo >= pdf.getNumberOfPages())
			return null;
		return pdf.getPage(pageNo);
	}

	PDRectangle box(int pageNo) {
		PDPage p = pdPage(pageNo);
		return p == null ? null : p.getCropBox();
	}

	/** Page width in PDF units, 0 for no such page. */
	public float b(int pageNo) {
		synchronized (lock) {
			PDRectangle r = box(pageNo);
			return r == null ? 0 : r.getWidth();
		}
	}

	/** Page height in PDF units, 0 for no such page. */
	public float c(int pageNo) {
		synchronized (lock) {
			PDRectangle r = box(pageNo);
			return r == null ? 0 : r.getHeight();
		}
	}

	/** The page, or null for no such page; Page.a() closes it. */
	public Page a(int pageNo) {
		synchronized (lock) {
			if (pdPage(pageNo) == null)
				return null;
			return new Page(this, pageNo);
		}
	}

	/** The first top-level outline entry, or null when the document has none. */
	public a c() {
		synchronized (lock) {
			if (pdf == null)
				return null;
			PDDocumentOutline outline = pdf.getDocumentCatalog().getDocumentOutline();
			PDOutlineItem first = outline == null ? null : outline.getFirstChild();
			return first == null ? null : new a(this, first);
		}
	}

	/** True when the document is open and its annotations may be changed. */
	public boolean d() {
		synchronized (lock) {
			return pdf != null && (!pdf.isEncrypted() || pdf.getCurrentAccessPermission().canModifyAnnotations());
		}
	}

	/** Saves the document back into the stream it was opened from, or else to its file. */
	public boolean e() {
		synchronized (lock) {
			if (pdf == null || (stream == null && path == null))
				return false;
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				pdf.save(out);
				byte[] data = out.toByteArray();
				if (stream != null) {
					if (!stream.writeable())
						return false;
					stream.seek(0);
					return stream.write(data) == data.length;
				}
				FileOutputStream fo = new FileOutputStream(path);
				try {
					fo.write(data);
				} finally {
					fo.close();
				}
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}
}
