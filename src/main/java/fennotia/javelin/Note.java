/*
 * Serializable Bookmark that adds a content string and an integer type; toString prints page,
 * type, title and content, e.g. "[3] T:0 Intro -> text".
 */
package fennotia.javelin;

import java.io.Serializable;

public class Note extends Bookmark implements Serializable {
	private String content = "";
	private int type = 0;
	public Note(String title, String content, int page, int type) {
		super(title, page);
		setContent(content);
		setType(type);
	}
	public void setType(int type) {
		this.type = type;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getContent() {
		return this.content;
	}
	
	public int getType() {
		return this.type;
	}
	
	public String toString() {
		return String.format("[%d] T:%d %s -> %s", getPage(), getType(), getTitle(), getContent());
	}
	
	
}
