/*
 * Lays every page out left to right in one row, scaled by fitToView so the largest page fits the
 * view, and scrolls along that row: page jumps set the left edge and fling steps change scrollX
 * only.
 */
package com.radaee.pdfex;

import android.view.GestureDetector;

/**
 * The horizontal view: all pages side by side, each fitted to the view, scrolled left and right
 * by drag and fling.
 */
public class ContinuousView extends PdfViewBase {
    @Override
    GestureDetector.OnGestureListener createGestureListener() {
        return new ContinuousGestureListener(this);
    }

    /** Places the pages side by side, fitted to the view. */
    @Override
    void layout() {
        int n = document.b();
        float maxH = fitToView(n)[1];
        int x = 0;
        for (int i = 0; i < n; i++) {
            pageLeft[i] = x;
            pageTop[i] = 0;
            x += pageWidth[i] + pageGap;
        }
        docWidth = x;
        // The row is as tall as the tallest scaled page plus one gap.
        docHeight = (int) (maxH * scale) + pageGap;
    }

    @Override
    void scrollToPage(int page) {
        moveTo(pageLeft[page], scrollY);
    }

    @Override
    void flingBy(int d) {
        scrollTo(scrollX + d, scrollY);
    }
}
