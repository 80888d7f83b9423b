/*
 * Holds a PDF's properties as plain strings and numbers. setDocument fills title through modified
 * from doc.a, passing the document-info key names, and fills pageCount from doc.b.
 */
package fennotia.javelin;

import com.radaee.pdf.Document;

/**
 * A PDF's properties as the info screen shows them. They are copied from the document, since the
 * caller closes it right after.
 */
public class DocumentSource {
	public String title = "";
	public String subject = "";
	public String author = "";
	public String creator = "";
	public String producer = "";
	public String created = "";
	public String modified = "";
	/**
	 * setDocument never sets fileName or fileSize, so they stay empty and zero unless the caller
	 * fills them.
	 */
	public String fileName = "";
	public long fileSize = 0;
	public int pageCount = 0;

	public void setDocument(Document doc) {
		title = doc.a("Title");
		subject = doc.a("Subject");
		author = doc.a("Author");
		creator = doc.a("Creator");
		producer = doc.a("Producer");
		created = doc.a("CreationDate");
		modified = doc.a("ModDate");
		pageCount = doc.b();
	}
}
