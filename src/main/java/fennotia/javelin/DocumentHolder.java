/*
 * Process-wide static slot for one Document, its name and key; open() fills all three fields and
 * close() empties the document and key.
 */
package fennotia.javelin;

import com.radaee.pdf.Document;

public class DocumentHolder {
		private static Document document = null;
		private static byte[] key = null;
		private static String documentName = "";
		
		public static Document getDocument() {
			return document;
		}
		
		public static void open(Document doc, String docName, byte[] docKey) {
			document = doc;
			documentName = docName;
			key = docKey;
		}
		
		public static String getDocumentName() {
			return documentName;
		}
		
		public static boolean isOpen() {
			if (document == null)
				return false;
			return document.d();
		}
		
		public static void close() {
			if (document != null) {
				// a() runs only when the key is null; documentName is kept after close, and the GC
				// requests below run even when nothing was open.
				if (key == null)
					document.a();
				document = null;
				key = null;
			}
			System.runFinalization();
    		Runtime.getRuntime().gc();
    		System.gc();
		}
	}
