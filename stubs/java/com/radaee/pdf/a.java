/*
 * Stand-in for the outside PDF rendering library com.radaee.pdf, which is not part of this tree.
 * The work is handed to Apache PDFBox 3.0.5. Only the members the tree calls are here.
 */
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.IOException;

/** An outline (contents) entry of a Document. */
public class a {
	private final Document doc;
	private final PDOutlineItem item;

	a(Document doc, PDOutlineItem item) {
		this.doc = doc;
		this.item = item;
	}

	/** Title, "" when it has none. */
	public String a() {
		synchronized (doc.lock) {
			String t = item.getTitle();
			return t == null ? "" : t;
		}
	}

	/** Next sibling, or null. */
	public a b() {
		synchronized (doc.lock) {
			PDOutlineItem n = item.getNextSibling();
			return n == null ? null : new a(doc, n);
		}
	}

	/** First child, or null. */
	public a c() {
		synchronized (doc.lock) {
			PDOutlineItem n = item.getFirstChild();
			return n == null ? null : new a(doc, n);
		}
	}

	/** Target page index (from its destination or GoTo action), -1 when it has none. */
	public int d() {
		synchronized (doc.lock) {
			if (doc.pdf == null)
				return -1;
			try {
				PDPage p = item.findDestinationPage(doc.pdf);
				return p == null ? -1 : doc.pdf.getPages().indexOf(p);
			} catch (IOException e) {
				return -1;
			}
		}
	}
}
