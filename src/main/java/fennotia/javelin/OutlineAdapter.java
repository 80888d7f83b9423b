/*
 * Turns OutlineNode items into rows with a title and an expand button. Both route clicks through
 * one shared listener, and each is tagged with its node through setOutline.
 */
package fennotia.javelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class OutlineAdapter extends ArrayAdapter {
	
	private final Context context;

	private boolean pending = false;
	private View.OnClickListener clickListener = null;

	public OutlineAdapter(Context cx, int tvResourceId) {
		super(cx, tvResourceId);
		context = cx;
	}
	
	public void setClickListener(View.OnClickListener lis) {
		clickListener = lis;
	}
	
	public boolean isPending() {
		return pending;
	}
	
	public View getView(int pos, View v, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = li.inflate(R.layout.outline_item, parent, false);
		OutlineTextView textView = (OutlineTextView) rowView.findViewById(R.id.textView_outline);
		OutlineImageButton imageButton = (OutlineImageButton) rowView.findViewById(R.id.imageButton_next);
		// pending is cleared on every row build; OutlineItemClickListener reads it through
		// isPending.
		pending = false;
		OutlineNode node = (OutlineNode) this.getItem(pos);
		textView.setText(node.getTitle());
		// Leaf nodes get an INVISIBLE, disabled button, which still takes its layout space so
		// titles stay aligned; only nodes with children get the listener on the button.
		if (node.getChildCount() == 0) {
			imageButton.setVisibility(View.INVISIBLE);
			imageButton.setEnabled(false);
		} else {
			imageButton.setOnClickListener(clickListener);
			imageButton.setOutline(node);
		}
		textView.setOnClickListener(clickListener);
		textView.setOutline(node);
		return rowView;
	}

}
