/*
 * Maps GestureDetector callbacks onto a PdfViewBase's touch state machine. A single tap hit-tests
 * the page, looks up an annotation through its tile, and then toggles a check field, asks
 * annotListener to edit a text or choice field, or shows a popup. A tap that hits no annotation
 * goes to viewListener.onSingleTap. A long press starts text selection on the touched page, a
 * fling sets scrollVelocity, and a double tap zooms. All of this works by reading and writing the
 * owner's fields, so state, tiles, firstPage and visibleCount must be set before events arrive.
 */
package com.radaee.pdfex;

import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Global;

/**
 * Gesture callbacks that act directly on the owner's fields. Single tap, long press and fling only
 * react while state is sta_hold; double tap is not gated.
 */
class ViewGestureListener extends GestureDetector.SimpleOnGestureListener {
    final PdfViewBase owner;

    ViewGestureListener(PdfViewBase v) { this.owner = v; }

    public boolean onDown(MotionEvent event) { return false; }

    public void onShowPress(MotionEvent event) { return;
    }

    public boolean onSingleTapUp(MotionEvent event) {
        boolean ret = false;
        // Taps during animation or outside sta_hold only clear tapHit.
        if (this.owner.state == TouchState.sta_hold && !this.owner.isFlinging()) {
            // Hit testing uses content coordinates: the scroll offset plus the touch point.
            this.owner.tapHit = this.owner.hitTest(this.owner.scrollX + (int)event.getX(), this.owner.scrollY + (int)event.getY());
            // tiles is indexed by page - firstPage, so only pages inside the visible window
            // may be touched; anything else would index out of range.
            if (this.owner.tapHit.page >= this.owner.firstPage && this.owner.tapHit.page < this.owner.firstPage + this.owner.visibleCount) {
                this.owner.annotPaint.setStyle(Paint.Style.STROKE);
                this.owner.annotPaint.setARGB(0xff, 0, 0, 0);
                // Tap y in tile-local coordinates. Example: scrollY 1000, tap y 200, page offset
                // 900, pageGap 20 gives py = 1000 + 200 - 900 - 10 = 290.
                float py = this.owner.scrollY + event.getY() - PdfViewBase.pageOffset(this.owner, this.owner.tapHit.page) - this.owner.pageGap / 2;
                // The x argument is shifted the same way as py: scroll added and half the gap
                // removed.
                this.owner.annot = this.owner.tiles[this.owner.tapHit.page - this.owner.firstPage].getAnnotAt(event.getX() + this.owner.scrollX - this.owner.pageGap / 2, py);
                if (this.owner.annot != null) {
                    // annotRect holds the rect from toScreenRect without the scroll, page offset
                    // or gap that the popup edges below add.
                    this.owner.annotRect = this.owner.tiles[this.owner.tapHit.page - this.owner.firstPage].toScreenRect(this.owner.annot.b());
                    this.owner.state = TouchState.sta_annot;
                    if (this.owner.annotListener != null) {
                        PageTile tile = this.owner.tiles[this.owner.tapHit.page - this.owner.firstPage];
                        int textType = this.owner.annot.k();
                        int optionCount = this.owner.annot.n();
                        int checkState = this.owner.annot.p();
                        // The branches are tried in order: a check box or radio button wins over
                        // a text field, and a text field over a choice field. A check applied
                        // ends the annotation state at once, so no popup follows.
                        if (this.owner.renderThread.isEditEnabled() && checkState >= 0) {
                            // checkState picks the call: 0 gives a(true), 1 gives a(false), and 2
                            // or 3 give q(). Any other value makes no call but still refreshes the
                            // tile and ends the annotation.
                            switch (checkState) {
                                case 0:
                                    this.owner.annot.a(true);
                                    break;
                                case 1:
                                    this.owner.annot.a(false);
                                    break;
                                case 2:
                                case 3:
                                    this.owner.annot.q();
                                    break;
                            }
                            // The tile is refreshed before the listener hears of the change.
                            this.owner.renderThread.refreshTile(tile);
                            this.owner.annotListener.onAnnotChanged();
                            this.owner.annotListener.onAnnotEnd();
                            this.owner.state = TouchState.sta_none;
                        } else if (this.owner.renderThread.isEditEnabled() && textType > 0) {
                            float[] rect = new float[4];
                            this.owner.annot.a(rect);
                            float[] box = tile.toScreenRect(rect);
                            // Each popup edge is the tile rect moved into view space: scroll
                            // removed, page offset and half the gap added. The third argument
                            // is scaled by the current zoom.
                            this.owner.annotListener.onEditText(textType, this.owner.annot.m(), this.owner.annot.l() * this.owner.scale, box[0] - this.owner.scrollX + this.owner.pageGap / 2, box[1] + PdfViewBase.pageOffset(this.owner, this.owner.tapHit.page) - this.owner.scrollY + this.owner.pageGap / 2, box[2] - this.owner.scrollX + this.owner.pageGap / 2, box[3] + PdfViewBase.pageOffset(this.owner, this.owner.tapHit.page) - this.owner.scrollY + this.owner.pageGap / 2);
                        } else if (this.owner.renderThread.isEditEnabled() && optionCount >= 0) {
                            // Takes its rect from annot.b(), the same source as annotRect, rather
                            // than the a(rect) used for text fields.
                            float[] rect = this.owner.tiles[this.owner.tapHit.page - this.owner.firstPage].toScreenRect(this.owner.annot.b());
                            // optionCount is already checked to be non-negative; zero gives an
                            // empty choice array.
                            String[] opts = new String[optionCount];
                            for (int i = 0; i < optionCount; i++)
                                opts[i] = this.owner.annot.a(i);
                            this.owner.annotListener.onEditCombo(this.owner.annot.o(), opts, rect[0] - this.owner.scrollX + this.owner.pageGap / 2, rect[1] + PdfViewBase.pageOffset(this.owner, this.owner.tapHit.page) - this.owner.scrollY + this.owner.pageGap / 2, rect[2] - this.owner.scrollX + this.owner.pageGap / 2, rect[3] + PdfViewBase.pageOffset(this.owner, this.owner.tapHit.page) - this.owner.scrollY + this.owner.pageGap / 2);
                        } else {
                            // The popup's first argument is true when any of eight values is set:
                            // a destPage of 0 or more, any of the six strings non-null, or
                            // resetForm.
                            int destPage = this.owner.annot.e();
                            String uri = this.owner.annot.f();
                            String launchFile = this.owner.annot.h();
                            String remoteFile = this.owner.annot.i();
                            String namedAction = this.owner.annot.j();
                            String javascript = this.owner.annot.g();
                            boolean resetForm = this.owner.annot.r();
                            String submitTarget = this.owner.annot.t();
                            // When editing is off, reportNoAnnot is called instead of the popup.
                            if (this.owner.renderThread.isEditEnabled())
                                this.owner.annotListener.onAnnotPopup(destPage >= 0 || uri != null || launchFile != null || remoteFile != null || namedAction != null || javascript != null || resetForm || submitTarget != null, this.owner.annot.c() != null);
                            else
                                this.owner.reportNoAnnot();
                        }
                    }
                    // A redraw is requested whenever an annotation was hit, even if annotListener
                    // is null.
                    if (this.owner.viewListener != null)
                        this.owner.viewListener.onInvalidate();
                    ret = true;
                } else if (this.owner.viewListener != null) {
                    this.owner.state = TouchState.sta_none;
                    this.owner.viewListener.onSingleTap(event.getX(), event.getY());
                    ret = true;
                }
            } else {
                // A hit outside the loaded window clears tapHit and resets state.
                this.owner.tapHit = null;
                this.owner.state = TouchState.sta_none;
            }
        } else
            this.owner.tapHit = null;
        return ret;
    }

    /**
     * Drag scrolling is not handled by this listener.
     */
    public boolean onScroll(MotionEvent downEvent, MotionEvent curEvent, float distanceX, float distanceY) {
        return false;
    }

    public void onLongPress(MotionEvent event) {
        if (this.owner.state == TouchState.sta_hold && !this.owner.isFlinging()) {
            // With selection disabled the press is ignored and state stays sta_hold.
            if (this.owner.selectionEnabled) {
                this.owner.tapHit = this.owner.hitTest(this.owner.scrollX + (int)event.getX(), this.owner.scrollY + (int)event.getY());
                if (this.owner.tapHit.page >= this.owner.firstPage && this.owner.tapHit.page < this.owner.firstPage + this.owner.visibleCount) {
                    // Every visible tile's selection is cleared first, so only the pressed page
                    // ends up holding one.
                    for (int i = 0; i < this.owner.visibleCount; i++)
                        this.owner.tiles[i].clearSelection();
                    // An active tile can be selected at once. Any other tile goes through
                    // renderThread.prepareSelection and waits in sta_sel_prepare.
                    if (this.owner.tiles[this.owner.tapHit.page - this.owner.firstPage].isActive()) {
                        this.owner.state = TouchState.sta_sel;
                    } else {
                        this.owner.renderThread.prepareSelection(this.owner.tiles[this.owner.tapHit.page - this.owner.firstPage]);
                        this.owner.state = TouchState.sta_sel_prepare;
                    }
                    // Stored in view coordinates without the scroll offset, unlike the hit test
                    // above.
                    this.owner.downX = event.getX();
                    this.owner.downY = event.getY();
                    if (this.owner.viewListener != null) {
                        this.owner.viewListener.onSelectStart();
                        this.owner.viewListener.onInvalidate();
                    }
                } else
                    this.owner.state = TouchState.sta_none;
            }
        }
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean ret = false;
        if (this.owner.state == TouchState.sta_hold) {
            // Any fling in sta_hold is consumed and moves to sta_none whatever its speed; only the
            // divisor changes.
            this.owner.flingOffset = 0;
            float offsetY = e2.getY() - e1.getY();
            // fast and long vertical flings scroll farther
            if (velocityY >= 2000 || velocityY <= -2000) {
                if (offsetY > 300 || offsetY < -300) {
                    // Example: velocityY -3000 and offsetY -400 pass both tests, giving
                    // scrollVelocity = 1500 * Global.i, truncated. The sign flip makes an upward
                    // fling give a positive value.
                    this.owner.scrollVelocity = -(int)(velocityY * Global.i / 2);
                    this.owner.state = TouchState.sta_none;
                } else {
                    // A fast fling shorter than 300 px gets the same divisor as a slow one.
                    this.owner.scrollVelocity = -(int)(velocityY * Global.i / 8);
                    this.owner.state = TouchState.sta_none;
                }
            } else {
                this.owner.scrollVelocity = -(int)(velocityY * Global.i / 8);
                this.owner.state = TouchState.sta_none;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Confirmed taps and double-tap sub-events are left unhandled; all tap work happens in
     * onSingleTapUp.
     */
    public boolean onSingleTapConfirmed(MotionEvent e) { return false; }

    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    public boolean onDoubleTap(MotionEvent e) {
        // Zoom moves to the current ratio to baseScale plus Global.h, centred on the tap point.
        float ratio = this.owner.scale / this.owner.baseScale;
        // Consumes the event in any state, even during a fling.
        this.owner.zoomAt(ratio + Global.h, e.getX(), e.getY(), false);
        return true;
    }
}
