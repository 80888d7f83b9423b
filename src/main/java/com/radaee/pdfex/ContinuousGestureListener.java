/*
 * Turns gestures on a ContinuousView into view actions by reading and writing the view's fields
 * directly (state, tapHit, annot, annotRect, scrollVelocity, flingOffset), so the listener holds
 * no state of its own. A double tap zooms around the touch point. A single tap in sta_hold looks
 * for an annotation on a visible page. Depending on the annotation, it then changes it at once,
 * hands it to the annotation listener for text or option editing, offers a popup, or reports a
 * plain tap. A long press starts text selection, and a fling sets scrollVelocity, which the fling
 * steps of ScrollMessageHandler then use up.
 */
package com.radaee.pdfex;

import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Global;

class ContinuousGestureListener extends GestureDetector.SimpleOnGestureListener {
    final ContinuousView view;

    ContinuousGestureListener(ContinuousView view) { this.view = view; }

    /**
     * Returning false leaves all tap handling to onSingleTapUp. GestureDetector calls
     * onSingleTapUp on every up, including the first tap of a double tap.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) { return false; }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // The target zoom is the current ratio plus Global.h, so each double tap steps further in.
        // For example, scale 3 over baseScale 2 gives a ratio of 1.5 and a target of 1.5 +
        // Global.h.
        float ratio = view.scale / view.baseScale;
        view.zoomAt(ratio + Global.h, e.getX(), e.getY(), false);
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
        boolean ret = false;
        // Taps count only from sta_hold and never while a fling is running. Otherwise the final
        // else clears tapHit and resets state, and the tap is not consumed.
        if (view.state == TouchState.sta_hold && !view.isFlinging()) {
            // hitTest works in document coordinates, so the screen point is shifted by the current
            // scroll first.
            view.tapHit = view.hitTest(
                view.scrollX + (int)e.getX(),
                view.scrollY + (int)e.getY()
            );
            // Only pages that have a tile can be hit, and tiles are indexed from firstPage. For
            // example, firstPage 5 with visibleCount 3 covers pages 5 to 7, and page 7 maps to
            // tiles[2].
            if(view.tapHit.page >= view.firstPage && view.tapHit.page < view.firstPage + view.visibleCount) {
                view.annotPaint.setStyle(Paint.Style.STROKE);
                view.annotPaint.setColor(Global.d);
                // x is made relative to the page's left edge less half the gap, while y is only
                // shifted by scroll and half the gap. For example, tap x 100, scrollX 400, page
                // left 450 and gap 20 give 100 + 400 - 450 - 10 = 40.
                float pageX = (e.getX() + view.scrollX) - view.getPageLeft(view.tapHit.page) - view.pageGap / 2;
                view.annot = view.tiles[view.tapHit.page - view.firstPage].getAnnotAt(pageX, (e.getY() + view.scrollY) - view.pageGap / 2);
                // annotRect is kept in tile screen terms for drawing the highlight around the
                // tapped annotation.
                if (view.annot != null) {
                    view.annotRect = view.tiles[view.tapHit.page - view.firstPage].toScreenRect(view.annot.b());
                    if (view.annot != null) {
                        view.state = TouchState.sta_annot;
                        if (view.annotListener != null) {
                            PageTile tile = view.tiles[view.tapHit.page - view.firstPage];
                            // All three values are read once, before branching, so each branch
                            // tests the same snapshot.
                            int textType = view.annot.k();
                            int optionCount = view.annot.n();
                            int checkState = view.annot.p();
                            // The same order applies as in PageGestureListener: checkState, then
                            // textType, then optionCount, and only when editing is enabled.
                            if (view.renderThread.isEditEnabled() && checkState >= 0) {
                                // checkState 0 calls a(true), 1 calls a(false), and 2 or 3 call
                                // q(). Other non-negative values change nothing, but the tile is
                                // still refreshed and the annotation ended.
                                switch (checkState) {
                                    case 0:
                                        view.annot.a(true);
                                        break;
                                    case 1:
                                        view.annot.a(false);
                                        break;
                                    case 2:
                                    case 3:
                                        view.annot.q();
                                        break;
                                    default:
                                        break;
                                }
                                // The tile is re-rendered so the change shows. The annotation is
                                // then finished at once, which is why state drops back to
                                // sta_none.
                                view.renderThread.refreshTile(tile);
                                view.annotListener.onAnnotChanged();
                                view.annotListener.onAnnotEnd();
                                view.state = TouchState.sta_none;
                            } else if (view.renderThread.isEditEnabled() && textType > 0) {
                                // a(rect) fills the four-element array, which the tile then
                                // converts to screen terms.
                                float[] rect = new float[4];
                                view.annot.a(rect);
                                float[] box = tile.toScreenRect(rect);
                                // This converts the tile rect back to screen terms by adding page
                                // left and half the gap and subtracting scroll, the reverse of
                                // pageX.
                                view.annotListener.onEditText(textType, view.annot.m(), view.annot.l() * view.scale
                                        , box[0] + view.getPageLeft(view.tapHit.page) - view.scrollX + view.pageGap / 2
                                        , box[1] - view.scrollY + view.pageGap / 2
                                        , box[2] + view.getPageLeft(view.tapHit.page) - view.scrollX + view.pageGap / 2
                                        , box[3] - view.scrollY + view.pageGap / 2);
                            } else if (view.renderThread.isEditEnabled() && optionCount >= 0) {
                                float[] rect = view.tiles[view.tapHit.page - view.firstPage].toScreenRect(view.annot.b());
                                // The array has exactly optionCount entries, filled in order by
                                // a(i); a count of 0 passes an empty list.
                                String[] opts = new String[optionCount];
                                for (int i = 0; i < optionCount; i++)
                                    opts[i] = view.annot.a(i);
                                // The combo rect is mapped to screen terms the same way as the
                                // text box above.
                                view.annotListener.onEditCombo(view.annot.o(), opts
                                        , rect[0] + view.getPageLeft(view.tapHit.page) - view.scrollX + view.pageGap / 2
                                        , rect[1] - view.scrollY + view.pageGap / 2
                                        , rect[2] + view.getPageLeft(view.tapHit.page) - view.scrollX + view.pageGap / 2
                                        , rect[3] - view.scrollY + view.pageGap / 2);
                            } else {
                                // The popup's first flag is true when any of these give a target:
                                // a destPage of 0 or more, any non-null string, or resetForm. The
                                // second flag is true when c() is non-null.
                                int destPage = view.annot.e();
                                String uri = view.annot.f();
                                String launchFile = view.annot.h();
                                String remoteFile = view.annot.i();
                                String namedAction = view.annot.j();
                                String javascript = view.annot.g();
                                boolean resetForm = view.annot.r();
                                String submitTarget = view.annot.t();
                                if (view.renderThread.isEditEnabled()) {
                                    view.annotListener.onAnnotPopup((destPage >= 0 || uri != null || launchFile != null || remoteFile != null || namedAction != null || javascript != null || resetForm || submitTarget != null), (view.annot.c() != null));
                                } else view.reportNoAnnot();
                            }
                        }
                        // The view is repainted for every found annotation, even with no
                        // annotation listener; in that case state stays sta_annot.
                        if (view.viewListener != null) view.viewListener.onInvalidate();
                        ret = true;
                    }
                } else {
                    // With no annotation under the tap, it becomes a plain tap. Without a view
                    // listener, state stays sta_hold and the tap is not consumed.
                    if (view.viewListener != null) {
                        view.state = TouchState.sta_none;
                        view.viewListener.onSingleTap(e.getX(), e.getY());
                        ret = true;
                    }
                }
            } else {
                // The tap fell outside the visible pages, so any earlier hit is dropped.
                view.tapHit = null;
                if (view.viewListener != null) {
                    view.state = TouchState.sta_none;
                    view.viewListener.onSingleTap(e.getX(), e.getY());
                    ret = true;
                }
            }
        } else {
            view.tapHit = null;
            view.state = TouchState.sta_none;
        }
        // true tells GestureDetector the tap was consumed.
        return ret;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

    @Override
    public void onLongPress(MotionEvent e) {
        // Selection also needs selectionEnabled, as well as sta_hold and no fling.
        if (view.state == TouchState.sta_hold && !view.isFlinging() && view.selectionEnabled) {
            int tap_x = view.scrollX + (int) e.getX();
            int tap_y = view.scrollY + (int) e.getY();
            view.tapHit = view.hitTest(tap_x, tap_y);
            if (view.tapHit.page >= view.firstPage && view.tapHit.page < view.firstPage + view.visibleCount) {
                // Old selections on every visible tile are cleared, so only one selection exists
                // at a time.
                for (int i = 0; i < view.visibleCount; i++) view.tiles[i].clearSelection();
                // An active tile lets selection start at once. Otherwise the render thread
                // prepares it and state waits in sta_sel_prepare until ScrollMessageHandler's
                // message 2 moves it to sta_sel.
                if (view.tiles[view.tapHit.page - view.firstPage].isActive()) {
                    view.state = TouchState.sta_sel;
                } else {
                    view.renderThread.prepareSelection(view.tiles[view.tapHit.page - view.firstPage]);
                    view.state = TouchState.sta_sel_prepare;
                }
                // The press point in screen coordinates is kept as the selection anchor.
                view.downX = e.getX();
                view.downY = e.getY();
                if( view.viewListener != null )
                {
                    view.viewListener.onSelectStart();
                    view.viewListener.onInvalidate();
                }
            } else view.state = TouchState.sta_none;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean ret = false;
        if (view.state == TouchState.sta_hold) {
            // flingOffset restarts at 0 for each new fling.
            view.flingOffset = 0;
            float x_dist = e2.getX() - e1.getX();
            // A fast, long horizontal swipe needs |velocityX| of at least 2000 and more than 300
            // pixels of travel. It gets a quarter of the shortfall divisor, /2 instead of /8. For
            // example, velocityX -3000 over -400 pixels sets scrollVelocity to -(int)(Global.i *
            // -1500).
            if ((velocityX >= 2000 || velocityX <= -2000) && (x_dist > 300 || x_dist < -300)) {
                view.scrollVelocity = -(int) (Global.i * velocityX / 2);
                view.state = TouchState.sta_none;
            }
            else {
                // Slower or shorter flings keep only an eighth of the velocity. The sign is
                // inverted in both branches, so a leftward swipe gives a positive scrollVelocity.
                view.scrollVelocity = -(int) (Global.i * velocityX / 8);
                view.state = TouchState.sta_none;
            }
            ret = true;
        }
        return ret;
    }

}
