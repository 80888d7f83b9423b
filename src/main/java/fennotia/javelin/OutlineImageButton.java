/*
 * Image button that carries an OutlineNode, so code holding the view can get back the outline
 * entry it was set up with through getOutline. The constructors only pass through to ImageButton,
 * so the node stays null until setOutline is called.
 */
package fennotia.javelin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class OutlineImageButton extends ImageButton {
	
	public OutlineImageButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public OutlineImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public OutlineImageButton(Context context) {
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
