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
        // what 0 invalidates; 1 reports a load result in arg1; 2 finishes a pending selection; 100
        // is a scroll or render-progress tick.
        if (msg.what == 0) {
            if (this.owner.pageListener != null)
                this.owner.pageListener.onInvalidate();
        } else if (msg.what == 1) {
            if (msg.arg1 == 1) {
                if (this.owner.pageListener != null)
                    this.owner.pageListener.onLoadFinished(true);
                this.owner.onLoaded();
            } else {
                if (this.owner.pageListener != null) {
                    this.owner.pageListener.onLoadFinished(false);
                    this.owner.pageListener.onInvalidate();
                }
            }
        } else if (msg.what == 2) {
            if (this.owner.touchState == TouchState.sta_sel_prepare) {
                this.owner.touchState = TouchState.sta_sel;
                if (this.owner.pageListener != null)
                    this.owner.pageListener.onInvalidate();
            }
        } else if (msg.what == 100) {
            if (this.owner.touchState == TouchState.sta_scroll) {
                this.owner.scrollDelay = 0;
                // Each tick moves a Global.j fraction of the remaining distance. Example with
                // Global.j = 0.25: remainder 10 moves 2 and leaves 8. Truncation makes v 0 once
                // the remainder is small.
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
                this.owner.scrollTo(this.owner.offsetY + v, this.owner.offsetX);
                // Scrolling ends only at an exact zero remainder, which the one-pixel minimum
                // guarantees.
                if (this.owner.scrollRemainder == 0)
                    this.owner.touchState = TouchState.sta_none;
                if (this.owner.pageListener != null)
                    this.owner.pageListener.onInvalidate();
            } else if (this.owner.pageOverlay != null) {
                // Outside scrolling, invalidates on every tick while the current or next page is
                // still rendering.
                if (this.owner.currentPage >= 0 && (this.owner.pages[this.owner.currentPage].isRendering() || (this.owner.currentPage < this.owner.pages.length - 1 && this.owner.pages[this.owner.currentPage + 1].isRendering())))
                    if (this.owner.pageListener != null)
                        this.owner.pageListener.onInvalidate();
            }
        }
        super.handleMessage(msg);
    }
}
