package fennotia.javelin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that owns a StringListAdapter in adapter. The adapter is not attached to the list here.
 */
public class ComboList extends ListView {
	
	StringListAdapter adapter = new StringListAdapter();

	public ComboList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
}
