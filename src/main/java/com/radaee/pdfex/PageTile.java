/*
 * Holds one page's render state: the page object, a matrix built from the scale, a dib handle
 * sized to the tile, and the current text selection. The constructors fill these only when
 * doc.c(pageNo) * s is positive and doc.a(pageNo) returns a page. Otherwise page stays null and
 * the null-guarded methods do nothing. render fills the dib, while cancelRender and waitReady poll
 * page.c() in 10 ms steps, and drawToBitmap hands the dib to Global.drawToBmp. selStart and selEnd
 * hold one of two encodings depending on which setter wrote them: packed line and character, or a
 * single index. release or releaseBuffers frees the matrix and dib.
 */
package com.radaee.pdfex;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Ink;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

public class PageTile {
    protected Page page = null;
    protected float scale = 1.0f;
    /**
     * Built as Matrix(s, -s, 0, scaledHeight); every point or rect conversion here passes it to
     * Global.a, Global.b or Global.c.
     */
    protected Matrix matrix = null;
    /**
     * Handle from Global.dibGet; 0 means none, which waitBitmapReleased polls for and both release
     * methods set after Global.dibFree.
     */
    protected int dib = 0;
    protected int bitmapWidth = 0;
    protected int bitmapHeight = 0;

    private boolean active = false;
    /**
     * -1 in either bound means no selection; getSelectionBounds, getSelectionBoundsAt,
     * getSelectedText and getTextBetween all return null while it holds.
     */
    private int selStart = -1;
    private int selEnd = -1;
    /**
     * Set by cancelRender and cleared by render or cancelRender; volatile, so a write on one
     * thread is seen by the other thread's loop.
     */
    private volatile boolean abortRequested = false;
    /**
     * Milliseconds spent in the last render call, updated only when Global.o is true.
     */
    public long renderTime = 0;

    /**
     * Height is 20 plus page.a(width - 20, s, true), truncated, matching the 10 px margin on each
     * side used by drawAtOrigin and the selection code. Example: width 1080 and a result of 1500.7
     * give a 1080 x 1520 dib.
     */
    protected PageTile(Document doc, int pageNo, float s, int width) {
        float scaledHeight = doc.c(pageNo) * s;
        if (scaledHeight > 0) {
            scale = s;
            page = doc.a(pageNo);
            // A null page also leaves matrix and dib unset, so the tile stays empty.
            if (page != null) {
                matrix = new Matrix(s, -s, 0, scaledHeight);
                int height = 20 + (int) page.a(width - 20, s, true);
                dib = Global.dibGet(0, width, height);
                bitmapWidth = width;
                bitmapHeight = height;
            }
        }
    }

    /**
     * Same set-up as the other constructor, but the dib takes the caller's height as given.
     */
    protected PageTile(Document doc, int pageNo, float s, int width, int height) {
        float scaledHeight = doc.c(pageNo) * s;
        if (scaledHeight > 0) {
            scale = s;
            page = doc.a(pageNo);
            if (page != null) {
                matrix = new Matrix(s, -s, 0, scaledHeight);
                dib = Global.dibGet(0, width, height);
                bitmapWidth = width;
                bitmapHeight = height;
            }
        }
    }

    // returns the nearest character packed as (line << 20) | char, or -1 if there is no text
    private int findCharIndex(float x, float y) {
        int lineCount = page.f();
        if (lineCount <= 0)
            return -1;
        int ret = 0;
        // Removes the same 10 px margin that getSelectionBounds adds back when drawing, so the
        // point lines up with the character rects.
        x -= 10;
        y -= 10;
        float[] rect = new float[4];
        float dst_min = 1.0e8f;
        for (int i = 0; i < lineCount; i++) {
            int charCount = page.c(i);
            for (int j = 0; j < charCount; j++) {
                page.a(i, j, rect);
                // The distance is the gap outside the rect on each axis, averaged, and is 0 when
                // the point is inside. Example: x 50, y 5 and rect [60, 0, 70, 10] give (10 + 0) /
                // 2 = 5.
                float dst_left = x < rect[0] ? rect[0] - x : (x > rect[2] ? x - rect[2] : 0);
                float dst_top = y < rect[1] ? rect[1] - y : (y > rect[3] ? y - rect[3] : 0);
                float dst = (dst_left + dst_top) / 2;
                // The strict comparison keeps the earliest character among equal distances; an
                // exact hit returns at once.
                if (dst_min > dst) {
                    ret = (i << 20) | j;
                    if (dst == 0)
                        return ret;
                    dst_min = dst;
                }
            }
        }
        return ret;
    }

    protected com.radaee.pdf.c getAnnotAt(float vx, float vy) {
        if (page == null)
            return null;
        float[] screen_buf = new float[2];
        float[] page_buf = new float[2];
        screen_buf[0] = vx;
        screen_buf[1] = vy;
        // The point goes through Global.a with matrix before page.a does the lookup, so vx and vy
        // must already be relative to this tile.
        Global.a(matrix, screen_buf, page_buf);
        return page.a(page_buf[0], page_buf[1]);
    }

    protected void drawAtOrigin() {
        page.a(dib, 10.0f, 10.0f);
    }

    protected void drawToBitmap(int bitmap, int dx, int dy) {
        Global.drawToBmp(bitmap, dib, dx, dy);
    }

    protected void setSelectionRange(float[] s, float[] e) {
        // Runs only after activate. Both points go through Global.a and page.a to single indices
        // and are ordered so start <= end. Each then passes through page.b, with -1 for the start
        // and 1 for the end. getSelectionBoundsAt and getSelectedText read this single-index form.
        if (active) {
            float[] ps = new float[2];
            float[] pe = new float[2];
            Global.a(matrix, s, ps);
            Global.a(matrix, e, pe);
            selStart = page.a(ps);
            selEnd = page.a(pe);
            if (selStart > selEnd) {
                int temp = selStart;
                selStart = selEnd;
                selEnd = temp;
            }
            selStart = page.b(selStart, -1);
            selEnd = page.b(selEnd, 1);
        }
    }

    protected boolean markSelection(int type) {
        boolean ret = false;
        // Needs start strictly below end, so an equal pair is left untouched. Otherwise the
        // selection is cleared after the call whether or not page.a succeeded.
        if (page != null && selStart < selEnd) {
            ret = page.a(selStart, selEnd, type);
            selEnd = -1;
            selStart = -1;
        }
        return ret;
    }

    protected boolean addInk(Ink shape, float fx, float fy) {
        if (page == null)
            return false;
        return page.a(matrix, shape, fx, fy);
    }

    protected boolean addRect(float[] rect, float width) {
        if (page != null)
            return page.a(matrix, rect, width, Global.d, 0);
        return false;
    }

    protected float[] transformRect(float[] src) {
        float[] ret = new float[4];
        Global.c(matrix, src, ret);
        return ret;
    }

    protected SelectionBounds getSelectionBounds(int bmp) {
        if (selStart < 0 || selEnd < 0)
            return null;
        float[] cur_rect = new float[4];
        float[] rect = new float[4];
        int sel_start = selStart;
        int sel_end = selEnd;
        int line_start = sel_start >> 20;
        sel_start &= 0xfffff;
        int line_end = sel_end >> 20;
        sel_end &= 0xfffff;
        boolean first = true;
        // Every line before the last one runs to its final character, page.c(i) - 1.
        for (int i = line_start; i <= line_end; i++) {
            int char_end = (i == line_end) ? sel_end : page.c(i) - 1;
            // The first selected character seeds the running rect and is skipped by the inner
            // loop. sel_start is reset to 0 after each line, so later lines start at their first
            // character.
            if (first) {
                page.a(i, sel_start, rect);
                cur_rect[0] = rect[0];
                cur_rect[1] = rect[1];
                cur_rect[2] = rect[2];
                cur_rect[3] = rect[3];
                sel_start += 1;
                first = false;
            }
            for (int j = sel_start; j <= char_end; j++) {
                page.a(i, j, rect);
                float halfHeight = (rect[3] - rect[1]) / 2;
                // Characters merge when their top and bottom match exactly and they lie within
                // half a character height horizontally. Example: running [10, 0, 20, 8] and next
                // [23, 0, 30, 8] give half height 4; 24 > 23 and 6 < 30, so the rect widens to
                // [10, 0, 30, 8].
                if (cur_rect[1] == rect[1] && cur_rect[3] == rect[3] && cur_rect[2] + halfHeight > rect[0] && cur_rect[0] - halfHeight < rect[2]) {
                    if (cur_rect[0] > rect[0])
                        cur_rect[0] = rect[0];
                    if (cur_rect[2] < rect[2])
                        cur_rect[2] = rect[2];
                } else {
                    // A break draws the finished run, shifted by the 10 px margin, and starts a
                    // new run from this character.
                    Global.drawRect(bmp, Global.e, (int) (10.0f + cur_rect[0]), (int) (10.0f + cur_rect[1]), (int) (cur_rect[2] - cur_rect[0]), (int) (cur_rect[3] - cur_rect[1]), 0);
                    cur_rect[0] = rect[0];
                    cur_rect[1] = rect[1];
                    cur_rect[2] = rect[2];
                    cur_rect[3] = rect[3];
                }
            }
            sel_start = 0;
        }
        // Only breaks draw inside the loop, so the last run is drawn here.
        Global.drawRect(bmp, Global.e, (int) (10.0f + cur_rect[0]), (int) (10.0f + cur_rect[1]), (int) (cur_rect[2] - cur_rect[0]), (int) (cur_rect[3] - cur_rect[1]), 0);
        SelectionBounds ret = new SelectionBounds();
        // The locals were changed by the loop, so the bounds are unpacked again from the fields:
        // left and top from the first character, right and bottom from the last, each plus 10.
        sel_start = selStart;
        sel_end = selEnd;
        line_start = sel_start >> 20;
        sel_start &= 0xfffff;
        line_end = sel_end >> 20;
        sel_end &= 0xfffff;
        page.a(line_start, sel_start, cur_rect);
        ret.left = cur_rect[0] + 10;
        ret.top = cur_rect[1] + 10;
        page.a(line_end, sel_end, cur_rect);
        ret.right = cur_rect[2] + 10;
        ret.bottom = cur_rect[3] + 10;
        return ret;
    }

    protected SelectionBounds getSelectionBoundsAt(int bmp, int dx, int dy) {
        // Reads the single-index form from setSelectionRange, so it also requires active. Runs
        // merge as in getSelectionBounds, but each rect goes through Global.b with matrix and is
        // offset by dx and dy instead of the fixed 10 px.
        if (selStart < 0 || selEnd < 0 || !active)
            return null;
        float[] charRect = new float[4];
        float[] cur_rect = new float[4];
        float[] rect = new float[4];
        page.a(selStart, charRect);
        cur_rect[0] = charRect[0];
        cur_rect[1] = charRect[1];
        cur_rect[2] = charRect[2];
        cur_rect[3] = charRect[3];
        for (int i = selStart + 1; i <= selEnd; i++) {
            page.a(i, charRect);
            float halfHeight = (charRect[3] - charRect[1]) / 2;
            if (cur_rect[1] == charRect[1] && cur_rect[3] == charRect[3] && cur_rect[2] + halfHeight > charRect[0] && cur_rect[0] - halfHeight < charRect[2]) {
                if (cur_rect[0] > charRect[0])
                    cur_rect[0] = charRect[0];
                if (cur_rect[2] < charRect[2])
                    cur_rect[2] = charRect[2];
            } else {
                Global.b(matrix, cur_rect, rect);
                Global.drawRect(bmp, Global.e, (int) (dx + rect[0]), (int) (dy + rect[1]), (int) (rect[2] - rect[0]), (int) (rect[3] - rect[1]), 0);
                cur_rect[0] = charRect[0];
                cur_rect[1] = charRect[1];
                cur_rect[2] = charRect[2];
                cur_rect[3] = charRect[3];
            }
        }
        Global.b(matrix, cur_rect, rect);
        Global.drawRect(bmp, Global.e, (int) (dx + rect[0]), (int) (dy + rect[1]), (int) (rect[2] - rect[0]), (int) (rect[3] - rect[1]), 0);
        SelectionBounds ret = new SelectionBounds();
        page.a(selStart, charRect);
        Global.b(matrix, charRect, rect);
        ret.left = dx + rect[0];
        ret.top = dy + rect[1];
        page.a(selEnd, charRect);
        Global.b(matrix, charRect, rect);
        ret.right = dx + rect[2];
        ret.bottom = dy + rect[3];
        return ret;
    }

    /**
     * Makes the same page.a(dib) call that cancelRender ends with.
     */
    protected void unlockBitmap() {
        if (page != null)
            page.a(dib);
    }

    /**
     * Writes the packed form with start and end ordered, and has no active check. On a page with
     * no text both bounds become -1, which the getters treat as no selection.
     */
    protected void setSelectionByPoint(float[] ls, float[] le) {
        selStart = findCharIndex(ls[0], ls[1]);
        selEnd = findCharIndex(le[0], le[1]);
        if (selStart > selEnd) {
            int temp = selStart;
            selStart = selEnd;
            selEnd = temp;
        }
    }

    protected float[] toScreenRect(float[] pdf_rect) {
        float[] ret = new float[4];
        Global.b(matrix, pdf_rect, ret);
        return ret;
    }

    protected void render() {
        if (page != null) {
            // Both branches do the same work; only this one times it into renderTime.
            if (Global.o) {
                long start = System.currentTimeMillis();
                // When page.c() is false afterwards, page.a() follows unless cancelRender asked to
                // abort. In that case the flag is cleared instead, which ends cancelRender's wait
                // loop.
                page.a(dib, matrix);
                if (!page.c()) {
                    if (!abortRequested)
                        page.a();
                    else
                        abortRequested = false;
                }
                renderTime = System.currentTimeMillis() - start;
            } else {
                page.a(dib, matrix);
                if (!page.c()) {
                    if (!abortRequested)
                        page.a();
                    else
                        abortRequested = false;
                }
            }
        }
    }

    /**
     * Polls page.c() every 10 ms. The method is synchronized because Object.wait needs the
     * monitor, and an exception ends the wait.
     */
    protected synchronized void waitReady() {
        if (page != null)
            try {
                while (true) {
                    if (page.c())
                        break;
                    wait(10L);
                }
            } catch (Exception e) {
            }
    }

    protected synchronized void cancelRender() {
        if (page != null) {
            if (!page.c()) {
                // Calls page.b and raises abortRequested, then polls every 10 ms until page.c()
                // turns true or render clears the flag. page.a(dib) runs whether or not a render
                // was in progress.
                try {
                    page.b();
                    abortRequested = true;
                    while (!page.c() && abortRequested)
                        wait(10L);
                    abortRequested = false;
                } catch (Exception e) {
                }
            }
            page.a(dib);
        }
    }

    protected void pauseRender() {
        if (page != null)
            page.b();
    }

    /**
     * True while page.c() is false.
     */
    protected boolean isRendering() {
        return page != null && !page.c();
    }

    /**
     * Unlike releaseBuffers, also calls page.a() and resets active; once page is null a second
     * call does nothing.
     */
    protected void release() {
        if (page != null) {
            if (page != null)
                page.a();
            if (matrix != null)
                matrix.a();
            if (dib != 0)
                Global.dibFree(dib);
            page = null;
            matrix = null;
            dib = 0;
            active = false;
        }
    }

    /**
     * Calls page.d() at most once until release clears active. The flag gates setSelectionRange,
     * getSelectionBoundsAt and getSelectedText.
     */
    protected void activate() {
        if (!active) {
            page.d();
            active = true;
        }
    }

    protected boolean isActive() {
        return active;
    }

    protected String getSelectedText() {
        if (selStart < 0 || selEnd < 0 || !active)
            return null;
        // selEnd is inclusive, as in getSelectionBoundsAt's loop, so one past it is passed.
        return page.a(selStart, selEnd + 1);
    }

    protected void clearSelection() {
        selEnd = -1;
        selStart = -1;
    }

    /**
     * Unlike render, this calls page.a() every time and ignores abortRequested.
     */
    protected void redraw() {
        if (page != null) {
            page.b(dib, matrix);
            page.a();
        }
    }

    /**
     * Frees matrix and dib and drops page without calling page.a() or changing active.
     */
    protected void releaseBuffers() {
        if (page != null) {
            if (matrix != null)
                matrix.a();
            if (dib != 0)
                Global.dibFree(dib);
            page = null;
            matrix = null;
            dib = 0;
        }
    }

    /**
     * Polls every 10 ms until dib is 0. It returns at once for a tile whose constructor left dib
     * at 0.
     */
    protected synchronized void waitBitmapReleased() {
        try {
            while (true) {
                if (dib != 0) {
                    wait(10L);
                    continue;
                }
                break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unpacks both bounds of the packed form into line and character for page.a; there is no
     * active check.
     */
    protected String getTextBetween() {
        if (selStart < 0 || selEnd < 0)
            return null;
        return page.a(selStart >> 20, selStart & 0xFFFFF, selEnd >> 20, selEnd & 0xFFFFF);
    }
}
