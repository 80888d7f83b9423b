/*
 * Builds a vertical grid cell with an image on top and a title below. The image comes either from
 * an icon resource or from an image file decoded into a framed, size-capped thumbnail. Both
 * constructors set the same layout, but the file-based one makes ThumbnailView draw its frame and
 * shows a single ellipsized title line. setFilePath later swaps in a .png image found beside a
 * file, going through loadThumbnail and then setThumbnail.
 */
package fennotia.javelin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FileCell extends LinearLayout {
	private ThumbnailView thumbnail;
	private TextView titleView;

	public FileCell(Context context, int iconResourceId, String title) {
		super(context);
		setOrientation(VERTICAL);
		setPadding(3, 3, 3, 3);
		setGravity(Gravity.CENTER_HORIZONTAL);
		thumbnail = new ThumbnailView(context);
		thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		thumbnail.setImageResource(iconResourceId);
		addView(thumbnail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		titleView = new TextView(context);
		// Icon cells let the title wrap onto a second line instead of cutting it off with an
		// ellipsis.
		titleView.setMaxLines(2);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextColor(0xff000000);
		titleView.setText(title);
		addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public FileCell(Context context, String fullPath, String fileName) {
		super(context);
		setOrientation(VERTICAL);
		setPadding(3, 3, 3, 3);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// Passing true makes ThumbnailView draw its frame even before any bitmap is set.
		thumbnail = new ThumbnailView(context, true);
		thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
		loadThumbnail(fullPath);
		addView(thumbnail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		titleView = new TextView(context);
		titleView.setSingleLine();
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setText(fileName);
		titleView.setTextColor(0xff000000);
		addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	public void enableMarquee() {
		titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}
	
	public void setIconResource(int iconResourceId) {
		thumbnail.setImageResource(iconResourceId);
		thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}
	
	public void setThumbnail(Bitmap bmap) {
		thumbnail.setImageBitmap(bmap);
	}
	
	public void loadThumbnail(String filePath) {
		// A null result, from a missing or undecodable file, leaves the current image and scale
		// type untouched.
		Bitmap bmap = BitmapFactory.decodeFile(filePath);
		if (bmap != null) {
			// Portrait images are forced to exactly 100x141 and all others to 141x100, ignoring
			// their own aspect ratio; e.g. a 300x600 (width x height) image becomes 100x141, while
			// an 80x120 one is kept as is.
			if (bmap.getHeight() > bmap.getWidth()) {
				if (bmap.getHeight() > 142 || bmap.getWidth() > 100)
					setThumbnail(Bitmap.createScaledBitmap(bmap, 100, 141, false)); //TODO: figure a nice way to get dimensions
				else
					setThumbnail(bmap);
			} else {
				if (bmap.getHeight() > 100 || bmap.getWidth() > 141)
					setThumbnail(Bitmap.createScaledBitmap(bmap, 141, 100, false)); //TODO: figure a nice way to get dimensions
				else
					setThumbnail(bmap);
			}
    		thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
	}
	
	public void enableEllipsis() {
		titleView.setEllipsize(TextUtils.TruncateAt.END);
	}
	
	public void setStatusFlags(int flags) {
		thumbnail.setStatusFlags(flags);
	}
	
	public void setTitle(String newTitle) {
		titleView.setText(newTitle);
	}
	
	private String path = "";
	private String pngPath = "";
	
	public void setFilePath(String newFilePath) {
		path = newFilePath;
		// Tries the extension-stripped name plus .png first, then the full path plus .png (a.pdf
		// gives a.pdf.png); if neither exists, the cell keeps its current image.
		String pngPathA = JavelinFiles.stripExtension(path) + ".png" ;
		if (JavelinFiles.fileExists(pngPathA)) {
			pngPath = pngPathA;
			loadThumbnail(pngPathA);
		} else {
			pngPathA = path + ".png";
			if (JavelinFiles.fileExists(pngPathA)) {
				pngPath = pngPathA;
				loadThumbnail(pngPathA);
			}
		}
	}
	
	Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG);
}
