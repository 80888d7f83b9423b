/*
 * Turns gestures on a SinglePageView into page turns, zoom steps, annotation taps and selection
 * start. It works directly on the view's zoom, pageIndex, state and touch fields. Drag scrolling
 * is not handled here: onScroll and onFling return false, and SinglePageView.onTouch does the
 * scrolling itself.
 */
package com.radaee.pdfex;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SinglePageGestureListener extends GestureDetector.SimpleOnGestureListener {
    final SinglePageView view;

    SinglePageGestureListener(SinglePageView view) { this.view = view; }


    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) { return false; }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Zoom steps by 0.5 and wraps once it exceeds 3: 1.5, 2, 2.5, 3, then 3.5 becomes 1.5
        // again.
        view.zoom += 0.5f;
        if (view.zoom > 3) view.zoom = 1.5f;
        int page = view.pageIndex;
        // gotoPage ignores the current page, so pageIndex is set to -1 first to force the page to
        // be rebuilt at the new zoom.
        view.pageIndex = -1;
        view.gotoPage(page);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) { return false; }

    @Override
    public boolean onDown(MotionEvent e) { return false; }

    @Override
    public void onShowPress(MotionEvent e) { }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean ret = true;
        float x = e.getX();
        float y = e.getY();
        // This box covers the left arrow drawn by SinglePageView.draw: x between 4 and 44, and y
        // within 40 of the middle. For example, viewHeight 800 gives y between 360 and 440.
        if (x > 4 && x < 44 && y > view.viewHeight / 2 - 40 && y < view.viewHeight / 2 + 40) {
            view.state = TouchState.sta_none;
            view.previousPage();
        } else if (x < view.viewWidth -4 && x > view.viewWidth - 44 && y > view.viewHeight / 2 - 40 && y < view.viewHeight / 2 + 40) {
            view.state = TouchState.sta_none;
            view.nextPage();
        } else if (view.tapAnnot(x, y)) {
            if (view.viewListener != null) view.viewListener.onInvalidate();
        } else if (view.viewListener != null) {
            view.state = TouchState.sta_none;
            view.viewListener.onSingleTap(e.getX(), e.getY());
        } else ret = false;
        return ret;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

    @Override
    public void onLongPress(MotionEvent e) {
        // A long press starts selection only while the tile is not rendering.
        if (view.state == TouchState.sta_hold && !view.tile.isRendering() && view.selectionEnabled) {
            view.state = TouchState.sta_sel;
            // The press point becomes the selection anchor that handleSelectionDrag and markup
            // use.
            view.touchX = e.getX();
            view.touchY = e.getY();
            if( view.viewListener != null )
            {
                view.viewListener.onSelectStart();
                view.viewListener.onInvalidate();
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }

}
