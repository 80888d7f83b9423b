/*
 * Runs on the looper it was created with and turns numbered messages into listener callbacks and
 * view state changes. This lets other threads, such as the render thread, report back without
 * touching the view directly. The fling steps read and lower the same scrollVelocity that the
 * gesture listeners set.
 */
package com.radaee.pdfex;

import android.os.Handler;
import android.os.Message;

import com.radaee.pdf.Global;

/**
 * Main-thread messages for PdfViewBase and ContinuousView: 0 repaints, 1 reports a find result
 * (arg1 == 1 means success), 2 ends selection preparation, and 100 is one fling step.
 */
class ScrollMessageHandler extends Handler {
    /**
     * The view whose listener, state and scroll fields each message acts on.
     */
    final PdfViewBase view;

    ScrollMessageHandler(PdfViewBase view) { this.view = view; }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0 ) {
            if (this.view.viewListener != null) this.view.viewListener.onInvalidate();
        }
        else if (msg.what == 1) {
            // On success the result is reported and the view jumps to the found page. On failure
            // the result is reported and the view is repainted, but only when a listener exists.
            if (msg.arg1 == 1) {
                if (this.view.viewListener != null) this.view.viewListener.onFindResult(true);
                this.view.gotoFoundPage();
            } else {
                if (this.view.viewListener != null) {
                    this.view.viewListener.onFindResult(false);
                    this.view.viewListener.onInvalidate();
                }
            }
        } else if (msg.what == 2) {
            // Preparation is promoted only if the view is still waiting for it; if the user has
            // left sta_sel_prepare, the message does nothing.
            if (this.view.state == TouchState.sta_sel_prepare) {
                this.view.state = TouchState.sta_sel;
                if (this.view.viewListener != null) this.view.viewListener.onInvalidate();
            }
        } else if (msg.what == 100) {
            // one step of the fling animation; moves at least one pixel per step
            if (this.view.scrollVelocity != 0) {
                // The step is velocity times Global.j, truncated, but at least one pixel in the
                // velocity's direction. Velocity drops by the step each time, so it lands on
                // exactly 0. For example, if 3 × Global.j truncates to 0, the steps are 1, 1, 1
                // and velocity goes 3, 2, 1, 0.
                int fling_move = (int) (this.view.scrollVelocity * Global.j);
                if (this.view.scrollVelocity > 0 && fling_move < 1) fling_move = 1;
                if (this.view.scrollVelocity < 0 && fling_move > -1) fling_move = -1;
                this.view.scrollVelocity -= fling_move;
                this.view.flingBy(fling_move);
                if (this.view.viewListener != null) this.view.viewListener.onInvalidate();
            } else {
                // Velocity already spent but the view still reports a fling: it keeps repainting
                // so the final frames show.
                if (this.view.isFlinging()) {
                    if (this.view.viewListener != null) this.view.viewListener.onInvalidate();
                }
            }
        }
        // The base Handler still gets every message after the cases above.
        super.handleMessage(msg);
    }
}
