/*
 * Wraps a radaee PdfView renderer in an Android View. It forwards size, drawing and touch to the
 * renderer and passes its events on to a ReaderCallback. The renderer is picked by mode in
 * createRenderer, or supplied to open, and most public methods do nothing without it. Size locking
 * freezes the renderer's size while the text-action dialog is up. onDraw can add a centred,
 * half-transparent watermark line after each render.
 */
package fennotia.javelin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import java.io.File;

/** Overridden view class extended with additional methods not provided
 * by the basic library
 */
public class PDFReader extends View implements com.radaee.pdfex.ViewListener  {
    /**
     * Null until open runs and again after close. Most methods check for null before using it.
     */
    com.radaee.pdfex.PdfView renderer = null;
    /**
     * -1 means no renderer has been created through createRenderer yet.
     */
    private int renderMode = -1;
    /**
     * While true, onSizeChanged records new sizes but does not pass them to the renderer.
     */
    private boolean sizeLocked = false;
    private int viewWidth = 0, viewHeight = 0;
    @SuppressWarnings("unused")
	private int contentHeight = 0;
    private ReaderCallback callback = null;
    @SuppressWarnings("unused")
	private String pendingText = null;
    @SuppressWarnings("unused")
    private Toast toast = null;
    private WatermarkTemplate watermark = null;
    private Paint paint = null;

    /**
     * Values 1, 2 and 6 pick specific renderers in createRenderer; 0 and any other value fall to
     * the default.
     */
    public final int renderMode0 = 0;
    public final int renderMode1 = 1;
    public final int renderMode2 = 2;
    public final int renderMode6 = 6;
  
    public PDFReader(Context context) {
    	super(context);
    }

    public PDFReader(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
  
	// Create a specific renderer for the view, reusing the current one if the mode is unchanged
	private com.radaee.pdfex.PdfView createRenderer(int mode) {
		if (mode == renderMode && renderer != null)
			return renderer;

		com.radaee.pdfex.PdfView view;
		switch (mode) {
		case renderMode1: 
			view = new com.radaee.pdfex.ContinuousView();
			break;
		case renderMode2: 
			view = new com.radaee.pdfex.PageView();
			break;
		case renderMode6: 
			view = new com.radaee.pdfex.SinglePageView();
			break;
		default:
			view = new com.radaee.pdfex.PdfViewBase();
			break;
		}

		renderMode = mode;
		return view;
	}

	// Redraw the view when the renderer is active
	@Override
	public void onInvalidate() {
		if (renderer != null)
			invalidate();
	}

	@Override
	public void onSingleTap(float x, float y) {
		renderer.getCurrentPage();
		if (callback != null)
			callback.onSingleTap(x, y);
	}

	@Override
	public void onPageChanged(int pageno) {
		if (callback != null)
			callback.onPage(pageno);
	}

	// Open the document and set up the renderer
	public void open(Document doc, com.radaee.pdfex.PdfView view, boolean isLoaded) {
		// With no view supplied, the renderer comes from createRenderer using Global.k as the
		// mode.
		if (view == null)
			renderer = createRenderer(Global.k);
		else
			renderer = view;
		// The renderer gets the view's current size before opening. An already loaded renderer
		// skips the open call.
		renderer.setViewSize(getWidth(), getHeight());
		if (renderer != null && !isLoaded)
			renderer.open(getContext(), doc, 0xffcccccc, 4);
	}

	public void setAnnotListener(com.radaee.pdfex.AnnotListener listener) {
		if (renderer != null)
			renderer.setAnnotListener(listener);
	}

	// Draw two blue dots
	@Override
	public void onDrawSelection(com.radaee.pdfex.SelectionBounds overlay) {
		if ( overlay != null ){
			Paint paint = new Paint();
			paint.setARGB(255, 0, 0, 255);
			overlay.canvas.drawCircle(overlay.left, overlay.top, 5, paint);
			overlay.canvas.drawCircle(overlay.right, overlay.bottom, 5, paint);
		}
	}

	public void setCallback(ReaderCallback callback) {
		this.callback = callback;
	}

	// Set the watermark drawn over the view
	public void setWatermark(WatermarkTemplate watermark) {
		this.watermark = watermark;
	}

	// Process an action with the selected text
	@Override
	public void onTextSelected(String selectedText) {
		// Locking first keeps the renderer at its present size while the dialog is shown. The OK
		// and Cancel listeners each receive this view.
		setSizeLocked(true);

		// Show a dialog with options for processing the text
		LayoutInflater li = LayoutInflater.from(getContext());
		LinearLayout layout = (LinearLayout) li.inflate(R.layout.dlg_text, null);
		RadioGroup rad = (RadioGroup) layout.findViewById(R.id.rad_group);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setPositiveButton("OK", new AnnotateClickListener(this, rad));
		builder.setNegativeButton("Cancel", new ReaderDismissListener(this));
		builder.setTitle("Process selected text");
		builder.setCancelable(false);
		builder.setView(layout);
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	public void a(String url, String title) { }

	public void findText(String txt, boolean completeWord, boolean caseSensitive) {
		if (renderer != null)
			renderer.setFindText(txt, completeWord, caseSensitive);
	}

	// Called when the end of a search is reached
	@Override
	public void onFindResult(boolean found) {
		// Only a failed search reports anything: a short toast, then onDone on the callback.
		if (!found) {			
			Toast.makeText(
					getContext(), getResources().getString(R.string.no_more_err), Toast.LENGTH_SHORT).show();

			if (callback != null)
				callback.onDone();
		}
	}

	/**
	 * Reads the first element, so effect must have at least one entry, and then deletes the file
	 * at path.
	 */
	public void a(int[] effect, String path) {
		int effectId = effect[0];
		new File(path).delete();
	}

	@Override
	public void onSelectStart() { }

	@Override
	public void onGotoPage(int pageno) {
		renderer.gotoPage(pageno);
	}

	@Override
	public void onOpenUri(String uri) {
		if (callback != null)
			callback.onOpenUri(uri);
	}

	// Lock or unlock the view's measurements
	public void setSizeLocked(boolean locked) {
		// Locking records the current size. Unlocking hands the renderer viewWidth and viewHeight,
		// which onSizeChanged may have changed meanwhile. For example, a lock at 1280 high and a
		// resize to 700 leaves the renderer at 1280 until unlock, when it receives 700.
		if (sizeLocked != locked) {
			sizeLocked = locked;

			if (locked) {
				viewWidth = getWidth();
				viewHeight = getHeight();
			}
			else
				renderer.setViewSize(viewWidth, viewHeight);
		}
	}

	public void c() { }

	public void c(String content) { }

	public boolean isPageLoaded(int page) {
		// Reports false when there is no renderer.
		return renderer != null ? renderer.isPageLoaded(page) : false;
	}

	public int getPageHeight(int page) {
		// -100 is returned when no renderer exists, which is not a page height.
		return renderer != null ? renderer.getPageHeight(page) : -100;
	}

	public void d() { }

	public void d(String text) {
		new File(text).delete();
	}

	public void e() { }

	public void e(String annot) {
		new File(annot).delete();
	}

	public com.radaee.pdfex.PdfView getRenderer() {
		return renderer;
	}

	// Cleanup task to avoid memory leaks
	public void close() {
		if (renderer != null)
			renderer.close();
		renderer = null;

		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
	}

	public String getDocumentTitle() {
		return renderer != null ? renderer.getTitle() : null;
	}

	public void clearSelection() {
		if (renderer != null) {			
			renderer.invalidate();
		}
	}

	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (renderer != null) {
			renderer.draw(canvas);

			// Show any overlay watermarks that have been applied
			if (watermark != null && watermark.getResolved().length() > 0) {
				// The ratio of height to width picks the watermark baseline.
				double area = (double) canvas.getHeight() / (double) canvas.getWidth();
				
				// The paint is built once from the first watermark's colour. A later setWatermark
				// does not rebuild it.
				if (paint == null) {
					paint = new Paint(); 
					// Splits the 24-bit colour into bytes. For example, 0x336699 gives red 51,
					// green 102 and blue 153, drawn at alpha 128.
					int redValue = (watermark.overlayColor & 0xff0000) >> 16;
					int greenValue = (watermark.overlayColor & 0x00ff00) >> 8;
					int blueValue = watermark.overlayColor & 0x0000ff;
					paint.setARGB(128, redValue, greenValue, blueValue);
					paint.setTextSize(32);
				}
			    float xpos = paint.measureText(watermark.getResolved());
			    // On a 1080x1920 canvas the ratio is about 1.78, above 1.56, so the text sits 220
			    // px above viewHeight. Otherwise the gap is 120 px. The x position centres the
			    // measured text width.
			    int ypos = area > 1.56 ? viewHeight - 220 : viewHeight - 120;
				canvas.drawText(watermark.getResolved(), (canvas.getWidth() - xpos) / 2.0f, ypos, paint);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = w;
		viewHeight = h;
		// Keeps 90% of the new height, for example 900 for a height of 1000.
		contentHeight = (int) ((double)h * .9); 
		if (renderer != null && !sizeLocked)
			renderer.setViewSize(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events are reported as handled even when there is no renderer.
		return (renderer != null) ? renderer.onTouch(event) : true;
	}

	private float touchX = 0.0f, touchY = 0.0f;
}
