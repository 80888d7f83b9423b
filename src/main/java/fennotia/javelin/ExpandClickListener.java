/*
 * View click listener bound to one OutlineNode; its onClick runs no code.
 */
package fennotia.javelin;

import android.view.View;

class ExpandClickListener implements View.OnClickListener {
	final OutlineNode node;
	
	ExpandClickListener(OutlineNode node) {
		this.node = node;
	}
	
	public void onClick(View view) {
		
	}
}
