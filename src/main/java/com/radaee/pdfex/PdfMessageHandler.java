/*
 * Turns message codes posted to this Handler into actions on a PageView: repaint requests, find
 * results, the switch from a pending to an active selection, and scroll steps or render-progress
 * repaints. Every value it reads or writes, such as state, scrollRemainder and scrollX, lives on
 * the owner. viewListener may be null, and each callback is guarded.
 */
package com.radaee.pdfex;

import android.os.Handler;
import android.os.Message;

import com.radaee.pdf.Global;

class PdfMessageHandler extends Handler {
    final PageView owner;

    PdfMessageHandler(PageView v) {
        this.owner = v;
    }

    @Override
    public void handleMessage(Message msg) {
        // what 0 invalidates; 1 reports a find result in arg1; 2 finishes a pending selection; 100
        // is a scroll or render-progress tick.
        if (msg.what == 0) {
            if (this.owner.viewListener != null)
                this.owner.viewListener.onInvalidate();
        } else if (msg.what == 1) {
            // A hit moves to the found page even with no listener; a miss repaints only through
            // the listener.
            if (msg.arg1 == 1) {
                if (this.owner.viewListener != null)
                    this.owner.viewListener.onFindResult(true);
                this.owner.gotoFoundPage();
            } else {
                if (this.owner.viewListener != null) {
                    this.owner.viewListener.onFindResult(false);
                    this.owner.viewListener.onInvalidate();
                }
            }
        } else if (msg.what == 2) {
            // A message that arrives after state has left sta_sel_prepare does nothing.
            if (this.owner.state == TouchState.sta_sel_prepare) {
                this.owner.state = TouchState.sta_sel;
                if (this.owner.viewListener != null)
                    this.owner.viewListener.onInvalidate();
            }
        } else if (msg.what == 100) {
            if (this.owner.state == TouchState.sta_scroll) {
                this.owner.scrollDelay = 0;
                // The int cast truncates toward zero, so a product of 0.6 becomes 0 and is then
                // forced to 1 below; a remainder of 3 then drops to 2.
                int v = (int)(this.owner.scrollRemainder * Global.j);
                // always move at least one pixel toward the target
                if (this.owner.scrollRemainder > 0) {
                    if (v == 0)
                        v = 1;
                } else if (this.owner.scrollRemainder < 0) {
                    if (v == 0)
                        v = -1;
                }
                this.owner.scrollRemainder -= v;
                this.owner.scrollTo(this.owner.scrollX + v, this.owner.scrollY);
                // Scrolling ends only when the remainder reaches exactly 0.
                if (this.owner.scrollRemainder == 0)
                    this.owner.state = TouchState.sta_none;
                if (this.owner.viewListener != null)
                    this.owner.viewListener.onInvalidate();
            } else if (this.owner.visibleCount > 0) {
                // Outside scrolling, repaints while the current tile or the next one is rendering;
                // the length check keeps currentTile + 1 in range.
                if (this.owner.currentTile >= 0 && (this.owner.tiles[this.owner.currentTile].isRendering() || (this.owner.currentTile < this.owner.tiles.length - 1 && this.owner.tiles[this.owner.currentTile + 1].isRendering())))
                    if (this.owner.viewListener != null)
                        this.owner.viewListener.onInvalidate();
            }
        }
        super.handleMessage(msg);
    }
}
