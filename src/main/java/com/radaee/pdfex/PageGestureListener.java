/*
 * Turns gestures on a PageView into paging, zoom, selection and annotation actions by working
 * directly on the view's fields (state, tapHit, longPressHit, annot, annotPaint, annotRect,
 * scrollRemainder). Taps and long presses go through the static PageView.hitTest, which gives null
 * or a hit with its tile and in-tile x and y. A tap on an annotation either changes it at once,
 * hands it to the annotation listener for text or option editing, or offers a popup. A mostly
 * horizontal fling turns one page and leaves the view in sta_scroll.
 */
package com.radaee.pdfex;

import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Global;

class PageGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * The view these callbacks read and change; the listener keeps no state of its own.
     */
    final PageView view;

    PageGestureListener(PageView view) { this.view = view; }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) { return false; }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // The target zoom is the current ratio plus Global.h. For example, scale 4 over baseScale
        // 2 gives 2 + Global.h.
        float ratio = this.view.scale / this.view.baseScale;
        this.view.zoomAt(ratio + Global.h, e.getX(), e.getY(), false);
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
        // Only a tap that began from sta_hold is handled; any other state returns false and
        // changes nothing.
        if (this.view.state == TouchState.sta_hold) {
            float x = e.getX();
            float y = e.getY();
            this.view.tapHit = PageView.hitTest(this.view, x, y);
            // With no page shown there, or while the tile is still rendering, annotations are not
            // looked up and the tap goes straight to the tap listener as a plain tap.
            if (this.view.tapHit == null || this.view.tapHit.tile.isRendering()) {
                if (this.view.viewListener != null) {
                    this.view.state = TouchState.sta_none;
                    this.view.viewListener.onSingleTap(e.getX(), e.getY());
                    ret = true;
                }
            } else {
                // The tile is searched with the in-tile coordinates that hitTest already computed.
                this.view.annot = this.view.tapHit.tile.getAnnotAt(this.view.tapHit.x, this.view.tapHit.y);
                if (this.view.annot != null) {
                    // A fresh opaque black stroke paint is made for each tapped annotation's
                    // outline.
                    this.view.annotPaint = new Paint();
                    this.view.annotPaint.setStyle(Paint.Style.STROKE);
                    this.view.annotPaint.setARGB(255, 0, 0, 0);
                    this.view.annotRect = this.view.tapHit.tile.toScreenRect(this.view.annot.b());
                    // sta_annot is set before the branches below; the checkState branch puts it
                    // back to sta_none because its change is complete at once.
                    this.view.state = TouchState.sta_annot;
                    if (this.view.annotListener != null) {
                        int textType = this.view.annot.k();
                        int optionCount = this.view.annot.n();
                        int checkState = this.view.annot.p();
                        // Branch order matters: checkState is checked first, then textType, then
                        // optionCount, so an annotation matching more than one takes the first. With editing off,
                        // every annotation falls to the last branch.
                        if (this.view.renderThread.isEditEnabled() && checkState >= 0) {
                            switch (checkState) {
                                case 0:
                                    this.view.annot.a(true);
                                    break;
                                case 1:
                                    this.view.annot.a(false);
                                    break;
                                case 2:
                                case 3:
                                    this.view.annot.q();
                                    break;
                                default: break;
                            }
                            // The tile is re-rendered so the changed value shows before the
                            // listener is told.
                            this.view.renderThread.refreshTile(this.view.tapHit.tile);
                            this.view.annotListener.onAnnotChanged();
                            this.view.annotListener.onAnnotEnd();
                            this.view.state = TouchState.sta_none;
                        } else if( this.view.renderThread.isEditEnabled() && textType > 0 )
                        {
                            float [] rect = new float[4];
                            this.view.annot.a(rect);
                            float [] box = this.view.tapHit.tile.toScreenRect(rect);
                            this.view.annotListener.onEditText(textType, this.view.annot.m(), this.view.annot.l() * this.view.scale, this.view.tapHit.x + box[0], this.view.tapHit.y + box[1], this.view.tapHit.x + box[2], this.view.tapHit.y + box[3]);
                        } else if( this.view.renderThread.isEditEnabled() && optionCount >= 0 )
                        {
                            // The option rect is converted to screen terms and then offset by the
                            // hit point.
                            float [] rect = this.view.tapHit.tile.toScreenRect(this.view.annot.b());
                            // The array has optionCount entries; 0 gives an empty list.
                            String [] opts = new String[optionCount];
                            // Each option is read with a(i) from 0 up to optionCount - 1.
                            for(int i = 0; i < optionCount; i++)
                                opts[i] = this.view.annot.a(i);
                            this.view.annotListener.onEditCombo(this.view.annot.o(), opts, rect[0] + this.view.tapHit.x, rect[1] + this.view.tapHit.y, rect[2] + this.view.tapHit.x, rect[3] + this.view.tapHit.y);
                        }
                        else
                        {
                            // Any destination, any non-null string, or resetForm makes the popup's
                            // first flag true. A non-null c() sets the second.
                            int destPage = this.view.annot.e();
                            String uri = this.view.annot.f();
                            String launchFile = this.view.annot.h();
                            String remoteFile = this.view.annot.i();
                            String namedAction = this.view.annot.j();
                            String javascript = this.view.annot.g();
                            boolean resetForm = this.view.annot.r();
                            String submitTarget = this.view.annot.t();
                            if (this.view.renderThread.isEditEnabled()) this.view.annotListener.onAnnotPopup((destPage >= 0 || uri != null || launchFile != null || remoteFile != null || namedAction != null || javascript != null || resetForm || submitTarget != null), (this.view.annot.c() != null));
                            else this.view.reportNoAnnot();
                        }
                    }
                    // Every found annotation repaints the view, whichever branch ran.
                    if( this.view.viewListener != null ) this.view.viewListener.onInvalidate();
                    ret = true;
                } else {
                    // With no annotation, a plain tap is reported only if a view listener exists;
                    // otherwise state stays sta_hold and false is returned.
                    if (this.view.viewListener != null) {
                        this.view.state = TouchState.sta_none;
                        this.view.viewListener.onSingleTap(e.getX(), e.getY());
                        ret = true;
                    }
                }
            }
        }
        // true only when a listener took the tap or an annotation was found.
        return ret;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

    @Override
    public void onLongPress(MotionEvent e) {
        if (this.view.state == TouchState.sta_hold && this.view.selectionEnabled) {
            // The current tile and the next one, when there is one, lose any old selection. For
            // example, with 3 tiles and currentTile 2, only tiles[2] is cleared.
            this.view.tiles[this.view.currentTile].clearSelection();
            if (this.view.currentTile < this.view.tiles.length - 1) this.view.tiles[this.view.currentTile + 1].clearSelection();
            // longPressHit is kept apart from tapHit, so a long press does not disturb a pending
            // annotation tap.
            this.view.longPressHit = PageView.hitTest(this.view, e.getX(), e.getY());
            if (this.view.longPressHit != null) {
                // An active tile selects at once; otherwise the render thread prepares it and
                // message 2 of ScrollMessageHandler later moves state on to sta_sel.
                if (this.view.longPressHit.tile.isActive()) {
                    this.view.state = TouchState.sta_sel;
                } else {
                    this.view.renderThread.prepareSelection(this.view.longPressHit.tile);
                    this.view.state = TouchState.sta_sel_prepare;
                }
                if( this.view.viewListener != null )
                {
                    this.view.viewListener.onSelectStart();
                    this.view.viewListener.onInvalidate();
                }
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean ret = false;
        if (view.state == TouchState.sta_hold) {
            // Only magnitudes matter for the direction test; the sign of velocityX is used later.
            float vx = velocityX >= 0 ? velocityX : -velocityX;
            float vy = velocityY >= 0 ? velocityY : -velocityY;
            float fx = e1.getX() - e2.getX();
            fx = fx >= 0 ? fx : -fx;
            // A fling counts as horizontal when |vx| exceeds 1.5 times |vy| and the finger
            // travelled more than 50 pixels. For example, vx 900 and vy 500 give 1800 > 1500.
            // Other flings return false and leave state unchanged.
            if ((vx * 2 > vy * 3) && fx > 50) {
                // A positive velocityX (a swipe to the right) turns to the previous page, any other
                // to the next; scrollRemainder is the distance left to scroll.
                if (velocityX > 0) view.scrollRemainder = view.pageTurn(-1);
                else view.scrollRemainder = view.pageTurn(1);
                // sta_scroll marks that the page-turn scroll is in progress.
                view.state = TouchState.sta_scroll;
                ret = true;
            }
        }
        return ret;
    }

}
