package fennotia.javelin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/** Representation of an XML catalog file.
 */
public class Catalog
{
	private String catalogUrl;
	
	private Vector documents;
	
	private String path = null;

	/** Constructor.
	 */
	public Catalog() {
		catalogUrl = "";
		documents = new Vector();
	}

	/** Constructor.
	 * @param p full path of the catalog file.
	 */
	public Catalog(String p) {
		catalogUrl = "";
		documents = new Vector();
		path = p;
		// The error string from load is discarded. An unreadable file leaves an empty document
		// list and an empty catalog URL.
		load(p);
	}
	
	/** Load catalog from file.
	 * @param p Full path name of file to load.
	 * @return Empty string if ok, error message otherwise.
	 */
	private String load(String p) {
		String result = "";
		SAXParser sp;
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			sp = spf.newSAXParser();
			InputStream is = openFile(p);
			if (is == null) {
				result = "ERROR: Unable to open catalog file";
			}
			else {
				CatalogParser cp = new CatalogParser();
				try {
					sp.parse(is, cp);
				} finally {
					is.close();
				}
				Catalog cat = cp.getCatalog();
				this.setCatalogUrl(cat.getCatalogUrl());
				this.setDocuments(cat.getDocuments());
			}
		} catch (Exception e) {
			result = "ERROR: " + e.getLocalizedMessage();
		}
		return result;
	}

	/** getter */
	public String getCatalogUrl() {
		return catalogUrl;
	}

	/** setter */
	public void setCatalogUrl(String catalogUrl) {
		this.catalogUrl = catalogUrl;
	}

	/** setter */
	public void setDocuments(Vector documents) {
		this.documents = documents;
		
		// Try to generate full path name and flags of each item in the list.
		String ifolder = JavelinFiles.stripExtension(path);
		for (int i = 0; i < this.documents.size(); ++i) {
			CatalogItem ci = (CatalogItem)this.documents.elementAt(i);
			String fname = ifolder + "/" + ci.getPath();
			ci.setFullPath(fname);
			
			// For a ZIP item, bit 2 is set when a sibling ".xml" with the same base name exists.
			boolean isZip = JavelinFiles.getExtension(fname).toLowerCase().compareTo("zip") == 0;
			if (isZip) {
				// If ZIP file, check if the properties file exists.
				boolean found = JavelinFiles.fileExists(JavelinFiles.stripExtension(fname) + ".xml");
				if (found)
					ci.setFlags(ci.getFlags() | 2); // properties found
			}
			else {
				// Not a ZIP file, assume a normal file.
				// Check if file exists.
				boolean found = JavelinFiles.fileExists(fname);
				if (found) {
					// A non-DRM file, or a DRM file whose document id is registered, is usable.
					if (ci.isDrm() && !JavelinGlobal.hasDocId(fname)) {
						ci.setFlags(ci.getFlags() | 2); // properties found
					}
					else {
						// This replaces the flags instead of OR-ing them, which drops the default
						// 1.
						ci.setFlags(4); // ok
					}
				}
			}
		}
	}
	
	/** Loads an input stream from a file.
	 * @param p Full path name of file to open.
	 * @return Resulting input stream.
	 */
	protected InputStream openFile(String p) {
		// Returns null on any failure. load turns that into an error message.
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(p);
		} catch (Exception e) {
		}
		
		return fis;
	}

	/**
	 * @return the documents
	 */
	public Vector getDocuments() {
		return documents;
	}
}
