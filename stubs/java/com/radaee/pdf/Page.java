/*
 * Stand-in for the outside PDF rendering library com.radaee.pdf, which is not part of this tree.
 * The work is handed to Apache PDFBox 3.0.5. Only the members the tree calls are here.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPopup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquiggly;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationStrikeout;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnderline;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A page of a Document.
 *
 * Page coordinates are PDF units with the crop box's lower-left corner at (0, 0), y up; rectangles
 * are (left, bottom, right, top). The page's text is a list of characters numbered from 0 in
 * reading order (PDFBox's text stripper, sorted by position), grouped into lines; a word gap is a
 * character " " whose box spans the gap. a(0, Integer.MAX_VALUE) gives the whole text, lines
 * separated by "\n".
 *
 * The "reflow" members (a(w, s, wrap), f(), c(line), a(line, ch, rect), a(l1, c1, l2, c2),
 * a(dib, x, y)) lay the page out as the page itself scaled to the given width, y down from the
 * layout's top-left.
 *
 * Rendering is done at once on the calling thread, so c() (render finished) is true whenever no
 * render is running.
 */
public class Page {
	/** Markup colours by type: 0 highlight, 1 underline, 2 strikeout, 3 squiggly. */
	private static final int[] MARKUP_COLORS = {0xFFFFFF00, 0xFF0000FF, 0xFFFF0000, 0xFF00A000};

	final Document doc;
	final int no;
	private volatile boolean rendering = false;
	private List<Ch> chars = null;
	private List<Integer> lineStarts = null;
	private float reflowScale = 0;

	static final class Ch {
		final String text;
		final float x0, y0, x1, y1;
		int line;

		Ch(String text, float x0, float y0, float x1, float y1) {
			this.text = text;
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
		}
	}

	Page(Document doc, int no) {
		this.doc = doc;
		this.no = no;
	}

	// ---- life cycle ----

	/** Closes the page: drops its cached text. The page loads it again when asked. */
	public void a() {
		synchronized (doc.lock) {
			chars = null;
			lineStarts = null;
		}
	}

	/** Asks a running render to stop; renders here run to the end at once, so nothing waits. */
	public void b() {
	}

	/** True when no render of this page is running. */
	public boolean c() {
		return !rendering;
	}

	/** Prepares the page's text for selection. */
	public void d() {
		synchronized (doc.lock) {
			loadText();
		}
	}

	/** Ends drawing into the dib (nothing is held). */
	public void a(int dib) {
	}

	// ---- rendering ----

	/** Renders the page through mat into the dib. */
	public void a(int dib, Matrix mat) {
		Global.Buf b = Global.buf(dib);
		if (b != null)
			render(b.px, b.w, b.h, mat);
	}

	/** Renders the page again (e.g. after an annotation changed) through mat into the dib. */
	public void b(int dib, Matrix mat) {
		a(dib, mat);
	}

	/** Renders the page through mat over the bitmap's pixels. */
	public void a(Bitmap bmp, Matrix mat) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		render(px, w, h, mat);
		bmp.setPixels(px, 0, w, 0, 0, w, h);
	}

	private void render(int[] px, int w, int h, Matrix mat) {
		if (w <= 0 || h <= 0)
			return;
		rendering = true;
		Graphics2D g = null;
		try {
			synchronized (doc.lock) {
				PDRectangle box = doc.box(no);
				if (box == null || doc.renderer == null)
					return;
				float ph = box.getHeight();
				DirectColorModel cm = new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000);
				WritableRaster raster = Raster.createPackedRaster(new DataBufferInt(px, w * h), w, h, w, cm.getMasks(), null);
				BufferedImage img = new BufferedImage(cm, raster, false, null);
				g = img.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				// PDFBox clears the page's area with the background colour (white paper) and draws
				// the page with y down from its top-left, which goes where mat puts page y = height.
				g.setBackground(Color.WHITE);
				g.translate(mat.dx, mat.sy * ph + mat.dy);
				doc.renderer.renderPageToGraphics(no, g, mat.sx, -mat.sy);
			}
		} catch (IOException e) {
		} finally {
			if (g != null)
				g.dispose();
			rendering = false;
		}
	}

	// ---- text ----

	private void loadText() {
		if (chars != null)
			return;
		chars = new ArrayList<Ch>();
		lineStarts = new ArrayList<Integer>();
		PDRectangle box = doc.box(no);
		if (box == null)
			return;
		try {
			Stripper st = new Stripper(box.getHeight());
			st.setSortByPosition(true);
			st.setStartPage(no + 1);
			st.setEndPage(no + 1);
			st.writeText(doc.pdf, Writer.nullWriter());
			st.endLine();
		} catch (IOException e) {
		}
	}

	/** Collects the characters line by line as the stripper writes them. */
	private final class Stripper extends PDFTextStripper {
		private final float pageHeight;
		private final List<Ch> line = new ArrayList<Ch>();
		private boolean gap = false;

		Stripper(float pageHeight) {
			this.pageHeight = pageHeight;
		}

		@Override
		protected void writeString(String text, List<TextPosition> positions) {
			for (TextPosition tp : positions) {
				Ch c = toCh(tp);
				if (gap && !line.isEmpty()) {
					Ch p = line.get(line.size() - 1);
					line.add(new Ch(" ", p.x1, p.y0, Math.max(p.x1, c.x0), p.y1));
				}
				gap = false;
				line.add(c);
			}
		}

		@Override
		protected void writeWordSeparator() {
			gap = true;
		}

		@Override
		protected void writeLineSeparator() {
			endLine();
		}

		@Override
		protected void writeParagraphEnd() throws IOException {
			endLine();
			super.writeParagraphEnd();
		}

		@Override
		protected void writePageEnd() throws IOException {
			endLine();
			super.writePageEnd();
		}

		void endLine() {
			gap = false;
			if (line.isEmpty())
				return;
			int index = lineStarts.size();
			lineStarts.add(chars.size());
			for (Ch c : line)
				c.line = index;
			chars.addAll(line);
			line.clear();
		}

		private Ch toCh(TextPosition tp) {
			float fs = tp.getFontSizeInPt();
			if (fs <= 0)
				fs = tp.getHeightDir();
			float ascent = 0.8f * fs;
			float descent = 0.2f * fs;
			PDFont font = tp.getFont();
			PDFontDescriptor fd = font == null ? null : font.getFontDescriptor();
			if (fd != null && fd.getAscent() > 0) {
				ascent = fd.getAscent() / 1000f * fs;
				descent = -fd.getDescent() / 1000f * fs;
			}
			float x = tp.getXDirAdj();
			float base = pageHeight - tp.getYDirAdj();
			return new Ch(tp.getUnicode(), x, base - descent, x + tp.getWidthDirAdj(), base + ascent);
		}
	}

	private static boolean isSpace(Ch c) {
		return c.text.trim().isEmpty();
	}

	/** The character index nearest the page point pt, -1 when the page has no text. */
	public int a(float[] pt) {
		synchronized (doc.lock) {
			loadText();
			int best = -1;
			float bestDist = Float.MAX_VALUE;
			for (int i = 0; i < chars.size(); i++) {
				Ch c = chars.get(i);
				float dx = pt[0] < c.x0 ? c.x0 - pt[0] : (pt[0] > c.x1 ? pt[0] - c.x1 : 0);
				float dy = pt[1] < c.y0 ? c.y0 - pt[1] : (pt[1] > c.y1 ? pt[1] - c.y1 : 0);
				float d = dx * dx + dy * dy;
				if (d < bestDist) {
					bestDist = d;
					best = i;
					if (d == 0)
						break;
				}
			}
			return best;
		}
	}

	/**
	 * Moves a character index to the edge of its word: dir < 0 to the word's first character,
	 * dir > 0 to its last. Spaces and line ends bound words.
	 */
	public int b(int index, int dir) {
		synchronized (doc.lock) {
			loadText();
			if (index < 0 || index >= chars.size() || isSpace(chars.get(index)))
				return index;
			int line = chars.get(index).line;
			if (dir < 0) {
				while (index > 0 && chars.get(index - 1).line == line && !isSpace(chars.get(index - 1)))
					index--;
			} else if (dir > 0) {
				while (index + 1 < chars.size() && chars.get(index + 1).line == line && !isSpace(chars.get(index + 1)))
					index++;
			}
			return index;
		}
	}

	/** The box of character index in page coordinates (left, bottom, right, top); zeros for none. */
	public void a(int index, float[] rect) {
		synchronized (doc.lock) {
			loadText();
			if (index < 0 || index >= chars.size()) {
				rect[0] = rect[1] = rect[2] = rect[3] = 0;
				return;
			}
			Ch c = chars.get(index);
			rect[0] = c.x0;
			rect[1] = c.y0;
			rect[2] = c.x1;
			rect[3] = c.y1;
		}
	}

	/** The text of characters start (inclusive) to end (exclusive), lines separated by "\n". */
	public String a(int start, int end) {
		synchronized (doc.lock) {
			loadText();
			if (start < 0)
				start = 0;
			if (end > chars.size())
				end = chars.size();
			StringBuilder sb = new StringBuilder();
			for (int i = start; i < end; i++) {
				if (i > start && chars.get(i).line != chars.get(i - 1).line)
					sb.append('\n');
				sb.append(chars.get(i).text);
			}
			return sb.toString();
		}
	}

	// ---- reflow ----

	/** Lays the page out width wide (the page scaled to the width) and returns the layout's height. */
	public float a(float width, float scale, boolean wrap) {
		synchronized (doc.lock) {
			loadText();
			PDRectangle box = doc.box(no);
			if (box == null || box.getWidth() <= 0 || width <= 0)
				return 0;
			// Only width is used here; scale and wrap are never read, so the layout is the whole
			// page scaled to the width. A reflow in the real library instead lays the page's text
			// out again in new lines fitted to the width.
			reflowScale = width / box.getWidth();
			return box.getHeight() * reflowScale;
		}
	}

	/** Line count of the layout. */
	public int f() {
		synchronized (doc.lock) {
			loadText();
			return lineStarts.size();
		}
	}

	/** Character count of a line of the layout. */
	public int c(int line) {
		synchronized (doc.lock) {
			loadText();
			if (line < 0 || line >= lineStarts.size())
				return 0;
			int end = line + 1 < lineStarts.size() ? lineStarts.get(line + 1) : chars.size();
			return end - lineStarts.get(line);
		}
	}

	/** Box of character ch of a line in layout pixels (left, top, right, bottom). */
	public void a(int line, int ch, float[] rect) {
		synchronized (doc.lock) {
			loadText();
			PDRectangle box = doc.box(no);
			if (box == null || line < 0 || line >= lineStarts.size() || ch < 0 || ch >= c(line)) {
				rect[0] = rect[1] = rect[2] = rect[3] = 0;
				return;
			}
			Ch c = chars.get(lineStarts.get(line) + ch);
			float h = box.getHeight();
			rect[0] = c.x0 * reflowScale;
			rect[1] = (h - c.y1) * reflowScale;
			rect[2] = c.x1 * reflowScale;
			rect[3] = (h - c.y0) * reflowScale;
		}
	}

	/** The layout's text from (line1, ch1) to (line2, ch2), both ends included. */
	public String a(int line1, int ch1, int line2, int ch2) {
		synchronized (doc.lock) {
			loadText();
			if (line1 < 0 || line1 >= lineStarts.size() || line2 < 0 || line2 >= lineStarts.size())
				return null;
			return a(lineStarts.get(line1) + ch1, lineStarts.get(line2) + ch2 + 1);
		}
	}

	/** Draws the layout into the dib with its top-left at (x, y). */
	public void a(int dib, float x, float y) {
		float h;
		synchronized (doc.lock) {
			PDRectangle box = doc.box(no);
			if (box == null || reflowScale <= 0)
				return;
			h = box.getHeight();
		}
		a(dib, new Matrix(reflowScale, -reflowScale, x, y + h * reflowScale));
	}

	// ---- annotations ----

	List<PDAnnotation> annots() throws IOException {
		List<PDAnnotation> ret = new ArrayList<PDAnnotation>();
		PDPage p = doc.pdPage(no);
		if (p == null)
			return ret;
		// Pop-up windows belong to their parent annotation and are not listed on their own.
		for (PDAnnotation an : p.getAnnotations())
			if (!(an instanceof PDAnnotationPopup))
				ret.add(an);
		return ret;
	}

	/** Annotation count. */
	public int e() {
		synchronized (doc.lock) {
			try {
				return annots().size();
			} catch (IOException e) {
				return 0;
			}
		}
	}

	/** Annotation by index, or null. */
	public c b(int index) {
		synchronized (doc.lock) {
			try {
				List<PDAnnotation> list = annots();
				return index < 0 || index >= list.size() ? null : new c(this, list.get(index));
			} catch (IOException e) {
				return null;
			}
		}
	}

	/** The topmost visible annotation at the page point (x, y), or null. */
	public c a(float x, float y) {
		synchronized (doc.lock) {
			PDRectangle box = doc.box(no);
			if (box == null)
				return null;
			float ux = x + box.getLowerLeftX();
			float uy = y + box.getLowerLeftY();
			try {
				List<PDAnnotation> list = annots();
				for (int i = list.size() - 1; i >= 0; i--) {
					PDAnnotation an = list.get(i);
					PDRectangle r = an.getRectangle();
					if (an.isHidden() || an.isNoView() || r == null)
						continue;
					if (ux >= r.getLowerLeftX() && ux <= r.getUpperRightX() && uy >= r.getLowerLeftY() && uy <= r.getUpperRightY())
						return new c(this, an);
				}
			} catch (IOException e) {
			}
			return null;
		}
	}

	/**
	 * Marks characters start to end (both included) with a text markup annotation: type 0
	 * highlight, 1 underline, 2 strikeout, 3 squiggly. One quadrilateral per line.
	 */
	public boolean a(int start, int end, int type) {
		synchronized (doc.lock) {
			loadText();
			PDRectangle box = doc.box(no);
			if (!doc.d() || box == null || type < 0 || type > 3 || start < 0 || end >= chars.size() || start > end)
				return false;
			float ox = box.getLowerLeftX();
			float oy = box.getLowerLeftY();
			List<float[]> quads = new ArrayList<float[]>();
			float[] cur = null;
			int curLine = -1;
			for (int i = start; i <= end; i++) {
				Ch c = chars.get(i);
				if (cur == null || c.line != curLine) {
					cur = new float[] {c.x0, c.y0, c.x1, c.y1};
					quads.add(cur);
					curLine = c.line;
				} else {
					cur[0] = Math.min(cur[0], c.x0);
					cur[1] = Math.min(cur[1], c.y0);
					cur[2] = Math.max(cur[2], c.x1);
					cur[3] = Math.max(cur[3], c.y1);
				}
			}
			float[] qp = new float[quads.size() * 8];
			float l = Float.MAX_VALUE, bt = Float.MAX_VALUE, r = -Float.MAX_VALUE, t = -Float.MAX_VALUE;
			for (int q = 0; q < quads.size(); q++) {
				float[] b = quads.get(q);
				float x0 = b[0] + ox, y0 = b[1] + oy, x1 = b[2] + ox, y1 = b[3] + oy;
				float[] pts = {x0, y1, x1, y1, x0, y0, x1, y0};
				System.arraycopy(pts, 0, qp, q * 8, 8);
				l = Math.min(l, x0);
				bt = Math.min(bt, y0);
				r = Math.max(r, x1);
				t = Math.max(t, y1);
			}
			PDAnnotationTextMarkup m;
			if (type == 0)
				m = new PDAnnotationHighlight();
			else if (type == 1)
				m = new PDAnnotationUnderline();
			else if (type == 2)
				m = new PDAnnotationStrikeout();
			else
				m = new PDAnnotationSquiggly();
			m.setRectangle(new PDRectangle(l, bt, r - l, t - bt));
			m.setQuadPoints(qp);
			return add(m, MARKUP_COLORS[type], 1);
		}
	}

	/**
	 * Adds an ink annotation from the drawing. The drawing's points minus (x, y) are in the device
	 * coordinates mat maps the page to; its width is in device pixels.
	 */
	public boolean a(Matrix mat, Ink ink, float x, float y) {
		synchronized (doc.lock) {
			PDRectangle box = doc.box(no);
			if (!doc.d() || box == null || ink == null || ink.getStrokeCount() == 0)
				return false;
			float ox = box.getLowerLeftX();
			float oy = box.getLowerLeftY();
			float width = ink.width / Math.abs(mat.sx);
			float[][] list = new float[ink.getStrokeCount()][];
			float l = Float.MAX_VALUE, b = Float.MAX_VALUE, r = -Float.MAX_VALUE, t = -Float.MAX_VALUE;
			float[] dev = new float[2];
			float[] pg = new float[2];
			for (int s = 0; s < list.length; s++) {
				float[] pts = ink.getStroke(s);
				list[s] = new float[pts.length];
				for (int i = 0; i + 1 < pts.length; i += 2) {
					dev[0] = pts[i] - x;
					dev[1] = pts[i + 1] - y;
					Global.a(mat, dev, pg);
					list[s][i] = pg[0] + ox;
					list[s][i + 1] = pg[1] + oy;
					l = Math.min(l, list[s][i]);
					r = Math.max(r, list[s][i]);
					b = Math.min(b, list[s][i + 1]);
					t = Math.max(t, list[s][i + 1]);
				}
			}
			if (l > r)
				return false;
			PDAnnotationInk an = new PDAnnotationInk();
			an.setInkList(list);
			an.setRectangle(new PDRectangle(l - width, b - width, r - l + 2 * width, t - b + 2 * width));
			return add(an, ink.color, width);
		}
	}

	/**
	 * Adds a rectangle annotation for each 4 values of rects (left, top, right, bottom in the
	 * device coordinates mat maps the page to). The line is width device pixels wide in color; a
	 * fill colour with alpha 0 leaves the inside empty.
	 */
	public boolean a(Matrix mat, float[] rects, float width, int color, int fill) {
		synchronized (doc.lock) {
			PDRectangle box = doc.box(no);
			if (!doc.d() || box == null || rects == null || rects.length < 4)
				return false;
			float w = width / Math.abs(mat.sx);
			float[] pr = new float[4];
			boolean added = false;
			for (int i = 0; i + 3 < rects.length; i += 4) {
				float[] dev = {rects[i], rects[i + 1], rects[i + 2], rects[i + 3]};
				Global.c(mat, dev, pr);
				PDAnnotationSquare sq = new PDAnnotationSquare();
				sq.setRectangle(new PDRectangle(pr[0] + box.getLowerLeftX(), pr[1] + box.getLowerLeftY(), pr[2] - pr[0], pr[3] - pr[1]));
				if ((fill >>> 24) != 0)
					sq.setInteriorColor(rgb(fill));
				added = add(sq, color, w) || added;
			}
			return added;
		}
	}

	private boolean add(PDAnnotationMarkup an, int color, float width) {
		try {
			PDPage p = doc.pdPage(no);
			an.setColor(rgb(color));
			if ((color >>> 24) != 255)
				an.setConstantOpacity((color >>> 24) / 255f);
			PDBorderStyleDictionary bs = new PDBorderStyleDictionary();
			bs.setWidth(width);
			an.setBorderStyle(bs);
			an.setPrinted(true);
			an.setPage(p);
			Calendar now = Calendar.getInstance();
			an.setCreationDate(now);
			an.setModifiedDate(now);
			an.constructAppearances(doc.pdf);
			List<PDAnnotation> list = p.getAnnotations();
			list.add(an);
			p.setAnnotations(list);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static PDColor rgb(int argb) {
		return new PDColor(new float[] {(argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f, (argb & 255) / 255f}, PDDeviceRGB.INSTANCE);
	}
}
