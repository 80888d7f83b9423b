/*
 * Stand-in for the outside PDF rendering library com.radaee.pdf, which is not part of this tree.
 * The work is handed to Apache PDFBox 3.0.5. Only the members the tree calls are here.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Library settings and pixel buffers.
 *
 * A "dib" (Global.dibGet) and a locked bitmap (Global.lockBitmap) are both int handles to an ARGB
 * int array of w * h pixels, kept in a map here. Coordinates: page coordinates are PDF units with
 * the page's crop box lower-left at (0, 0), y up; a Matrix maps them to device pixels, y down.
 */
public class Global {
	/** Pen (ink) colour, ARGB. */
	public static int b = 0xFF000000;
	/** Pen (ink) width in device pixels. */
	public static float c = 1;
	/** Rectangle annotation colour, ARGB. */
	public static int d = 0xFFFF0000;
	/** Text selection colour, ARGB (drawn blended). */
	public static int e = 0x400000FF;
	/** Zoom step added on a double tap. */
	public static float h = 1.0f;
	/** Fling factor. */
	public static float i = 1.0f;
	/** Scroll factor: fraction of the remaining distance moved per tick. */
	public static float j = 0.25f;
	/** Display mode (renderer kind). */
	public static int k = 0;
	/** Dark mode: rendered pages are inverted. */
	public static boolean m = false;
	/** Timing: PageTile records its render time when set. */
	public static boolean o = false;

	static final class Buf {
		int[] px;
		int w;
		int h;

		Buf(int w, int h) {
			this.w = w;
			this.h = h;
			this.px = new int[w * h];
		}
	}

	private static final Map<Integer, Buf> bufs = new HashMap<Integer, Buf>();
	private static int nextHandle = 1;

	static synchronized Buf buf(int handle) {
		return bufs.get(handle);
	}

	private static synchronized int put(Buf b) {
		int h = nextHandle++;
		bufs.put(h, b);
		return h;
	}

	/** Sets the library up for the given context; PDFBox renders headless through java.awt. */
	public static boolean a(android.content.Context ctx) {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		return true;
	}

	/** Releases the library's shared resources: every pixel buffer still held. */
	public static synchronized void b() {
		bufs.clear();
	}

	/** Returns a dib of w x h pixels (transparent); an existing dib handle is resized and kept. */
	public static synchronized int dibGet(int dib, int w, int h) {
		if (w < 0) w = 0;
		if (h < 0) h = 0;
		Buf old = bufs.get(dib);
		if (old != null) {
			if (old.w != w || old.h != h) {
				old.px = new int[w * h];
				old.w = w;
				old.h = h;
			}
			return dib;
		}
		return put(new Buf(w, h));
	}

	public static synchronized void dibFree(int dib) {
		bufs.remove(dib);
	}

	/** Copies the bitmap's pixels into a new buffer and returns its handle. */
	public static int lockBitmap(Bitmap bmp) {
		Buf b = new Buf(bmp.getWidth(), bmp.getHeight());
		bmp.getPixels(b.px, 0, b.w, 0, 0, b.w, b.h);
		return put(b);
	}

	/** Writes the buffer back into the bitmap and frees the handle. */
	public static void unlockBitmap(Bitmap bmp, int handle) {
		Buf b;
		synchronized (Global.class) {
			b = bufs.remove(handle);
		}
		if (b != null && b.w == bmp.getWidth() && b.h == bmp.getHeight())
			bmp.setPixels(b.px, 0, b.w, 0, 0, b.w, b.h);
	}

	/** Draws the dib over the bitmap buffer with its top-left at (x, y), blending by alpha. */
	public static void drawToBmp(int bmp, int dib, int x, int y) {
		Buf dst = buf(bmp);
		Buf src = buf(dib);
		if (dst == null || src == null)
			return;
		for (int sy = 0; sy < src.h; sy++) {
			int dy = y + sy;
			if (dy < 0 || dy >= dst.h)
				continue;
			for (int sx = 0; sx < src.w; sx++) {
				int dx = x + sx;
				if (dx < 0 || dx >= dst.w)
					continue;
				int i = dy * dst.w + dx;
				dst.px[i] = blend(src.px[sy * src.w + sx], dst.px[i]);
			}
		}
	}

	/**
	 * Fills the rectangle (x, y, w, h) of the bitmap buffer with color blended by its alpha. A mode
	 * other than 0 draws only the one-pixel outline.
	 */
	public static void drawRect(int bmp, int color, int x, int y, int w, int h, int mode) {
		Buf dst = buf(bmp);
		if (dst == null)
			return;
		for (int yy = Math.max(0, y); yy < Math.min(dst.h, y + h); yy++) {
			for (int xx = Math.max(0, x); xx < Math.min(dst.w, x + w); xx++) {
				if (mode != 0 && yy != y && yy != y + h - 1 && xx != x && xx != x + w - 1)
					continue;
				int i = yy * dst.w + xx;
				dst.px[i] = blend(color, dst.px[i]);
			}
		}
	}

	/** Inverts the colours of the bitmap buffer, keeping alpha (dark mode). */
	public static void invertBmp(int bmp) {
		Buf dst = buf(bmp);
		if (dst == null)
			return;
		for (int i = 0; i < dst.px.length; i++)
			dst.px[i] = (dst.px[i] & 0xFF000000) | (~dst.px[i] & 0x00FFFFFF);
	}

	/** Maps a device point (in[0], in[1]) back to a page point. */
	public static void a(Matrix mat, float[] in, float[] out) {
		out[0] = (in[0] - mat.dx) / mat.sx;
		out[1] = (in[1] - mat.dy) / mat.sy;
	}

	/** Maps a page rectangle (left, bottom, right, top) to a device rectangle (left, top, right, bottom). */
	public static void b(Matrix mat, float[] in, float[] out) {
		float x0 = mat.sx * in[0] + mat.dx;
		float x1 = mat.sx * in[2] + mat.dx;
		float y0 = mat.sy * in[1] + mat.dy;
		float y1 = mat.sy * in[3] + mat.dy;
		out[0] = Math.min(x0, x1);
		out[1] = Math.min(y0, y1);
		out[2] = Math.max(x0, x1);
		out[3] = Math.max(y0, y1);
	}

	/** Maps a device rectangle back to a page rectangle (left, bottom, right, top). */
	public static void c(Matrix mat, float[] in, float[] out) {
		float x0 = (in[0] - mat.dx) / mat.sx;
		float x1 = (in[2] - mat.dx) / mat.sx;
		float y0 = (in[1] - mat.dy) / mat.sy;
		float y1 = (in[3] - mat.dy) / mat.sy;
		out[0] = Math.min(x0, x1);
		out[1] = Math.min(y0, y1);
		out[2] = Math.max(x0, x1);
		out[3] = Math.max(y0, y1);
	}

	/** src over dst, both non-premultiplied ARGB. */
	static int blend(int src, int dst) {
		int sa = src >>> 24;
		if (sa == 255)
			return src;
		if (sa == 0)
			return dst;
		int da = dst >>> 24;
		int oa = sa + da * (255 - sa) / 255;
		if (oa == 0)
			return 0;
		int r = ((src >> 16 & 255) * sa + (dst >> 16 & 255) * da * (255 - sa) / 255) / oa;
		int g = ((src >> 8 & 255) * sa + (dst >> 8 & 255) * da * (255 - sa) / 255) / oa;
		int bl = ((src & 255) * sa + (dst & 255) * da * (255 - sa) / 255) / oa;
		return oa << 24 | r << 16 | g << 8 | bl;
	}
}
