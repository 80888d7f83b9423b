/*
 * Stand-in for the outside PDF rendering library com.radaee.pdf, which is not part of this tree.
 * The work is handed to Apache PDFBox 3.0.5. Only the members the tree calls are here.
 */
package com.radaee.pdf;

/** A byte stream a Document can be opened from and saved back into (fennotia.javelin.MemoryStream). */
public interface b {
	boolean writeable();
	int get_size();
	int read(byte[] buffer);
	int write(byte[] buffer);
	void seek(int offset);
}
