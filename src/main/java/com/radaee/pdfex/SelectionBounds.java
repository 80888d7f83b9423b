/*
 * PdfViewBase.draw sets canvas before it passes the bounds to onDrawSelection, so the listener
 * draws straight onto the view.
 */
package com.radaee.pdfex;

import android.graphics.Canvas;

/**
 * The first and last character box of a text selection in view terms, and the canvas they are
 * drawn on.
 */
public class SelectionBounds {
    public float left, top, right, bottom;
    public Canvas canvas;
}
