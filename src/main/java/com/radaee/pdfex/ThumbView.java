/*
 * Draws a horizontal strip of page thumbnails in cells three quarters as wide as the view is tall,
 * rendering each page the first time it is drawn and caching the bitmap. Touch tracking tells a
 * tap from a drag: a drag moves scrollX, clamped to the strip, and a tap maps its x to a cell and
 * asks the listener to go to that page. open() must run before drawing or touch do anything, and
 * close() recycles the cached bitmaps.
 */
package com.radaee.pdfex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

/**
 * The page strip: small renders of the pages side by side, dragged left and right. A tap turns
 * the reader to the page tapped (through the listener); the current page is framed.
 */
public class ThumbView extends View {
    private PdfView viewer = null;
    private ViewListener listener = null;
    /**
     * One slot per page, null until that page is first drawn.
     */
    private Bitmap[] thumbs = new Bitmap[0];
    private int current = 0;
    private int scrollX = 0;
    private float downX, lastX;
    private boolean dragged = false;
    private final Paint paint = new Paint();

    public ThumbView(Context context) {
        super(context);
    }

    public ThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the pages of the viewer's document; taps go to the listener. */
    public void open(PdfView viewer, ViewListener listener) {
        this.viewer = viewer;
        this.listener = listener;
        // close() frees the previous document's thumbnails before the array is replaced.
        close();
        Document doc = viewer.getDocument();
        thumbs = new Bitmap[doc != null ? doc.b() : 0];
        current = viewer.getCurrentPage();
        invalidate();
    }

    /** Frames the page and scrolls it into the strip. */
    public void setPage(int page) {
        current = page;
        int cell = cellWidth();
        if (getWidth() > 0 && (page * cell < scrollX || (page + 1) * cell > scrollX + getWidth()))
            scrollX = clamp(page * cell - (getWidth() - cell) / 2);
        invalidate();
    }

    /** Lets go of the page renders. */
    public void close() {
        for (int i = 0; i < thumbs.length; i++) {
            if (thumbs[i] != null)
                thumbs[i].recycle();
            thumbs[i] = null;
        }
    }

    private int cellWidth() {
        return Math.max(1, getHeight() * 3 / 4);
    }

    private int clamp(int x) {
        // When every cell fits in the view, max is negative and the result is 0.
        int max = thumbs.length * cellWidth() - getWidth();
        return Math.max(0, Math.min(x, max));
    }

    private Bitmap thumb(int page) {
        if (thumbs[page] == null) {
            Document doc = viewer.getDocument();
            if (doc == null)
                return null;
            // A 4 px margin is left on each side of the thumbnail inside its cell.
            int w = cellWidth() - 8;
            int h = getHeight() - 8;
            float s = Math.min(w / doc.b(page), h / doc.c(page));
            Bitmap bmp = Bitmap.createBitmap(Math.max(1, (int) (doc.b(page) * s)), Math.max(1, (int) (doc.c(page) * s)), Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.WHITE);
            Page p = doc.a(page);
            Matrix mat = new Matrix(s, -s, 0, doc.c(page) * s);
            p.a(bmp, mat);
            mat.a();
            p.a();
            thumbs[page] = bmp;
        }
        return thumbs[page];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewer == null || getHeight() <= 8)
            return;
        int cell = cellWidth();
        // Starts at the first cell touching the left edge and stops once a cell begins past the
        // right edge.
        int first = Math.max(0, scrollX / cell);
        for (int i = first; i < thumbs.length && i * cell < scrollX + getWidth(); i++) {
            Bitmap bmp = thumb(i);
            // A null bitmap means the document is gone, so nothing more is drawn.
            if (bmp == null)
                return;
            float x = i * cell - scrollX + (cell - bmp.getWidth()) / 2;
            float y = (getHeight() - bmp.getHeight()) / 2;
            canvas.drawBitmap(bmp, x, y, null);
            if (i == current) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(Color.BLUE);
                // The frame lies 2 px outside the thumbnail, so it does not cover the page.
                canvas.drawRect(x - 2, y - 2, x + bmp.getWidth() + 2, y + bmp.getHeight() + 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewer == null)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // After 10 px of travel the gesture becomes a drag for good, and the lift is not
                // reported as a tap.
                if (Math.abs(event.getX() - downX) > 10)
                    dragged = true;
                if (dragged) {
                    // lastX is updated on every event, so the strip follows the finger step by
                    // step rather than from the press point.
                    scrollX = clamp(scrollX + (int) (lastX - event.getX()));
                    invalidate();
                }
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    // Cell index under the finger; e.g. scrollX 300 and x 100 with 150-wide cells
                    // give page 2.
                    int page = (scrollX + (int) event.getX()) / cellWidth();
                    if (page >= 0 && page < thumbs.length && listener != null)
                        listener.onGotoPage(page);
                }
                return true;
        }
        return false;
    }
}
