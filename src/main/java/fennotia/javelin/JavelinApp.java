package fennotia.javelin;

import android.app.Application;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Application-wide state shared by the activities: the current document's info, licence, outline
 * tree and current outline node, bookmarks and annotations. Startup work happens in onCreate.
 */
public class JavelinApp extends Application {

	private com.radaee.pdfex.PdfView	pdfEngine = null;
	private boolean ready = false;
	private String documentInfo = "";
	private String currentName = "";
	private String homeDir = JavelinFiles.getDocumentsPath();
	private CatalogItem catalogItem = null;
	private boolean catalogDir = false;
	private OutlineNode outlineRoot = null;
	private OutlineNode outline = null;
	private byte[] rawBytes = null;
	private SessionData activeLicence = null;
	private PdfReaderListener readerListener = null;
	private Bookmark[] bookmarks = null;
	private Note[] annotations = null;
	private MemoryStream memStream = null;
	private int	lastIndex = -1;

	private void setRenderLimit(int maxRenders) {
	}
	
	/**
	 * Joins five fields with "//", e.g. "Title//12//Author//Producer//Creator". A null doc yields
	 * an empty string.
	 */
	public String describeDocument(Document doc) {
		String info = "";
		if (doc != null) {
			info = doc.a("Title") + "//";
			info = info + String.format("%d", doc.b()) + "//";
			info = info + doc.a("Author") + "//";
			info = info + doc.a("Producer") + "//";
			info = info + doc.a("Creator");
		}
		return info;
	}
	
	/**
	 * Copies the bundled catalog only when the file is absent. If the file already exists, the
	 * sibling directory named after it, without extension, is not created here either.
	 */
	private void copyCatalog() {
		String s = JavelinFiles.getDocumentsPath() + "/Javelin Catalog.xml";
		File f = new File(s);
		if (!f.exists()) {
			try {
				InputStream is = getAssets().open("Documents/Catalog.xml");
				JavelinFiles.writeStreamToFile(is, s);
				s = JavelinFiles.stripExtension(s);
				f = new File(s);
				if (!f.exists()) {
					f.mkdir();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void ensureHomeDirectory() {
		File f = JavelinFiles.ensureDocumentsDir();
		// A failure only shows a toast, and startup continues.
		if (f == null || f.exists() == false) {
			Toast.makeText(getApplicationContext(),
				"Unable to create document home directory!", Toast.LENGTH_SHORT).show();
		}
		JavelinFiles.ensureXkoDir();
	}
	
	protected void initGlobals() {
		setRenderLimit(Global.k);
		JavelinGlobal.setApp(this);
	}
	
	/*
	 * Sets the backing MemoryStream.
	 * Passing null releases it and forces a garbage collection.
	 */
	public void setMemStream(MemoryStream memStream) {
		this.memStream = memStream;	
		if (memStream == null) {
			System.runFinalization();
			Runtime.getRuntime().gc();
			System.gc();
		}

	}
	
	public void setOutline(OutlineNode outline) {
		this.outline = outline;
	}

	public void setPdfState(DocumentSource source, SessionData sessionData,
			DocumentCounters counters, CatalogItem catItem) {
		pdfInfo = source;
		licence = sessionData;
		this.counters = counters;
		selectedCatalog = catItem;
	}
	
	public void setCatalogItem(CatalogItem cat) {
		catalogItem = cat;
	}
	
	public void setLicence(SessionData licence) {
		activeLicence = licence;
	}
	
	public void setHomeDir(String dir) {
		homeDir = dir;
		catalogDir = JavelinFiles.hasXmlSidecar(dir);		
	}

	public void setCurrentName(String s, OutlineNode root) {
		// Names are compared by reference. An equal string held in another object is treated as a
		// new file. The same name with a null root leaves the cache untouched.
		if (currentName == s && root != null) {
			// Cache the outline tree
			outlineRoot = root;
			currentName = s;
		} else {
			// This is a new file
			if (currentName != s) {
				outlineRoot = root;
				currentName = s;
			}
		}
	}

	/**
	 * Keys must be Integer and values String, or the casts throw. The array follows Hashtable
	 * enumeration order, not page order.
	 */
	public void setBookmarks(Hashtable table) {
		if (table == null) {
			bookmarks = null;
		} else {
			bookmarks = new Bookmark[table.size()];
			Enumeration keys = table.keys();
			int i = 0;
			while (keys.hasMoreElements()) {
				Integer pging = (Integer)keys.nextElement();
				String caption = (String)table.get(pging);
				bookmarks[i] = new Bookmark(caption, pging);
				i++;
			}
		}
	}
	
	public void setRawData(byte[] rawData) {
	}

	public void setAnnotations(Note[] annotations) {
		this.annotations = annotations;
	}

	/**
	 * Returns null unless index is 0 and the outline tree has at least one child.
	 */
	public OutlineNode[] getTopOutlines(int index) {
		OutlineNode[] op = null;
		// Only a single outline tree (index 0) is held
		if (outlineRoot != null && index == 0) {
			int n = outlineRoot.getChildCount();
			if (n != 0) {
				op = new OutlineNode[n];
				for (int i = 0; i < n; i++) {
					op[i] = outlineRoot.getChild(i);
				}
			}
			
		}
		return op;
	}
	
	public String getHomeDir() {
		return homeDir;
	}
	
	public void updateDocumentInfo(Document doc) {
		documentInfo = describeDocument(doc);
	}
	
	public boolean isCatalogDir() {
		return catalogDir;
	}

	public OutlineNode getOutlineRoot() {
		return outlineRoot;
	}

	// Clears the cached outline tree and forces a garbage collection
	public void clearOutlines() {
		currentName = "";
		outlineRoot = null;
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
	}
	
	public OutlineNode getOutline() {
		return outline;
	}

	public byte[] getRawBytes() {
		return rawBytes;
	}

	public SessionData getLicence() {
		return activeLicence;
	}
	
	public CatalogItem getCatalogItem() {
		return catalogItem;
	}
	
	public Bookmark[] getBookmarks() {
		return bookmarks;
	}

	public MemoryStream getMemStream() {
		return memStream;
	}

	public Note[] getAnnotations() {
		return annotations;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Load external shared components
		System.loadLibrary("javelin");
		initGlobals();
		ensureHomeDirectory();
		DocumentDatabase.loadDatabase(getApplicationContext(), "Doc_DB.bin");
		copyCatalog();
	}

	/**
	 * These state values are instance fields, so they are reached through the JavelinApp instance.
	 */
	public final int stateIdle = 0,
			stateLoading = 1, 
			stateAuthorised = 2,
			stateOpen = 3,
			stateClosed = 4,
			stateError = 5;
	
	/**
	 * Set together by setPdfState and read by DocumentInfoActivity. This licence is separate from
	 * activeLicence, which is what getLicence() returns.
	 */
	public DocumentSource pdfInfo = null;
	public SessionData licence = null;
	public DocumentCounters counters = null;
	public CatalogItem selectedCatalog = null;
	
}
