/*
 * Queues tile jobs on the given handler, so they run one at a time on that handler's thread, and
 * each job posts a message back through the same handler when it is done. start() must be called
 * before any job is accepted, and after destroy() new jobs are ignored.
 */
package com.radaee.pdfex;

import android.os.Handler;

/**
 * Renders tiles and makes their text ready one job after another on the handler's thread, so the
 * document is never used by two threads at once. When a job is done it sends the view's handler
 * message 0 (draw again) or 2 (selection may start).
 */
public class RenderThread {
    private final Handler handler;
    private boolean running = false;

    public RenderThread(Handler handler) {
        this.handler = handler;
    }

    public void start() {
        running = true;
    }

    /** Drops the jobs not yet run; none is taken after this. */
    public void destroy() {
        running = false;
        // Clears every pending runnable and message on the handler, not only the render jobs.
        handler.removeCallbacksAndMessages(null);
    }

    /** Taps may edit form fields and annotations. */
    public boolean isEditEnabled() {
        return true;
    }

    void refreshTile(final PageTile tile) {
        if (!running)
            return;
        handler.post(new Runnable() {
            public void run() {
                tile.render();
                handler.sendEmptyMessage(0);
            }
        });
    }

    void prepareSelection(final PageTile tile) {
        if (!running)
            return;
        handler.post(new Runnable() {
            public void run() {
                // Only a tile whose page is set is activated, but message 2 is sent either way.
                if (tile.page != null)
                    tile.activate();
                handler.sendEmptyMessage(2);
            }
        });
    }
}
