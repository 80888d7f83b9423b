/*
 * Collects one ink stroke or one rectangle while the user draws on a page, mirrors it in an
 * android Path for on-screen feedback, and hands it to a PageTile at the end. touch() takes points
 * already relative to the tile origin. draw() paints them back at the tile's offset on the canvas,
 * and addTo() commits them. reset() must run between drawings, or a new stroke joins the old one.
 * The two static helpers apply text edits to the tapped annotation and follow its link.
 */
package com.radaee.pdfex;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import com.radaee.pdf.Global;
import com.radaee.pdf.Ink;

/**
 * The ink or rectangle being drawn on a page, and the annotation edits, as PdfViewBase and
 * SinglePageView share them. Points come in the view's page terms; scale() turns them into the
 * tile terms the ink and the added rectangle take.
 */
class AnnotDrawing {
    /**
     * Created on the first ink touch and kept until reset(), so several down-move-up sequences all
     * go into one Ink.
     */
    Ink ink = null;
    /**
     * {x0, y0, x1, y1}: the press point and the latest point, in no particular order; box() sorts
     * them.
     */
    float[] rect = null;
    final Path path = new Path();

    /**
     * Factor from touch coordinates to the terms Ink and addRect take; it is 1 here, so they use
     * the same coordinates as the path.
     */
    float scale() {
        return 1;
    }

    void reset() {
        ink = null;
        rect = null;
        path.reset();
    }

    /** A touch at (x, y) while drawing ink or a rectangle. */
    void touch(TouchState state, int action, float x, float y) {
        if (state == TouchState.sta_ink) {
            if (ink == null)
                ink = new Ink(Global.c);
            float k = scale();
            if (action == MotionEvent.ACTION_DOWN) {
                ink.onDown(x * k, y * k);
                path.moveTo(x, y);
            } else if (action == MotionEvent.ACTION_MOVE) {
                ink.onMove(x * k, y * k);
                path.lineTo(x, y);
            } else if (action == MotionEvent.ACTION_UP) {
                ink.onUp(x * k, y * k);
                path.lineTo(x, y);
            }
        } else {
            // A new press, or a move that arrives before any press, restarts the rectangle at this
            // point; later moves only shift the second corner.
            if (action == MotionEvent.ACTION_DOWN || rect == null)
                rect = new float[]{x, y, x, y};
            rect[2] = x;
            rect[3] = y;
        }
    }

    /** The rectangle drawn, corners in order, times k. */
    private float[] box(float k) {
        // Sorting each axis gives a valid box whichever way the finger went; e.g. press (50, 80)
        // and release (10, 20) give {10, 20, 50, 80}.
        return new float[]{Math.min(rect[0], rect[2]) * k, Math.min(rect[1], rect[3]) * k,
                Math.max(rect[0], rect[2]) * k, Math.max(rect[1], rect[3]) * k};
    }

    /** Draws the ink or rectangle with the page at (dx, dy) of the canvas. */
    void draw(Canvas canvas, TouchState state, Paint p, float dx, float dy) {
        // save and restore keep the translation from affecting whatever the caller draws next.
        canvas.save();
        canvas.translate(dx, dy);
        if (state == TouchState.sta_ink) {
            p.setColor(Global.b);
            canvas.drawPath(path, p);
        } else if (state == TouchState.sta_rect && rect != null) {
            p.setColor(Global.d);
            float[] b = box(1);
            canvas.drawRect(b[0], b[1], b[2], b[3], p);
        }
        canvas.restore();
    }

    /** Adds the ink or rectangle drawn to the tile; whether the page changed. */
    boolean addTo(PageTile tile, TouchState state) {
        // Returns false when the drawn page has no tile in view or nothing was drawn, so the
        // caller skips both the refresh and the change notice.
        if (tile != null && state == TouchState.sta_ink && ink != null)
            return tile.addInk(ink, 0, 0);
        else if (tile != null && state == TouchState.sta_rect && rect != null)
            return tile.addRect(box(scale()), Global.c);
        return false;
    }

    /** Sets the tapped annotation's subject and content. */
    static void setText(com.radaee.pdf.c annot, String subject, String content, AnnotListener listener) {
        if (annot == null)
            return;
        annot.setSubject(subject);
        annot.setContent(content);
        if (listener != null)
            listener.onAnnotChanged();
    }

    /** Follows a tapped link: to its page, else to its URI. */
    static void openLink(PdfView view, com.radaee.pdf.c annot, ViewListener listener) {
        // A non-negative annot.e() is passed to gotoPage; otherwise annot.f() goes to the listener
        // as a URI.
        if (annot != null && annot.e() >= 0)
            view.gotoPage(annot.e());
        else if (annot != null && listener != null)
            listener.onOpenUri(annot.f());
    }
}
