/*
 * Tree node wrapping one com.radaee.pdf.a entry, with a parent link, ordered children and per-node
 * click listeners. A null entry marks the root, which reports title "root" and page 0.
 */
package fennotia.javelin;

import android.view.View;

import java.util.Vector;

public class OutlineNode {
	
	//node has a parent, outline, two listeners, and children.  Children are additional nodes.
	private OutlineNode parent = null;
	private com.radaee.pdf.a outline = null;
	private Vector children = new Vector();
	View.OnClickListener expandListener =
			new ExpandClickListener(this);
	View.OnClickListener itemListener =
			new ItemClickListener(this);
	
	public OutlineNode(com.radaee.pdf.a outline) {
		this.outline = outline;
	}
	
	public com.radaee.pdf.a getOutline() {
		return outline;
	}
	
	/**
	 * Out-of-range indexes, negative or past the end, return null rather than throwing.
	 */
	public OutlineNode getChild(int index) {
		if (index < 0 || index >= children.size())
			return null;
		return (OutlineNode) children.elementAt(index);
	}
	
	public void setParent(OutlineNode parent) {
		this.parent = parent;
	}
	
	public int getPage() {
		return outline == null ? 0 : outline.d();
	}
	
	/**
	 * Does not set the child's parent; callers must also call setParent on the child.
	 */
	public void addChild(OutlineNode child) {
		this.children.add(child);
	}
	
	public OutlineNode getParent() {
		return this.parent;
	}
	
	public String getTitle() {
		return outline == null ? "root" : outline.a();
	}
	
	public int getChildCount() {
		return children.size();
	}
	
	public String toString() {
		return outline == null ? "root" : outline.a();
	}
}
