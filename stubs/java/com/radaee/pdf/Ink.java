/*
 * Stand-in for the outside PDF rendering library com.radaee.pdf, which is not part of this tree.
 * The work is handed to Apache PDFBox 3.0.5. The tree names only the class; its drawing members
 * (onDown, onMove, onUp) are what the reader views call while the finger draws.
 */
package com.radaee.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * A freehand drawing being made with the finger, in device coordinates: onDown starts a stroke,
 * onMove and onUp add points to it. Page.a(Matrix, Ink, x, y) turns it into an ink annotation.
 */
public class Ink {
	final float width;
	final int color;
	private final List<float[]> strokes = new ArrayList<float[]>();
	private final List<Integer> lengths = new ArrayList<Integer>();
	private boolean down = false;

	/** Width in device pixels; the colour is Global.b (the pen colour). */
	public Ink(float width) {
		this(width, Global.b);
	}

	public Ink(float width, int color) {
		this.width = width;
		this.color = color;
	}

	public void onDown(float x, float y) {
		strokes.add(new float[16]);
		lengths.add(0);
		down = true;
		add(x, y);
	}

	public void onMove(float x, float y) {
		if (!down)
			onDown(x, y);
		else
			add(x, y);
	}

	public void onUp(float x, float y) {
		onMove(x, y);
		down = false;
	}

	private void add(float x, float y) {
		int last = strokes.size() - 1;
		float[] s = strokes.get(last);
		int n = lengths.get(last);
		if (n + 2 > s.length) {
			float[] bigger = new float[s.length * 2];
			System.arraycopy(s, 0, bigger, 0, n);
			s = bigger;
			strokes.set(last, s);
		}
		s[n] = x;
		s[n + 1] = y;
		lengths.set(last, n + 2);
	}

	public int getStrokeCount() {
		return strokes.size();
	}

	/** The points of a stroke as x0, y0, x1, y1, ... */
	public float[] getStroke(int index) {
		int n = lengths.get(index);
		float[] r = new float[n];
		System.arraycopy(strokes.get(index), 0, r, 0, n);
		return r;
	}

	/** Releases the drawing. */
	public void a() {
		strokes.clear();
		lengths.clear();
		down = false;
	}
}
