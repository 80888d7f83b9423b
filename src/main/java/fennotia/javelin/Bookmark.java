/*
 * Holds a serializable title and page number pair; the constructor passes both values through the
 * setters, which store them without any checks.
 */
package fennotia.javelin;

import java.io.Serializable;

public class Bookmark implements Serializable {
	private String title = "";
	private int page = 0;
	
	public Bookmark(String title, int page) {
		setTitle(title);
		setPage(page);
	}
	
	public String getTitle() {
		return title;
	}

	public void setPage(int page) {
		this.page = page;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public int getPage() {
		return page;
	}
}
