/*
 * Gives every page an equal slot at least as wide as the view and centres the page in it, so the
 * view can snap from slot to slot. onDrag follows the finger horizontally. onDragEnd picks a turn
 * and sets sta_scroll, which isFlinging reports, so the base ticker keeps running while
 * scrollRemainder is used up. currentTile follows currentPage after every move or page change.
 */
package com.radaee.pdfex;

import android.os.Handler;
import android.view.GestureDetector;

/**
 * One page at a time: each page fitted to the view in a slot of the view's width. A drag moves
 * the page; a fling, or a drag over a quarter of the width, turns to the next or previous page,
 * anything less goes back.
 */
public class PageView extends PdfViewBase {
    int currentTile = 0;
    int scrollRemainder = 0;
    int scrollDelay = 0;
    PageHit longPressHit = null;

    @Override
    Handler createHandler() {
        return new PdfMessageHandler(this);
    }

    @Override
    GestureDetector.OnGestureListener createGestureListener() {
        return new PageGestureListener(this);
    }

    @Override
    void layout() {
        int n = document.b();
        float[] max = fitToView(n);
        // Example: a view 1000 wide, a widest scaled page of 600 and a gap of 4 give a 1000 slot;
        // a 600-wide page in slot 2 starts at 2000 + (1000 - 600 - 4) / 2 = 2198.
        int slot = Math.max(viewWidth, (int) (max[0] * scale) + pageGap);
        for (int i = 0; i < n; i++) {
            pageLeft[i] = i * slot + (slot - pageWidth[i] - pageGap) / 2;
            pageTop[i] = 0;
        }
        docWidth = n * slot;
        docHeight = (int) (max[1] * scale) + pageGap;
    }

    int slotLeft(int page) {
        // docWidth is n equal slots, so dividing it by the page count gives the slot width back;
        // max(1, ...) prevents a division by zero before layout.
        return page * (docWidth / Math.max(1, pageLeft.length));
    }

    @Override
    void scrollToPage(int page) {
        moveTo(slotLeft(page), scrollY);
    }

    @Override
    void moveTo(int x, int y) {
        super.moveTo(x, y);
        // Index of the current page within tiles, clamped to the tiles in view and never below 0.
        currentTile = Math.max(0, Math.min(currentPage, firstPage + visibleCount - 1) - firstPage);
    }

    @Override
    void setCurrentPage(int page) {
        super.setCurrentPage(page);
        currentTile = Math.max(0, Math.min(currentPage, firstPage + visibleCount - 1) - firstPage);
    }

    /** Distance to scroll for a turn in direction dir (-1 previous, 1 next, 0 back to the page). */
    int pageTurn(int dir) {
        // The target page is clamped to the document, so a turn past the first or last page
        // becomes a return to that page's own slot.
        int page = Math.max(0, Math.min(pageLeft.length - 1, currentPage + dir));
        return slotLeft(page) - scrollX;
    }

    @Override
    boolean isFlinging() {
        return state == TouchState.sta_scroll;
    }

    @Override
    void onDrag(float x, float y) {
        moveTo((int) (holdX + downX - x), scrollY);
    }

    @Override
    void onDragEnd() {
        int d = scrollX - slotLeft(currentPage);
        // Example: a view 800 wide gives a threshold of 200; a drag 250 px past the current slot's
        // left edge turns to the next page, while 150 px springs back.
        int dir = d > viewWidth / 4 ? 1 : (d < -viewWidth / 4 ? -1 : 0);
        scrollRemainder = pageTurn(dir);
        // A distance of zero means the view already sits on the slot, so no animation starts.
        if (scrollRemainder != 0) {
            state = TouchState.sta_scroll;
            startTicker();
        }
    }

    /** The hit of a view point, or null when it is nearest a page that is not shown. */
    static PageHit hitTest(PageView v, float x, float y) {
        PageHit hit = v.hitTest(v.scrollX + (int) x, v.scrollY + (int) y);
        return hit.tile != null ? hit : null;
    }
}
