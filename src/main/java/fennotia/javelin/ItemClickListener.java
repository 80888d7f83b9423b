/*
 * Holds one OutlineNode for a view click listener whose onClick runs no code.
 */
package fennotia.javelin;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
	final OutlineNode node;
	
	ItemClickListener(OutlineNode node) {
		this.node = node;
	}

	public void onClick(View view) {
	}
}
