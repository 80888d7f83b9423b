/*
 * Keeps one scaled slot per page, a scroll position inside the laid-out document, and rendered
 * tiles only for the pages that overlap the view. A touch goes first to the drawing mode, then to
 * the gesture detector, then to drag and selection handling. Every scroll passes through moveTo,
 * which clamps the position and rebuilds the tiles. layout must run after any change of view size
 * or zoom, before scrolling. Tiles render through the RenderThread on the handler made in open(),
 * and draw() composes them into one bitmap under the annotation box, the drawing and the
 * selection.
 */
package com.radaee.pdfex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

/**
 * The vertical view: all pages one under the other, fitted to the view's width, scrolled by drag
 * and fling. It is also the base of ContinuousView (pages side by side) and PageView (one page at
 * a time), which change the layout and the page-turn gesture.
 *
 * Each page has a slot of its scaled size plus pageGap; its tile (page pixels) sits half a gap
 * inside the slot. Tiles exist for the pages in view only: tiles[i] is page firstPage + i.
 */
public class PdfViewBase implements PdfView {
    /** A point in document terms (view point plus scroll): its page, that page's tile if in view,
     * and the point in tile terms. */
    static class PageHit {
        /**
         * page stays -1 until hitTest picks one; x and y are measured from the tile, which starts
         * at the slot corner plus half a gap.
         */
        int page = -1;
        PageTile tile = null;
        float x, y;
    }

    Document document = null;
    Handler handler = null;
    RenderThread renderThread = null;
    GestureDetector gestureDetector = null;
    AnnotListener annotListener = null;
    ViewListener viewListener = null;
    TouchState state = TouchState.sta_none;
    /**
     * Holds visibleCount tiles; tiles[i] is page firstPage + i, and no null entry is left after
     * updateTiles.
     */
    PageTile[] tiles = new PageTile[0];
    int firstPage = 0;
    int visibleCount = 0;
    int viewWidth = 0;
    int viewHeight = 0;
    int scrollX = 0;
    int scrollY = 0;
    int pageGap = 4;
    int backColor = 0xffcccccc;
    float scale = 1;
    float baseScale = 1;
    /**
     * User zoom on top of baseScale; every layout sets scale to baseScale times this.
     */
    float zoomRatio = 1;
    int scrollVelocity = 0;
    int flingOffset = 0;
    float downX, downY;
    boolean selectionEnabled = true;
    com.radaee.pdf.c annot = null;
    /**
     * Box of the tapped annotation in tile terms; draw shifts it by the tapped page's slot
     * position.
     */
    float[] annotRect = null;
    Paint annotPaint = new Paint();
    PageHit tapHit = null;
    int currentPage = 0;
    // page slots in document pixels
    int[] pageLeft = new int[0], pageTop = new int[0], pageWidth = new int[0], pageHeight = new int[0];
    int docWidth = 0, docHeight = 0;

    /**
     * Scroll position at ACTION_DOWN, so onDrag moves relative to where the finger started.
     */
    int holdX, holdY;
    private Bitmap bitmap = null;
    private String findText = null;
    private boolean findWhole = false, findCase = false;
    /**
     * Page found by the last find(), or -1; setFindText resets it.
     */
    private int foundPage = -1;
    /**
     * Tile that holds the current selection; it is cleared whenever that tile is released, so
     * markup never reaches a released tile.
     */
    private PageTile selTile = null;
    private final AnnotDrawing drawing = new AnnotDrawing();
    /**
     * Page that an ink or rectangle drawing is pinned to, or -1 before the first drawing touch.
     */
    private int drawPage = -1;
    private final Paint drawPaint = new Paint();

    private final Runnable ticker = new Runnable() {
        public void run() {
            // Sends message 100 on each tick and posts itself again every 16 ms for as long as
            // isFlinging() is true.
            handler.sendEmptyMessage(100);
            if (isFlinging())
                handler.postDelayed(this, 16);
        }
    };

    // ---- what the subclasses change

    Handler createHandler() {
        return new ScrollMessageHandler(this);
    }

    GestureDetector.OnGestureListener createGestureListener() {
        return new ViewGestureListener(this);
    }

    /** Places the pages one under the other, fitted to the width. */
    void layout() {
        int n = document.b();
        float maxW = 1;
        for (int i = 0; i < n; i++)
            maxW = Math.max(maxW, document.b(i));
        // maxW starts at 1, so an empty document cannot cause a division by zero; scale is set
        // before allocSlots because allocSlots sizes the slots with it.
        baseScale = (viewWidth - pageGap) / maxW;
        scale = baseScale * zoomRatio;
        allocSlots(n);
        int y = 0;
        for (int i = 0; i < n; i++) {
            pageLeft[i] = 0;
            pageTop[i] = y;
            y += pageHeight[i] + pageGap;
        }
        docWidth = (int) (maxW * scale) + pageGap;
        docHeight = y;
    }

    /** Scrolls so that the page is at the top. */
    void scrollToPage(int page) {
        moveTo(scrollX, pageTop[page]);
    }

    /** Moves by one fling step along the scroll direction. */
    void flingBy(int d) {
        scrollTo(scrollX, scrollY + d);
    }

    boolean isFlinging() {
        return scrollVelocity != 0;
    }

    /** A drag (not a fling) ended. */
    void onDragEnd() {
    }

    /** Follows the finger in sta_hold. */
    void onDrag(float x, float y) {
        scrollTo((int) (holdX + downX - x), (int) (holdY + downY - y));
    }

    // ---- layout and tiles

    void allocSlots(int n) {
        pageLeft = new int[n];
        pageTop = new int[n];
        pageWidth = new int[n];
        pageHeight = new int[n];
        for (int i = 0; i < n; i++) {
            // Slot sizes are cut to whole pixels, using the scale the caller has already set.
            pageWidth[i] = (int) (document.b(i) * scale);
            pageHeight[i] = (int) (document.c(i) * scale);
        }
    }

    /** Fits the pages, the largest whole, to the view and sizes their slots; returns the largest
     * page width and height. */
    float[] fitToView(int n) {
        float maxW = 1, maxH = 1;
        for (int i = 0; i < n; i++) {
            maxW = Math.max(maxW, document.b(i));
            maxH = Math.max(maxH, document.c(i));
        }
        // The smaller ratio wins, so the largest page fits both ways; e.g. a 1004x804 view, a gap
        // of 4 and pages up to 500x200 give min(2, 4) = 2.
        baseScale = Math.min((viewWidth - pageGap) / maxW, (viewHeight - pageGap) / maxH);
        scale = baseScale * zoomRatio;
        allocSlots(n);
        return new float[]{maxW, maxH};
    }

    static int pageOffset(PdfViewBase v, int page) {
        return v.pageTop[page];
    }

    int getPageLeft(int page) {
        return pageLeft[page];
    }

    /** Tiles are rebuilt for the pages in view; new ones are queued for rendering. */
    void updateTiles() {
        int n = pageTop.length;
        int first = -1, last = -1;
        for (int i = 0; i < n; i++) {
            // A page counts as in view when its slot, gap included, overlaps the view rectangle.
            if (pageLeft[i] + pageWidth[i] + pageGap > scrollX && pageLeft[i] < scrollX + viewWidth
                    && pageTop[i] + pageHeight[i] + pageGap > scrollY && pageTop[i] < scrollY + viewHeight) {
                if (first < 0)
                    first = i;
                last = i;
            }
        }
        if (first < 0)
            first = last = Math.max(0, Math.min(currentPage, n - 1));
        PageTile[] newTiles = new PageTile[last - first + 1];
        // Tiles in both the old and the new range move to their new index, and the rest are
        // released; e.g. old pages 2-4 and new pages 3-6 keep 3 and 4 at indexes 0 and 1, release
        // 2, and create 5 and 6.
        for (int i = 0; i < visibleCount; i++) {
            int p = firstPage + i;
            if (p >= first && p <= last)
                newTiles[p - first] = tiles[i];
            else {
                if (tiles[i] == selTile)
                    selTile = null;
                tiles[i].release();
            }
        }
        for (int p = first; p <= last; p++) {
            if (newTiles[p - first] == null) {
                newTiles[p - first] = new PageTile(document, p, scale, pageWidth[p], pageHeight[p]);
                // New tiles start out unrendered; the render thread paints them and then asks for
                // a redraw.
                renderThread.refreshTile(newTiles[p - first]);
            }
        }
        tiles = newTiles;
        firstPage = first;
        visibleCount = newTiles.length;
    }

    void releaseTiles() {
        for (int i = 0; i < visibleCount; i++)
            tiles[i].release();
        tiles = new PageTile[0];
        visibleCount = 0;
        selTile = null;
    }

    PageTile tileOf(int page) {
        if (page >= firstPage && page < firstPage + visibleCount)
            return tiles[page - firstPage];
        return null;
    }

    /** The page whose slot holds (or is nearest to) the document point. */
    PageHit hitTest(int x, int y) {
        PageHit hit = new PageHit();
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < pageTop.length; i++) {
            // Distance to the slot along each axis, 0 inside it; e.g. a slot spanning 0 to 104
            // (width 100, gap 4) and x = 110 give 110 - 104 + 1 = 7.
            int dx = x < pageLeft[i] ? pageLeft[i] - x : (x >= pageLeft[i] + pageWidth[i] + pageGap ? x - pageLeft[i] - pageWidth[i] - pageGap + 1 : 0);
            int dy = y < pageTop[i] ? pageTop[i] - y : (y >= pageTop[i] + pageHeight[i] + pageGap ? y - pageTop[i] - pageHeight[i] - pageGap + 1 : 0);
            // A point inside a slot scores 0, which no later page can beat.
            if (dx + dy < best) {
                best = dx + dy;
                hit.page = i;
            }
        }
        if (hit.page >= 0) {
            hit.tile = tileOf(hit.page);
            // Tile coordinates begin half a gap into the slot, which is where draw places the
            // tile.
            hit.x = x - pageLeft[hit.page] - pageGap / 2;
            hit.y = y - pageTop[hit.page] - pageGap / 2;
        }
        return hit;
    }

    /** Sets the scroll, kept inside the document, and the tiles in view. */
    void moveTo(int x, int y) {
        // The upper bound is applied first, so when the document is smaller than the view the
        // lower bound wins and the scroll is 0.
        if (x > docWidth - viewWidth)
            x = docWidth - viewWidth;
        if (x < 0)
            x = 0;
        if (y > docHeight - viewHeight)
            y = docHeight - viewHeight;
        if (y < 0)
            y = 0;
        scrollX = x;
        scrollY = y;
        updateTiles();
    }

    /** Scrolls; the page at the view's centre becomes the current page. */
    void scrollTo(int x, int y) {
        // Ignored until a document is open and the view has a size, because layout has not run
        // before then.
        if (document == null || viewWidth <= 0 || viewHeight <= 0)
            return;
        moveTo(x, y);
        // The page under the centre of the view becomes current, and the listener is told when it
        // changes.
        setCurrentPage(hitTest(scrollX + viewWidth / 2, scrollY + viewHeight / 2).page);
    }

    void setCurrentPage(int page) {
        if (page != currentPage) {
            currentPage = page;
            if (viewListener != null)
                viewListener.onPageChanged(page);
        }
    }

    /** Relays the pages at the current scale, keeping the document point under (x, y). */
    void zoomAt(float ratio, float x, float y, boolean fit) {
        if (document == null || viewWidth <= 0)
            return;
        // fit, or a ratio above 3, resets the zoom to 1.
        if (fit || ratio > 3)
            ratio = 1;
        // The point is converted with the old scale before layout changes it; e.g. scrollX 100, x
        // 50 and scale 2 give 75, and at the new scale of 4 the view scrolls to 300 - 50 = 250.
        float docX = (scrollX + x) / scale;
        float docY = (scrollY + y) / scale;
        zoomRatio = ratio;
        // The old tiles were rendered at the old scale, so all of them are released before layout.
        releaseTiles();
        layout();
        moveTo((int) (docX * scale - x), (int) (docY * scale - y));
        if (viewListener != null)
            viewListener.onInvalidate();
    }

    void startTicker() {
        // Removing any pending tick first keeps a single ticker chain running.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 16);
    }

    /** After a successful find: shows the page found. */
    void gotoFoundPage() {
        if (foundPage >= 0)
            gotoPage(foundPage);
    }

    /** Without edit rights a tapped annotation counts as none. */
    void reportNoAnnot() {
        annot = null;
        annotRect = null;
        state = TouchState.sta_none;
        if (annotListener != null)
            annotListener.onAnnotEnd();
    }

    // ---- PdfView

    @Override
    public void open(Context ctx, Document doc, int backColor, int pageGap) {
        this.backColor = backColor;
        this.pageGap = pageGap;
        // The handler must exist before the RenderThread, which posts its jobs and its results
        // through it.
        handler = createHandler();
        renderThread = new RenderThread(handler);
        renderThread.start();
        gestureDetector = new GestureDetector(ctx, createGestureListener());
        annotPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeWidth(Global.c);
        document = doc;
        // If the view has no size yet, layout waits for setViewSize.
        if (viewWidth > 0 && viewHeight > 0) {
            layout();
            scrollToPage(currentPage);
        }
        if (viewListener != null)
            viewListener.onInvalidate();
    }

    @Override
    public void setViewSize(int w, int h) {
        if (w == viewWidth && h == viewHeight)
            return;
        viewWidth = w;
        viewHeight = h;
        // The compose bitmap still has the old size; draw() creates a new one when it is needed.
        if (bitmap != null)
            bitmap.recycle();
        bitmap = null;
        if (document == null || w <= 0 || h <= 0)
            return;
        releaseTiles();
        layout();
        scrollToPage(currentPage);
    }

    @Override
    public void close() {
        // Pending render jobs are dropped before the tiles they hold are released.
        if (renderThread != null)
            renderThread.destroy();
        releaseTiles();
        drawing.ink = null;
        if (bitmap != null)
            bitmap.recycle();
        bitmap = null;
        document = null;
    }

    @Override
    public void destroy() {
        close();
    }

    @Override
    public void draw(Canvas canvas) {
        if (document == null || viewWidth <= 0 || viewHeight <= 0)
            return;
        if (bitmap == null)
            bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(backColor);
        // Tiles render into the locked pixels of one bitmap, which is unlocked before the canvas
        // draws it.
        int bmp = Global.lockBitmap(bitmap);
        SelectionBounds sel = null;
        for (int i = 0; i < visibleCount; i++) {
            int p = firstPage + i;
            // On-screen tile origin: slot corner plus half a gap, minus the scroll.
            int dx = pageLeft[p] + pageGap / 2 - scrollX;
            int dy = pageTop[p] + pageGap / 2 - scrollY;
            tiles[i].drawToBitmap(bmp, dx, dy);
            SelectionBounds b = tiles[i].getSelectionBoundsAt(bmp, dx, dy);
            // If several tiles report a selection, the last one in page order is passed on.
            if (b != null)
                sel = b;
        }
        if (Global.m)
            Global.invertBmp(bmp);
        Global.unlockBitmap(bitmap, bmp);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // These overlays are drawn on the canvas after the bitmap, so they appear on top of the
        // pages.
        if (state == TouchState.sta_annot && annotRect != null && tapHit != null && tapHit.page >= 0) {
            float dx = pageLeft[tapHit.page] + pageGap / 2 - scrollX;
            float dy = pageTop[tapHit.page] + pageGap / 2 - scrollY;
            canvas.drawRect(annotRect[0] + dx, annotRect[1] + dy, annotRect[2] + dx, annotRect[3] + dy, annotPaint);
        }
        if (drawPage >= 0)
            drawing.draw(canvas, state, drawPaint, pageLeft[drawPage] + pageGap / 2 - scrollX, pageTop[drawPage] + pageGap / 2 - scrollY);
        if (sel != null && viewListener != null) {
            // The listener gets the view's own canvas, so it draws on the same surface as the
            // pages.
            sel.canvas = canvas;
            viewListener.onDrawSelection(sel);
        }
    }

    @Override
    public boolean onTouch(MotionEvent e) {
        if (document == null || viewWidth <= 0 || viewHeight <= 0)
            return false;
        // Drawing modes bypass the gesture detector, so a drag draws instead of scrolling.
        if (state == TouchState.sta_ink || state == TouchState.sta_rect)
            return onDrawTouch(e);
        // When the detector consumes the event and isFlinging() reports true, the ticker starts
        // running the fling.
        if (gestureDetector.onTouchEvent(e)) {
            if (isFlinging())
                startTicker();
            return true;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press during a page-turn animation is swallowed so the turn can finish.
                if (state == TouchState.sta_scroll)
                    return true;
                // A new press stops any fling and records where the drag starts.
                scrollVelocity = 0;
                state = TouchState.sta_hold;
                downX = e.getX();
                downY = e.getY();
                holdX = scrollX;
                holdY = scrollY;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (state == TouchState.sta_hold) {
                    onDrag(e.getX(), e.getY());
                    if (viewListener != null)
                        viewListener.onInvalidate();
                } else if (state == TouchState.sta_sel)
                    select(e.getX(), e.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting after a drag lets the subclass snap; PageView, for example, turns a page
                // here.
                if (state == TouchState.sta_hold) {
                    state = TouchState.sta_none;
                    onDragEnd();
                } else if (state == TouchState.sta_sel) {
                    select(e.getX(), e.getY());
                    state = TouchState.sta_none;
                    // The text is read only after the last select() has extended the selection to
                    // the lift point.
                    String text = selTile != null ? selTile.getSelectedText() : null;
                    if (text != null && viewListener != null)
                        viewListener.onTextSelected(text);
                }
                return true;
        }
        return false;
    }

    /** Selects from the long-press point to (x, y), both in view terms, on the pressed page. */
    private void select(float x, float y) {
        // The start is always the press point, found again on each call, and only the end follows
        // the finger; no selection is made when the pressed page has no tile.
        PageHit h = hitTest(scrollX + (int) downX, scrollY + (int) downY);
        if (h.tile == null)
            return;
        float dx = pageLeft[h.page] + pageGap / 2 - scrollX;
        float dy = pageTop[h.page] + pageGap / 2 - scrollY;
        selTile = h.tile;
        // The end point is turned into tile terms with the same half-gap offset that draw uses.
        selTile.setSelectionRange(new float[]{h.x, h.y}, new float[]{x - dx, y - dy});
        if (viewListener != null)
            viewListener.onInvalidate();
    }

    /** Touch while drawing ink or a rectangle: all of it goes to the page first touched. */
    private boolean onDrawTouch(MotionEvent e) {
        PageHit h = hitTest(scrollX + (int) e.getX(), scrollY + (int) e.getY());
        // Later touches stay on the first page, even when the finger crosses into another page.
        if (drawPage < 0)
            drawPage = h.page;
        float x = e.getX() - (pageLeft[drawPage] + pageGap / 2 - scrollX);
        float y = e.getY() - (pageTop[drawPage] + pageGap / 2 - scrollY);
        drawing.touch(state, e.getActionMasked(), x, y);
        if (viewListener != null)
            viewListener.onInvalidate();
        return true;
    }

    @Override
    public void setAnnotListener(AnnotListener al) {
        annotListener = al;
    }

    @Override
    public void setViewListener(ViewListener al) {
        viewListener = al;
    }

    @Override
    public void setFindText(String text, boolean wholeWord, boolean matchCase) {
        findText = text;
        findWhole = wholeWord;
        findCase = matchCase;
        foundPage = -1;
    }

    @Override
    public void find(int dir) {
        if (document == null || findText == null || findText.length() == 0)
            return;
        // The search starts next to the current page, so the current page itself is skipped;
        // message 1 carries 1 in arg1 for a hit and 0 for none.
        foundPage = findPage(document, findText, findWhole, findCase, currentPage + dir, dir);
        handler.sendMessage(handler.obtainMessage(1, foundPage >= 0 ? 1 : 0, 0));
    }

    /** The first page from 'from' in direction dir whose text holds the text, or -1. */
    static int findPage(Document doc, String text, boolean wholeWord, boolean matchCase, int from, int dir) {
        // quote makes the text literal, (?iu) ignores case across Unicode, and \b requires word
        // edges; e.g. a whole-word search for "cat" does not match "concat".
        String pattern = (matchCase ? "" : "(?iu)") + (wholeWord ? "\\b" : "") + java.util.regex.Pattern.quote(text) + (wholeWord ? "\\b" : "");
        java.util.regex.Pattern pat = java.util.regex.Pattern.compile(pattern);
        // The loop stops at either end of the document.
        for (int p = from; p >= 0 && p < doc.b(); p += dir) {
            if (pat.matcher(pageText(doc, p)).find())
                return p;
        }
        return -1;
    }

    /** All text of a page. */
    static String pageText(Document doc, int pageNo) {
        Page page = doc.a(pageNo);
        // A page that cannot be opened counts as empty, so the search moves on to the next one.
        if (page == null)
            return "";
        page.d();
        String text = null;
        int lines = page.f();
        if (lines > 0)
            text = page.a(0, 0, lines - 1, Math.max(0, page.c(lines - 1) - 1));
        page.a();
        return text == null ? "" : text;
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void gotoPage(int no) {
        // Without a document the number is not checked, only stored, so open() scrolls to it
        // later.
        if (document != null && (no < 0 || no >= document.b()))
            return;
        if (document != null && viewWidth > 0 && viewHeight > 0)
            scrollToPage(no);
        setCurrentPage(no);
        if (viewListener != null)
            viewListener.onInvalidate();
    }

    @Override
    public void startInk() {
        // Any unfinished drawing is thrown away before the new mode starts.
        endDrawing();
        state = TouchState.sta_ink;
    }

    @Override
    public void startRect() {
        endDrawing();
        state = TouchState.sta_rect;
    }

    private void endDrawing() {
        drawing.reset();
        drawPage = -1;
    }

    @Override
    public void endAnnot() {
        // The drawing is added only if its page still has a tile in view; otherwise addTo returns
        // false and the drawing is discarded.
        PageTile tile = drawPage >= 0 ? tileOf(drawPage) : null;
        boolean changed = drawing.addTo(tile, state);
        if (changed)
            renderThread.refreshTile(tile);
        endDrawing();
        annot = null;
        annotRect = null;
        state = TouchState.sta_none;
        // When onAnnotChanged is sent, it always comes before onAnnotEnd.
        if (changed && annotListener != null)
            annotListener.onAnnotChanged();
        if (annotListener != null)
            annotListener.onAnnotEnd();
        if (viewListener != null)
            viewListener.onInvalidate();
    }

    @Override
    public void removeAnnot() {
        // Removal needs the tapped-annotation state; afterwards the tapped page's tile, if it is
        // in view, is rendered again.
        if (state == TouchState.sta_annot && annot != null && annot.remove()) {
            PageTile tile = tileOf(tapHit.page);
            if (tile != null)
                renderThread.refreshTile(tile);
            annot = null;
            if (annotListener != null)
                annotListener.onAnnotChanged();
        }
        // In every case the drawing and annotation state end through endAnnot, which also sends
        // onAnnotEnd.
        endDrawing();
        endAnnot();
    }

    @Override
    public String getAnnotSubject() {
        return annot != null ? annot.d() : null;
    }

    @Override
    public String getAnnotContent() {
        return annot != null ? annot.c() : null;
    }

    @Override
    public void setAnnotText(String subject, String content) {
        AnnotDrawing.setText(annot, subject, content, annotListener);
    }

    @Override
    public boolean markup(int type) {
        // Fails when there is no selection or the tile refuses the markup; on success the tile is
        // rendered again.
        if (selTile == null || !selTile.markSelection(type))
            return false;
        renderThread.refreshTile(selTile);
        if (annotListener != null)
            annotListener.onAnnotChanged();
        return true;
    }

    @Override
    public void openLink() {
        AnnotDrawing.openLink(this, annot, viewListener);
    }

    /** Clears the selection and draws the pages again (after a dialog on them closed). */
    @Override
    public void invalidate() {
        for (int i = 0; i < visibleCount; i++)
            tiles[i].clearSelection();
        if (viewListener != null)
            viewListener.onInvalidate();
    }

    @Override
    public void refresh() {
        if (document == null || viewWidth <= 0 || viewHeight <= 0)
            return;
        // All tiles are dropped and rebuilt for the current scroll, so every page in view renders
        // again.
        releaseTiles();
        updateTiles();
    }

    @Override
    public void flush() {
    }

    @Override
    public void save() {
    }

    @Override
    public boolean openFile(String path) {
        return false;
    }

    @Override
    public boolean saveFile(String path) {
        return false;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public boolean isPageLoaded(int pageNo) {
        PageTile tile = tileOf(pageNo);
        // A page counts as loaded only while it has a tile in view that has finished rendering.
        return tile != null && !tile.isRendering();
    }

    @Override
    public int getPageHeight(int pageNo) {
        // Out-of-range page numbers give 0 instead of failing.
        return pageNo >= 0 && pageNo < pageHeight.length ? pageHeight[pageNo] : 0;
    }

    @Override
    public int getPageCount() {
        return document != null ? document.b() : 0;
    }

    @Override
    public String getTitle() {
        return document != null ? document.a("Title") : null;
    }

    @Override
    public boolean deleteAnnot(int popupResult) {
        return false;
    }

    @Override
    public RenderThread getRenderThread() {
        return renderThread;
    }

    @Override
    public String getFilePath() {
        return null;
    }
}
