/*
 * Shows one page at a time as a single PageTile built from zoom and the view width, scrolled only
 * vertically through scrollY, with arrow zones at the sides for page turns. Touches go to ink or
 * rectangle drawing when in those states; otherwise they go to the GestureDetector, then to
 * selection dragging, and finally to drag scrolling. gotoPage builds a new tile and does nothing
 * for the current page, so zoom, resize and annotation edits set pageIndex to -1 first to force a
 * rebuild. open must run before touches, paging or drawing, because it creates the handler, render
 * thread and detector; refresh and close tear them down.
 */
package com.radaee.pdfex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

public class SinglePageView implements PdfView
{
	/**
	 * The one tile on show; it is released and replaced on each page change or rebuild.
	 */
	PageTile tile = null;
	private RenderThread renderThread = null;
	private Document document = null;
	private Handler handler = null;
	int viewWidth = 0;
	int viewHeight = 0;
	int pageIndex = 0;
	/**
	 * Vertical offset in pixels, kept between 0 and tile.bitmapHeight - viewHeight while dragging.
	 */
	private int scrollY = 0;
	private AnnotListener annotListener = null;
	ViewListener viewListener = null;
	/**
	 * Stepped between 1.5 and 3 by double taps; open resets it to 1.5.
	 */
	float zoom = 1.5f;
	/**
	 * A view-sized buffer that the tile is drawn into on every frame.
	 */
	private Bitmap bitmap = null;
	/**
	 * Set to a translucent grey in open and used for the page-turn arrows.
	 */
	private Paint paint = new Paint();
	/**
	 * The press point in screen coordinates. touchY is also the drag start, and both together
	 * anchor a selection.
	 */
	float touchX, touchY;
	TouchState state = TouchState.sta_none;
	/**
	 * scrollY at the moment of the press, so a drag moves relative to where it began.
	 */
	private float scrollStartOffset;
	private GestureDetector gestureDetector = null;
	boolean selectionEnabled = true;
	private float []scratch = new float[4];
	private String findText = null;
	private boolean findWhole = false, findCase = false;
	private com.radaee.pdf.c annot = null;
	/**
	 * Its scale() is tileScale, so drawn shapes are mapped from layout terms into tile terms.
	 */
	private final AnnotDrawing drawing = new AnnotDrawing() {
		@Override
		float scale() {
			return tileScale();
		}
	};
	/**
	 * The last selection end point in screen coordinates, reused by markup.
	 */
	private float selX, selY;
	public void previousPage()
	{
		if( pageIndex > 0 )
			gotoPage(pageIndex - 1);
	}
	public void nextPage()
	{
		// The upper bound is document.b() - 1, the same value getPageCount returns, less one.
		if( pageIndex < document.b() - 1)
			gotoPage(pageIndex + 1);
	}
	@Override
	public boolean onTouch(MotionEvent e) {
		// Touches are ignored until open has set a document and setViewSize has given a non-zero
		// size.
		if (document == null || viewWidth <= 0 || viewHeight <= 0) return false;
		// Drawing states take every touch, bypassing the gesture detector, so taps cannot change
		// pages mid-stroke.
		if (state == TouchState.sta_ink || state == TouchState.sta_rect) return onDrawTouch(e);
		// Events the detector consumes (taps, long presses, double taps) end here; the rest fall
		// through to selection or scrolling.
		if ( !gestureDetector.onTouchEvent(e) )
		{
			// handleSelectionDrag returns true for every action, so in sta_sel every event not
			// taken by the detector is consumed.
			if ((state == TouchState.sta_sel) && handleSelectionDrag(e)) {
				return true;
			} else {
				int action = e.getActionMasked();
				if( action == MotionEvent.ACTION_DOWN )
				{
					touchY = e.getY();
					scrollStartOffset = scrollY;
					// Each touch down enters sta_hold, which the gesture listener requires for
					// taps and long presses.
					state = TouchState.sta_hold;
                    return true;
				}
				else if (action == MotionEvent.ACTION_MOVE ) {
					if (state == TouchState.sta_hold) {
						// The new scrollY is the start offset plus the finger's upward travel. For
						// example, offset 100, down at 500 and now at 420 give 180. When the page
						// is shorter than the view, the top clamp goes negative and the bottom
						// clamp then pins it to 0.
						scrollY = (int)(touchY - e.getY() + scrollStartOffset);
						if (scrollY > tile.bitmapHeight - viewHeight) scrollY = tile.bitmapHeight - viewHeight;
						if (scrollY < 0) scrollY = 0;
						if (viewListener != null) viewListener.onInvalidate();
						return true;
					}
				}
                else if( action == MotionEvent.ACTION_UP )
                {
                    if (state == TouchState.sta_hold) {
                        // The final position is computed as in a move, and then the drag ends.
                        scrollY = (int)(touchY - e.getY() + scrollStartOffset);
						if (scrollY > tile.bitmapHeight - viewHeight) scrollY = tile.bitmapHeight - viewHeight;
						if (scrollY < 0) scrollY = 0;
                        state = TouchState.sta_none;
                        if (viewListener != null) viewListener.onInvalidate();
                        return true;
                    }
                }
			}
			// Unhandled actions, or a move or up outside sta_hold, are reported as not consumed.
			return false;
		}
		return true;
	}
	private boolean handleSelectionDrag(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (state == TouchState.sta_sel) {
					// Both ends are in screen x and scrolled y: the anchor is touchX and touchY
					// plus scroll, and the end is the current point plus scroll.
					float[] pt0 = new float[2];
					float[] pt1 = new float[2];
					pt0[0] = touchX;
					pt0[1] = touchY + scrollY;
					pt1[0] = selX = e.getX();
					pt1[1] = (selY = e.getY()) + scrollY;
					tile.setSelectionByPoint(pt0, pt1);
					if (viewListener != null) viewListener.onInvalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (state == TouchState.sta_sel) {
					float[] pt0 = new float[2];
					float[] pt1 = new float[2];
					pt0[0] = touchX;
					pt0[1] = touchY + scrollY;
					pt1[0] = selX = e.getX();
					pt1[1] = (selY = e.getY()) + scrollY;
					tile.setSelectionByPoint(pt0, pt1);
					if (viewListener != null) {
						viewListener.onInvalidate();
						// The selected text is reported only once, when the finger lifts.
						viewListener.onTextSelected(tile.getTextBetween());
					}
					state = TouchState.sta_none;
				}
				return true;
			default:
				return true;
		}
	}
	@Override
	public void setAnnotListener(AnnotListener listener) {
		annotListener = listener;
	}

	@Override
	public void gotoPage(int pgno) {
		// This is a no-op for the current page, so callers set pageIndex to -1 to force a
		// re-render after a zoom or size change. Without a size the page is kept for setViewSize.
		if (pageIndex == pgno || pgno < 0 || (document != null && pgno >= document.b())) return;
		// The page is kept until setViewSize can build the tile.
		if (viewWidth == 0 || viewHeight == 0) { pageIndex = pgno; return; }
		pageIndex = pgno;
		// The old tile is released before a new one replaces it.
		if (tile != null) tile.release();
		tile = new PageTile(document, pageIndex, zoom, viewWidth);
		tile.drawAtOrigin();
		// Each new page opens at its top.
		scrollY = 0;
		if (viewListener != null) {
			viewListener.onInvalidate();
			viewListener.onPageChanged(pgno);
		}
	}

	@Override
	public void setViewSize(int w, int h) {
		// The same size again does nothing, which avoids rebuilding the tile on repeated layout
		// passes.
		if (viewWidth == w && viewHeight == h) return;
		viewWidth = w;
		viewHeight = h;
		// With a zero size only the fields are stored; draw and onTouch stay idle until a real
		// size arrives.
		if (w == 0 || h == 0) return;
		// The old buffer is recycled and a new ARGB_8888 one matches the new size.
		if (bitmap != null) bitmap.recycle();
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The current page (or 0 if none) is rebuilt, with pageIndex -1 forcing gotoPage past its
		// no-op check.
		int pg = pageIndex;
		if (pg < 0) pg = 0;
		if (tile != null) tile.release();
		tile = null;
		pageIndex = -1;
		scrollY = 0;
		gotoPage(pg);
	}

	@Override
	public void refresh() {
		// After this, renderThread is null and the size is 0, so draw stops until setViewSize is
		// called again.
		renderThread.destroy();
		renderThread = null;
		if (tile != null) tile.release();
		if (bitmap != null) bitmap.recycle();
		bitmap = null;
		viewWidth = 0;
		viewHeight = 0;
	}

	@Override
	public void flush() {
	}

	@Override
	public void open(Context context, Document doc, int backColor, int pageGap) {
		paint.setARGB(96, 128, 128, 128);
		// The handler is bound to the calling thread and shared with the render thread.
		handler = new Handler();
		renderThread = new RenderThread(handler);
		renderThread.start();
		// The constructor with a context is tried first; if it throws, the one without a context
		// is used.
		try
		{
			gestureDetector = new GestureDetector(context, new SinglePageGestureListener(this));
		}catch(Exception e)
		{
			gestureDetector = new GestureDetector(new SinglePageGestureListener(this));
		}
		document = doc;
		zoom = 1.5f;
		// pageIndex -1 makes gotoPage(0) always build the first page.
		pageIndex = -1;
		gotoPage(0);
		if( viewListener != null ) viewListener.onInvalidate();
	}
	@Override
	public void save() {
		//do no thing, not save for single page view
	}
	@Override
	public void setFindText(String s, boolean wholeWord, boolean matchCase) {
		findText = s;
		findWhole = wholeWord;
		findCase = matchCase;
	}

	@Override
	public void draw(Canvas canvas) {
		if (viewWidth == 0 || viewHeight == 0) return;
		if (tile != null) {
			// The buffer is cleared to opaque white each frame before the tile draws into it,
			// shifted up by scrollY.
			bitmap.eraseColor(0xffffffff);
			int bmp = Global.lockBitmap(bitmap);
			tile.drawToBitmap(bmp, 0, -scrollY);
			// Selection bounds are taken while the buffer is locked, before unlocking.
			SelectionBounds overlay = tile.getSelectionBounds(bmp);
			if( Global.m ) Global.invertBmp(bmp);
			Global.unlockBitmap(bitmap, bmp);
			canvas.drawBitmap(bitmap, 0, 0, null);
			// page-turn arrows at the left and right edges
			Path path = new Path();
			// These triangles match the tap boxes in SinglePageGestureListener.onSingleTapUp.
			path.moveTo(4, viewHeight / 2);
			path.lineTo(44, viewHeight / 2 - 40);
			path.lineTo(44, viewHeight / 2 + 40);
			path.close();
			canvas.drawPath(path, paint);
			path.reset();
			path.moveTo(viewWidth - 4, viewHeight / 2);
			path.lineTo(viewWidth - 44, viewHeight / 2 - 40);
			path.lineTo(viewWidth - 44, viewHeight / 2 + 40);
			path.close();
			canvas.drawPath(path, paint);
			// Any ink or rectangle in progress is drawn over the page and arrows.
			drawAnnot(canvas);
			// The selection overlay is handed the canvas so the listener can draw on it.
			if (viewListener != null && overlay != null) {
				overlay.canvas = canvas;
				viewListener.onDrawSelection(overlay);
			}
		}
	}

	@Override
	public void close() {
		refresh();
	}

	@Override
	public void invalidate() {
	}

	@Override
	public Document getDocument() {
		return document;
	}

	@Override
	public String getFilePath() {
		return null;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void setViewListener(ViewListener listener) {
		viewListener = listener;
	}

	@Override
	public void destroy(){
	}

	@Override
	public int getPageHeight(int pageNo) {
		return 0;
	}

	@Override
	public int getPageCount() {
		return document.b();
	}

	@Override
	public boolean isPageLoaded(int pgno) {
		return false;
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
	public boolean deleteAnnot(int popupResult) {
		return false;
	}

	@Override
	public RenderThread getRenderThread()
	{
		return renderThread;
	}

	@Override
	public int getCurrentPage() {
		// Before any page is shown, pageIndex may be -1; 0 is reported instead.
		return pageIndex < 0 ? 0 : pageIndex;
	}

	@Override
	public void find(int dir) {
		// Null or empty search text does nothing. The search starts at the neighbouring page in
		// direction dir and moves only on a match.
		if (findText == null || findText.length() == 0) return;
		int p = PdfViewBase.findPage(document, findText, findWhole, findCase, getCurrentPage() + dir, dir);
		if (viewListener != null) viewListener.onFindResult(p >= 0);
		if (p >= 0) gotoPage(p);
	}

	/** A tap on an annotation of the page: it is reported to the annotation listener. */
	boolean tapAnnot(float x, float y) {
		if (tile == null || annotListener == null) return false;
		// The 10-pixel margin is removed and scroll added to get layout terms, which are then
		// scaled to tile terms. For example, x 110, y 60 and scrollY 200 give layout (100, 250)
		// before scaling.
		annot = tile.getAnnotAt((x - 10) * tileScale(), (y + scrollY - 10) * tileScale());
		if (annot == null) return false;
		// sta_annot keeps annot as the target for removeAnnot, setAnnotText and openLink.
		state = TouchState.sta_annot;
		// The first flag is true when f() is non-null or e() is 0 or more; the second when c() is
		// non-null.
		annotListener.onAnnotPopup(annot.f() != null || annot.e() >= 0, annot.c() != null);
		return true;
	}

	/**
	 * The page is laid out (and drawn) scaled to the width less the margins, while the tile's
	 * matrix, which annotations go through, scales by zoom: layout terms times this are tile terms.
	 */
	private float tileScale() {
		// The divisor is the view width less two 10-pixel margins; for example, viewWidth 920
		// divides by 900.
		return zoom * document.b(pageIndex) / (viewWidth - 20);
	}

	/** Touch while drawing ink or a rectangle, in layout terms (margin and scroll removed). */
	private boolean onDrawTouch(MotionEvent e) {
		// The same margin and scroll shift as tapAnnot gives layout terms for the drawing.
		float x = e.getX() - 10;
		float y = e.getY() + scrollY - 10;
		drawing.touch(state, e.getActionMasked(), x, y);
		if (viewListener != null) viewListener.onInvalidate();
		return true;
	}

	private void drawAnnot(Canvas canvas) {
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(Global.c);
		// The offsets 10 and 10 - scrollY undo the shift in onDrawTouch, so shapes appear under
		// the finger.
		drawing.draw(canvas, state, p, 10, 10 - scrollY);
	}

	@Override
	public void startInk() {
		// Any earlier shape is cleared before a new ink stroke starts.
		drawing.reset();
		state = TouchState.sta_ink;
	}

	@Override
	public void startRect() {
		drawing.reset();
		state = TouchState.sta_rect;
	}

	/** Page edits show after the page is laid out again. */
	private void annotChanged() {
		// pageIndex is set to -1 so gotoPage rebuilds the current page and the edit shows.
		int pg = pageIndex;
		pageIndex = -1;
		gotoPage(pg);
		if (annotListener != null) annotListener.onAnnotChanged();
	}

	@Override
	public void endAnnot() {
		// The page is rebuilt only when addTo reports a change. The drawing, annot and state are
		// cleared either way, and the listeners are always told the annotation ended.
		boolean changed = drawing.addTo(tile, state);
		drawing.reset();
		annot = null;
		state = TouchState.sta_none;
		if (changed) annotChanged();
		if (annotListener != null) annotListener.onAnnotEnd();
		if (viewListener != null) viewListener.onInvalidate();
	}

	@Override
	public void removeAnnot() {
		// Only an annotation selected by a tap can be removed, and the page is rebuilt only if
		// remove() succeeds.
		if (state == TouchState.sta_annot && annot != null && annot.remove()) {
			annot = null;
			annotChanged();
		}
		// The drawing is reset before endAnnot runs.
		drawing.reset();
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
		if (tile == null) return false;
		// The selection is kept as layout lines; marking takes the same ends as page characters.
		float k = tileScale();
		// The tile is activated before its selection range is set.
		tile.activate();
		tile.setSelectionRange(new float[]{(touchX - 10) * k, (touchY + scrollY - 10) * k}, new float[]{(selX - 10) * k, (selY + scrollY - 10) * k});
		// If marking fails, false is returned and the page is not rebuilt.
		if (!tile.markSelection(type)) return false;
		annotChanged();
		return true;
	}

	@Override
	public void openLink() {
		AnnotDrawing.openLink(this, annot, viewListener);
	}
}
