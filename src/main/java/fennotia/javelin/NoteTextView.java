/*
 * Text view that carries a Note, so code holding the view can get back the annotation it was set
 * up with through getAnnotation. The constructors only pass through to TextView, so the annotation
 * stays null until setAnnotation is called.
 */
package fennotia.javelin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class NoteTextView extends TextView {
	private Note annotation = null;
	
	public NoteTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public NoteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoteTextView(Context context) {
		super(context);
	}

	/**
	 * @return the annotation
	 */
	public Note getAnnotation() {
		return annotation;
	}

	/**
	 * @param annotation the annotation to set
	 */
	public void setAnnotation(Note annotation) {
		this.annotation = annotation;
	}
}
