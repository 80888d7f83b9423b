/*
 * ImageView that, after normal drawing, adds a centred frame sized for portrait or landscape
 * thumbnails. It also draws a small status square near the top-right corner, chosen by
 * statusFlags.
 */
package fennotia.javelin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

public class ThumbnailView extends ImageView {

	Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG);
	private boolean hasBitmap = false;
	private int statusFlags = 4096;		//4096 as sentinel: no status marker drawn
	private int bitmapWidth = 0;
	private int bitmapHeight = 0;
	
	public ThumbnailView(Context context) {
		super(context);
	}
	
	public ThumbnailView(Context context, boolean hb) {
		super(context);
		hasBitmap = hb;
	}
	
	public void setStatusFlags(int state) {
		statusFlags = state;
	}
	
	@Override
	protected void onDraw(Canvas cx) {
		super.onDraw(cx);
		int w = getWidth();
		int h = getHeight();
		float l;
		if (hasBitmap) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xff000000);
			// The frame is 100 wide for portrait and 141 otherwise, centred horizontally; e.g. a
			// 200-wide view with a portrait bitmap draws from x 50 to 150.
			if (bitmapHeight > bitmapWidth) {
				//TODO: remove magic numbers
				l = (w - 100) / 2.0f;
				cx.drawRect(l, 0, l + 100, h - 1.0f, paint);
			} else {
				l = (w - 141) / 2.0f;
				cx.drawRect(l, 0, l + 141, h - 1.0f, paint);
			}
		}
		// Bit 4 wins over bit 2; 4096 has neither bit set, so only the last test keeps it
		// unmarked, while 0 gets the third colour.
		if ((statusFlags & 4) == 4) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xff009000);
			cx.drawRect(w - 45, 0, w - 30, 15, paint);
		} else if ((statusFlags & 2) == 2) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xffffcc00);
			cx.drawRect(w - 45, 0, w - 30, 15, paint);
		} else if (statusFlags != 4096) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xffc00000);
			cx.drawRect(w - 45, 0, w - 30, 15, paint);
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap b) {
		super.setImageBitmap(b);
		// The bitmap must not be null; its size picks the frame width in onDraw.
		bitmapHeight = b.getHeight();
		bitmapWidth = b.getWidth();
		hasBitmap = true;
	}
}
