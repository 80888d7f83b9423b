/*
 * Text view that carries an OutlineNode, so code holding the view can get back the outline entry
 * it was set up with through getOutline. The constructors only pass through to TextView, so the
 * node stays null until setOutline is called.
 */
package fennotia.javelin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends TextView {
	
	public OutlineTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public OutlineTextView(Context context) {
		super(context);
		
	}
	
	private OutlineNode outline = null;

	/**
	 * @return the outline
	 */
	public OutlineNode getOutline() {
		return outline;
	}

	/**
	 * @param outline the outline to set
	 */
	public void setOutline(OutlineNode outline) {
		this.outline = outline;
	}

}
