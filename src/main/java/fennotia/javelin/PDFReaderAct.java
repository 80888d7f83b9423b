/*
 * Hosts a PDF reader screen. onCreate reads the file, DRMZ and thumbnail names from the launching
 * intent and resolves the thumbnail path and watermark, then opens the file. Opening loads the
 * bytes into a MemoryStream, opens the Document through DocumentHolder, and wires up a PDFReader
 * view, the thumbnail strip, bookmarks and saved annotation notes. The reader then calls back into
 * this activity (onPage, onSingleTap, onAnnotPopup and others) to keep the toolbars, page slider,
 * page toast and a back/forward page history in step with the visible page. Toolbar clicks drive
 * search, go-to-page, outlines, bookmarks and annotation tools through the renderer. Leaving with
 * the back key records the last page and, if annotations changed, asks whether to save the
 * document and its .notes file; onDestroy saves bookmarks and releases the document and stream.
 */
package fennotia.javelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.pdfex.ThumbView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class PDFReaderAct extends Activity implements DialogInterface.OnClickListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener, PopupWindow.OnDismissListener, SeekBar.OnSeekBarChangeListener, TextView.OnEditorActionListener, com.radaee.pdfex.AnnotListener, ReaderCallback
{
	/**
	 * Set by loadDocument from the inflated layout, and set to null when closed in the back, save,
	 * discard and onDestroy paths. Many handlers dereference it without a check, so they rely on a
	 * document having been opened.
	 */
	PDFReader pdfReader		= null;

	/**
	 * Only the value 2 makes onDismiss end the annotation and unlock sizing; onDismiss puts it
	 * back to 0 on every call.
	 */
	private int dismissState	= 0;
	/**
	 * List position from the last onItemClick, or -1 when none; onDismiss resets it to -1 when
	 * dismissState is 2.
	 */
	private int selectedIndex	= -1;
	private boolean active		= false;

	/**
	 * Zero-based page numbers (boxed Integers) in visiting order, used by goBack and goForward.
	 * onPage drops everything above historyIndex before adding a new page, so it behaves like a
	 * browser history.
	 */
	private Vector pageHistory		= new Vector();
	/**
	 * Index in pageHistory of the page currently shown. goBack and goForward move it one step at a
	 * time within 0 to size-1.
	 */
	private int historyIndex		= 0;
	/**
	 * Cleared by goBack and goForward just before they navigate, so the onPage that follows does
	 * not rewrite the history. onPage sets it back to true every time.
	 */
	private boolean recordHistory	= true;

	/**
	 * Maps a page number (Integer) to the bookmark text (String). It is loaded per file in
	 * loadDocument and saved in onDestroy. Being static, it is shared by every instance of this
	 * activity and can be null, which isBookmarked and editBookmark check for.
	 */
	static Hashtable bookmarks		= null;
	
	private ThumbView thumbView		= null;

	private String fileName			= "";
	private String drmzName			= "";
	private String thumbName		= "";
	private JavelinApp app			= null;
	private String lastSearch		= "";
	
	private int linkState			= -1;			// -1 none, 1 following a link
	
	/**
	 * Set only by showGotoPageDialog; onEditorAction uses it as the upper bound for a typed page
	 * number, which works because that input exists only inside the go-to dialog.
	 */
	int pageCount					= 0;
	
	private WatermarkTemplate watermark = null;
	private Toast pageToast			= null;
	
	/**
	 * Holds the raw document bytes that the Document reads from. It is either taken from the app
	 * or built from the file in loadDocument, and is written back to disk on save.
	 */
	private MemoryStream memoryStream	= null;
	/**
	 * Per-page annotation notes, loaded from and saved to a ".notes" file beside the DRMZ or PDF
	 * path, and refreshed page by page by collectAnnotations.
	 */
	private NoteRepository annotStore	= new NoteRepository();
	private int pendingCount			= 0;

	ImageButton btnBack				= null;
	ImageButton btnInk				= null;
	ImageButton btnRect				= null;
	ImageButton btnEnd				= null;
	ImageButton btnRemove			= null;
	ImageButton btnEdit				= null;
	
	boolean dirtyFlag				= false;
	/**
	 * Set by onAnnotChanged unless a link is being followed; when set, onBackPressed shows the
	 * save/discard dialog instead of leaving at once.
	 */
	boolean modified				= false;

	/**
	 * Enables and shows the button, or disables it and hides it while it keeps its layout space
	 * (INVISIBLE rather than GONE), so the annotation toolbar does not shift.
	 */
	private void setButtonState(ImageButton btn, boolean state)
	{
		btn.setEnabled(state);
		btn.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Draws one page into a white ARGB bitmap of newWidth x newHeight and saves it to thumbName.
	 * Callers pass page 0 at 100 x 141.
	 */
	private void renderPageToFile(Document doc, int page, int newWidth, int newHeight, String thumbName)
	{
		// Render and save a thumbnail of the requested page
		Page renderPage = doc.a(page);
		Bitmap bmpThumb = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		
		float pdfHeight = doc.c(page);
		float pdfWidth = doc.b(page);
		// The scale comes from the width alone. For example, a pdfWidth of 612 with newWidth 100
		// gives about 0.163, and the same factor is used vertically, so the page's height-to-width
		// ratio decides how much of the 141-pixel bitmap it fills.
		float fScale = newWidth / pdfWidth;
		Matrix mat = new Matrix(fScale, -fScale, 0, pdfHeight * fScale);
		
		bmpThumb.eraseColor(Color.WHITE);
		renderPage.a(bmpThumb, mat);
		mat.a();
		mat = null;
		renderPage.a();
		renderPage = null;
		
		JavelinFiles.saveBitmap(bmpThumb, new File(thumbName));
	}
	
	/**
	 * Walks the outline below node depth first. It starts from the value c() returns for the
	 * node's outline, adds each item reached by repeated b() calls as a child, and expands each
	 * child recursively. The walk stops at null or at an item whose a() is empty.
	 */
	private void buildOutlineTree(OutlineNode node) 
	{
		com.radaee.pdf.a o = node.getOutline().c();
		
		while((o != null) && !o.a().isEmpty())
		{
			OutlineNode newNode = new OutlineNode(o);
			newNode.setParent(node);
			node.addChild(newNode);
			buildOutlineTree(newNode);
			o = o.b();
		}
	}
	
	/**
	 * Swaps the main toolbar and the search bar. Listeners and the custom IME action are attached
	 * only when the bar is shown; 5432 must match the check in onEditorAction for the keyboard key
	 * to start a search.
	 */
	private void toggleSearchBar(boolean bShow)
	{
		View toolBar = findViewById(R.id.toolbar_layout);
		View searchBar = findViewById(R.id.search_toolbar);
		
		toolBar.setVisibility(bShow == true ? View.INVISIBLE : View.VISIBLE);
		searchBar.setVisibility(bShow == true ? View.VISIBLE : View.INVISIBLE);

		if(bShow)
		{
			ImageButton btn = null;
			
			btn = (ImageButton) searchBar.findViewById(R.id.btnPrevious);
			if(btn != null)
				btn.setOnClickListener(this);
	
			EditText et = (EditText)searchBar.findViewById(R.id.txSearch);
			if(et != null)
			{
				et.setImeActionLabel(getResources().getString(R.string.find), 5432);
				et.setOnEditorActionListener(this);
				et.setFocusableInTouchMode(true);
			}
			
			btn = (ImageButton) searchBar.findViewById(R.id.btnNext);
			if(btn != null)
				btn.setOnClickListener(this);
		}
		
		searchBar = null;
		toolBar = null;
	}

	private boolean isValidData(byte[] data)
	{
		return true;
	}
	
	/**
	 * Chooses a loader by extension, compared in lower case. For example, "Book.PDF" gives "pdf"
	 * and goes to openPdf. Any extension other than pdf, d or drmz shows an error alert and
	 * returns false.
	 */
	private boolean openFile(String fileName)
	{
		boolean bResult = false;
		
		String s = JavelinFiles.getExtension(fileName);
		s = s.toLowerCase();
		
		if(s.equals("pdf") || s.equals("d"))
			bResult = openPdf(fileName);
		else
		if(s.equals("drmz"))
			bResult = openDrmz(fileName);
		else
			JavelinGlobal.showResourceAlert(this, R.string.error, R.string.open_err);
		
		s = null;
		return bResult;
	}
	
	private void updateBookmarkIcon(int page)
	{
		View view = findViewById(R.id.toolbar_layout);
		ImageButton imgBtn = (ImageButton) view.findViewById(R.id.btnBookmark);
		
		imgBtn.setImageDrawable((isBookmarked(page) == true ? getResources().getDrawable(R.drawable.bm_on) : getResources().getDrawable(R.drawable.bm_off)));
		imgBtn.invalidate();
		imgBtn = null;
		view = null;
	}
	
	/**
	 * DRMZ files take the same path as PDFs; the DRMZ name only changes where notes and saves go.
	 */
	private boolean openDrmz(String fileName)
	{
		return openPdf(fileName);
	}

	private boolean isBookmarked(int page)
	{
		return (bookmarks == null) ? false : bookmarks.containsKey(page);
	}

	/**
	 * After a successful load, creates the thumbnail at thumbName from page 0 if that file does
	 * not exist yet. Returns the result of loadDocument.
	 */
	private boolean openPdf(String fileName)
	{
		boolean bResult = false;
		
		if(loadDocument(fileName) == true)
		{
			//
			// Upon successful opening of a document that does not have a thumbnail
			// then generate one to be used next time around
			//
			String s = thumbName;
			
			if(JavelinFiles.fileExists(s) == false)
				renderPageToFile(DocumentHolder.getDocument(), 0, 100, 141, s);
			
			bResult = true;
		}
		else
			bResult = false;
		
		return bResult;
	}
	
	/**
	 * Does nothing unless the page already has bookmark text. Otherwise it shows a dialog with
	 * that text and OK, Delete and Cancel buttons, each handled by its own listener object.
	 */
	private void editBookmark(int page)
	{
		if(bookmarks == null)
			return;
		
		String additionalData = (String)bookmarks.get(page);
		if(additionalData == null)
			return;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.bookmark);
		alert.setMessage(R.string.add_bookmark);

		EditText input = new EditText(this);
		
		input.setText(additionalData);
		
		Integer pageToSave = page;
		alert.setView(input);
		
		alert.setPositiveButton(R.string.ok, (new BookmarkNameClickListener(this, input, pageToSave, this)));
		alert.setNeutralButton(R.string.delete, (new BookmarkDeleteClickListener(this, this, pageToSave)));
		alert.setNegativeButton(R.string.cancel, (new NoOpActivityDialogListener(this)));

		alert.show();

		alert = null;
		
		input = null;
		pageToSave = null;
		
		additionalData = null;
	}
	
	private boolean hasDrmzName()
	{
		return (drmzName == null || drmzName.length() <= 0) ? false : true;
	}
	
	/**
	 * If DocumentHolder already holds a document, it is reused and only the views are rebuilt.
	 * Otherwise the bytes come from the app's MemoryStream or from the file, and a new Document is
	 * opened from them. On success the layout is inflated, the reader, renderer listeners and
	 * thumb view are wired in that order, and bookmarks, notes and page history are set up.
	 */
	private boolean loadDocument(String fileName)
	{
		if(DocumentHolder.getDocument() == null)
		{
			JavelinGlobal.reset();
			
			//
			// Check to see if a MemoryStream has already been set-up
			// If so, attempt to use it - If not, read the file data
			// through JavelinFiles.readDocument()
			//
			memoryStream = app.getMemStream();
			
			if(memoryStream == null)
			{
				// Load the raw data (the PDF file itself) into a MemoryStream
				StringBuilder key = new StringBuilder();

				// On failure, readFileWithStatus may leave a message in key; it is shown when
				// present, otherwise a generic message is shown.
				byte[] data = JavelinFiles.readFileWithStatus(fileName, key);
				if(data == null)
				{
					if(key.length() == 0)
						JavelinGlobal.showAlert(this, "ERROR", "Unable to open document!");
					else
						JavelinGlobal.showAlert(this, "ERROR", key.toString());
					
					return false;
				}
				
				memoryStream = new MemoryStream(data);
				data = null;
			}
			
			//
			//	Create the Document object which reads the pdf data from the memoryStream
			//
			Document pdfDocument = new Document();
			// Only a result of 0 accepts the document. Any other value closes the holder and
			// returns false before any view is created.
			int er = pdfDocument.a(memoryStream, "");
			
			switch(er)
			{
			case 0:
				DocumentHolder.open(pdfDocument, fileName, null);
				// History is cleared only when a new document is opened; a reused document keeps
				// its history and gets another 0 added below.
				pageHistory.removeAllElements();
				
				app.updateDocumentInfo(DocumentHolder.getDocument());
				break;
			default:
				DocumentHolder.close();

				return false;
			}
		}

		// The content view is replaced on every call, so view lookups made before this point find
		// nothing from this layout.
		RelativeLayout rlPDFHolder = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.main, null);
		
		this.setContentView(rlPDFHolder);
		
		pdfReader = (PDFReader) rlPDFHolder.findViewById(R.id.PDFView);
		pdfReader.setWatermark(watermark);
		
		RelativeLayout rlSlider = (RelativeLayout) rlPDFHolder.findViewById(R.id.slider_toolbar);
		thumbView = (ThumbView) rlSlider.findViewById(R.id.PDFThumb);
		// When thumbnails are off, the thumb view is collapsed to zero height and the slider bar
		// shrinks by the old thumb height. For example, a slider of 180 with a thumb of 120 leaves
		// 60, when both are fixed pixel heights.
		if(!JavelinGlobal.isDisplayThumbs())
		{
			ViewGroup.LayoutParams params2 = thumbView.getLayoutParams();
			int oldThumbHeight = params2.height;
			params2.height = 0;
			thumbView.setLayoutParams(params2);
			thumbView.setVisibility(View.INVISIBLE);
			params2 = null;
			
			params2 = rlSlider.getLayoutParams();
			params2.height -= oldThumbHeight;
			rlSlider.setLayoutParams(params2);
			rlSlider = null;
			params2 = null;
		}

		// The reader must be opened before getRenderer() is used by the calls below and by
		// thumbView.
		pdfReader.open(DocumentHolder.getDocument(), null, false);

		pdfReader.getRenderer().setViewListener(pdfReader);
		
		pdfReader.setCallback(this);
		pdfReader.setAnnotListener(this);
		
		thumbView.open(pdfReader.getRenderer(), pdfReader);
		
		// Now load the bookmarks for this document
		bookmarks = NotesFileHelper.loadNotes(fileName);

		if(hasDrmzName())
			annotStore.load(drmzName + ".notes");
		else
			annotStore.load(fileName + ".notes");
		
		// Initialize the page history...
		pageHistory.add(0);
		historyIndex = 0;
		
		runOnUiThread(new DelayedLaunchTask(this));
		
		return true;
	}
	
	/**
	 * Asks for a bookmark name in a text dialog; OK hands the input and page to
	 * BookmarkSaveClickListener, and Cancel goes to a no-op listener.
	 */
	private void addBookmark(int page)
	{
		//
		// Get the bookmark name from the user
		//
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.bookmark);
		alert.setMessage(R.string.add_bookmark);

		EditText input = new EditText(this);
		
		Integer pageToSave = page;
		alert.setView(input);

		alert.setPositiveButton(R.string.ok, (new BookmarkSaveClickListener(this, input, pageToSave, this)));
		alert.setNegativeButton(R.string.cancel, (new NoOpActivityClickListener(this)));

		alert.show();

		alert = null;
		input = null;
		pageToSave = null;
	}
	
	private void init()
	{
	}
	
	/**
	 * Attaches this activity as the click listener for the main toolbar buttons that exist;
	 * missing buttons are skipped.
	 */
	private void bindToolbarButtons()
	{
		View view = findViewById(R.id.toolbar_layout);
		if(view != null)
		{
			ImageButton btn = null;
			
			btn = (ImageButton) view.findViewById(R.id.btnOutline);
			if(btn != null)
				btn.setOnClickListener(this);
				
			btn = (ImageButton) view.findViewById(R.id.btnPrevious);
			if(btn != null)
				btn.setOnClickListener(this);
			
			btn = (ImageButton) view.findViewById(R.id.btnNext);
			if(btn != null)
				btn.setOnClickListener(this);

			btn = (ImageButton) view.findViewById(R.id.btnBookmark);
			if(btn != null)
				btn.setOnClickListener(this);
			
			btn = null;
		}
		
		view = findViewById(R.id.annots_layout);
	}
	
	// Renders the first page into the catalog item's thumbnail file if it does not exist yet
	private boolean ensureThumbnail()
	{
		if(!isValidData(app.getRawBytes()))
			return false;

		//
		// Get the Catalog Item associated with this document to find
		// the name of its thumbnail
		//
		CatalogItem ci = app.getCatalogItem();
		// With no thumbnail name in the catalog item, the base name of its path plus ".png" is
		// used. The file is looked up in the app's home directory and, if missing, rendered from
		// page 0 at 100 x 141.
		String thumbNail = JavelinFiles.getFileName(ci.getThumbFileName());
		if(thumbNail.length() == 0)
			thumbNail = JavelinFiles.getBaseName(ci.getPath()) + ".png";
		
		if(thumbNail.length() != 0)
		{
			String fileName = app.getHomeDir() + "/" + thumbNail;
			
			if(JavelinFiles.fileExists(fileName) == false)
			{
				// Render and save a thumbnail of the requested page
				renderPageToFile(DocumentHolder.getDocument(), 0, 100, 141, fileName);
			}
		}

		return false;
	}
	
	/**
	 * Refreshes pageCount from the open document, then shows a numeric input. Both the OK button
	 * and the keyboard's custom "Go" action (id 5659, handled in onEditorAction) can submit the
	 * page.
	 */
	private void showGotoPageDialog()
	{
		pageCount = DocumentHolder.getDocument().b();
		AlertDialog.Builder gotoDialog = new AlertDialog.Builder(this);
		
		gotoDialog.setTitle(getResources().getString(R.string.goto_page));

		gotoDialog.setMessage(getResources().getString(R.string.goto_page_msg) + " " + Integer.toString(1) + "/" + Integer.toString(pageCount));

		EditText input = new EditText(this);
		
		// At most four digits, so the largest page that can be typed is 9999.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		input.setInputType(InputType.TYPE_CLASS_NUMBER);	// force numeric-only keyboard
		
		// Use the new imeAction from the field to create the label for the "Go" button
		input.setImeActionLabel(getResources().getString(R.string.go),  5659);
		input.setOnEditorActionListener(this);	// Capture the event

		gotoDialog.setView(input);

		gotoDialog.setPositiveButton(getResources().getString(R.string.ok), (new GoToPageClickListener(this, input, this)));
		 
		gotoDialog.setNegativeButton(getResources().getString(R.string.cancel), (new NoOpDialogListener(this)));

		gotoDialog.show();
	}

	/**
	 * Moves one step forward in pageHistory if there is one. recordHistory is cleared first so the
	 * resulting onPage does not truncate the entries above.
	 */
	private void goForward()
	{
		if(historyIndex < (pageHistory.size() - 1))
		{
			historyIndex++;
			int page = (Integer) pageHistory.get(historyIndex);
			
			recordHistory = false;
			pdfReader.getRenderer().gotoPage(page);
		}
	}
	
	/**
	 * Mirror of goForward: steps back while historyIndex is above 0 and leaves the history list
	 * unchanged.
	 */
	private void goBack()
	{
		if(historyIndex > 0)
		{
			historyIndex--;
			int page = (Integer) pageHistory.get(historyIndex);

			recordHistory = false;
			pdfReader.getRenderer().gotoPage(page);
		}
	}
	
	/**
	 * Hides the main toolbar and shows the annotation bar. Each button is looked up and bound only
	 * once, while its field is still null; the fields then persist for setButtonState calls
	 * elsewhere.
	 */
	private void showAnnotToolbar()
	{
		View rlToolbar = findViewById(R.id.toolbar_layout);
		View view = findViewById(R.id.annots_layout);
		
		rlToolbar.setVisibility(View.INVISIBLE);
		view.setVisibility(View.VISIBLE);
		
		if(btnBack == null)
		{
			btnBack = (ImageButton) view.findViewById(R.id.btnBack);
			if(btnBack != null)
				btnBack.setOnClickListener(this);
		}
		if(btnInk == null)
		{
			btnInk = (ImageButton) view.findViewById(R.id.btnInk);
			if(btnInk != null)
				btnInk.setOnClickListener(this);
		}
		if(btnRect == null)
		{
			btnRect = (ImageButton) view.findViewById(R.id.btnRect);
			if(btnRect != null)
				btnRect.setOnClickListener(this);
		}
		if(btnEnd == null)
		{
			btnEnd = (ImageButton) view.findViewById(R.id.btnEnd);
			if(btnEnd != null)
				btnEnd.setOnClickListener(this);
		}
		if(btnRemove == null)
		{
			btnRemove = (ImageButton) view.findViewById(R.id.btnRemove);
			if(btnRemove != null)
				btnRemove.setOnClickListener(this);
		}
		if(btnEdit == null)
		{
			btnEdit = (ImageButton) view.findViewById(R.id.btnEdit);
			if(btnEdit != null)
				btnEdit.setOnClickListener(this);
		}

		// Idle state: the ink and rect tools are available, and end, remove and edit are hidden
		// until an annotation is being drawn or selected.
		setButtonState(btnInk, true);
		setButtonState(btnRect, true);
		setButtonState(btnEnd, false);
		setButtonState(btnRemove, false);
		setButtonState(btnEdit, false);
	}
	
	/**
	 * Clears the status message, then steps backwards through matches of the search text.
	 */
	private void searchPrevious()
	{
		TextView tvMsg = (TextView) findViewById(R.id.textView_searchMsg);
		if(tvMsg != null)
			tvMsg.setText("");
		
		EditText et = (EditText)findViewById(R.id.txSearch);
		if((et != null) && (et.getText().length() > 0))
		{
			// Ensure they have the same text string...
			String searchFor = et.getText().toString();
			
			// findText is run again only when the text differs from lastSearch, so pressing
			// previous or next repeatedly moves through the same result set with find(-1) or
			// find(1).
			if(searchFor.equals(lastSearch) == false)
			{
				lastSearch = searchFor;
				pdfReader.findText(searchFor, false, false);
			}
			
			pdfReader.getRenderer().find(-1);
		}
	}
	
	private void searchNext()
	{
		TextView tvMsg = (TextView) findViewById(R.id.textView_searchMsg);
		if(tvMsg != null)
			tvMsg.setText("");
		
		EditText et = (EditText)findViewById(R.id.txSearch);
		if((et != null) && (et.getText().length() > 0))
		{
			// Ensure they have the same text string...
			String searchFor = et.getText().toString();
			
			if(searchFor.equals(lastSearch) == false)
			{
				lastSearch = searchFor;
				pdfReader.findText(searchFor, false, false);
			}
			
			pdfReader.getRenderer().find(1);
		}
	}
	
	private void onSearchClick()
	{
	}
	
	/**
	 * Builds the outline tree once: when the app has no outline root, a root node with a null
	 * outline gets the first item from the document and each item reached from it by b() as
	 * children, each expanded by buildOutlineTree. An exception while getting the outline returns
	 * silently.
	 */
	private void showOutlines()
	{
		if(app.getOutlineRoot() == null)
		{
			com.radaee.pdf.a o = null;
			
			try
			{
				Document pdfDocument = DocumentHolder.getDocument();
				o = pdfDocument.c();
			}
			catch(Exception e)
			{
				return;
			}
			
			if(o != null)
			{
				OutlineNode row = new OutlineNode(null);
				OutlineNode lastRow = new OutlineNode(o);
				lastRow.setParent(row);
				row.addChild(lastRow);
				
				buildOutlineTree(lastRow);
				
				while(true)
				{
					o = o.b();
					if(o == null)
						break;
					
					OutlineNode newRow = new OutlineNode(o);
					newRow.setParent(row);
					row.addChild(newRow);
					
					buildOutlineTree(newRow);
				}
				
				app.setCurrentName(fileName, row);
				app.setOutline(null);
			}
		}
		
		app.setBookmarks(bookmarks);
		app.setAnnotations(annotStore.getAllNotes());
		
		// OutlinesActivity is opened (request code 10) only when there is at least one outline
		// entry, bookmark or annotation; otherwise the button does nothing. The result comes back
		// in onActivityResult.
		if(((app.getOutlineRoot() != null) && (app.getOutlineRoot().getChildCount() > 0)) ||
		   ((bookmarks != null) && (bookmarks.size() > 0)) ||
		   ((app.getAnnotations() != null) && (app.getAnnotations().length > 0)))
		{
			// Open activity for results
			startActivityForResult((new Intent(this, OutlinesActivity.class)), 10);
		}
	}
	
	/**
	 * Shows the main toolbar and the page slider, binds their buttons again, syncs the bookmark
	 * icon and slider with the current page, and shows the page toast.
	 */
	private void showMainToolbar()
	{
		ImageButton imgBtn = null;

		View rlToolbar = findViewById(R.id.toolbar_layout);
		View view = findViewById(R.id.search_toolbar);
		rlToolbar.setVisibility(View.VISIBLE);
		if(rlToolbar != null)
		{
			imgBtn = (ImageButton) rlToolbar.findViewById(R.id.btnOutline);
			if(imgBtn != null)
			{
				imgBtn.setOnClickListener(this);
				imgBtn = null;
			}
			
			imgBtn = (ImageButton) rlToolbar.findViewById(R.id.btnAnnots);
			if(imgBtn != null)
			{
				imgBtn.setOnClickListener(this);
				imgBtn = null;
			}
			
			imgBtn = (ImageButton) rlToolbar.findViewById(R.id.btnBookmark);
			if(imgBtn != null)
			{
				imgBtn.setOnClickListener(this);
				updateBookmarkIcon(pdfReader.getRenderer().getCurrentPage());
				imgBtn = null;
			}
			
			imgBtn = (ImageButton) findViewById(R.id.imageButton_goto);
			if(imgBtn != null)
			{
				imgBtn.setOnClickListener(this);
				imgBtn = null;
			}
			
			imgBtn = (ImageButton) findViewById(R.id.imageButton_search);
			if(imgBtn != null)
			{
				imgBtn.setOnClickListener(this);
				imgBtn = null;
			}
			
			// The close button belongs to the search bar, so it is looked up in that view rather
			// than the main toolbar.
			imgBtn = (ImageButton) view.findViewById(R.id.imageButton_back1);
			if(imgBtn != null)
			{
				imgBtn.setOnClickListener(this);
				imgBtn = null;
			}
			
			rlToolbar.setFocusable(true);
			
			// Show the page slider
			View v = findViewById(R.id.slider_toolbar);
			v.setVisibility(View.VISIBLE);
			v.setFocusable(true);
			
			SeekBar pageSlider = (SeekBar) findViewById(R.id.seekBar_page);
			// The slider runs over zero-based pages. For example, a 120-page document gives a
			// range of 0 to 119, and the toast adds 1 to show pages 1 to 120.
			pageSlider.setMax(DocumentHolder.getDocument().b() - 1);
			pageSlider.setProgress(pdfReader.getRenderer().getCurrentPage());
			pageSlider.setOnSeekBarChangeListener(this);
			pageSlider = null;
			
			// Assign OnClickListener's to the page slider's Left and Right arrow buttons
			imgBtn = (ImageButton) (rlToolbar.findViewById(R.id.imageButton_left));
			imgBtn.setOnClickListener(this);
			imgBtn = null;
			
			imgBtn = (ImageButton) (rlToolbar.findViewById(R.id.imageButton_right));
			imgBtn.setOnClickListener(this);
			
			v = null;
			imgBtn = null;
			
			String pageStr = getResources().getString(R.string.page) + ": " + (pdfReader.getRenderer().getCurrentPage() + 1);
			// The previous toast is cancelled before a new one is made, so quick page changes
			// replace the message instead of queueing several.
			if(pageToast == null)
				pageToast = Toast.makeText(this, pageStr, Toast.LENGTH_SHORT); 
			else
			{
				pageToast.cancel();
				pageToast = Toast.makeText(this, pageStr, Toast.LENGTH_SHORT);
			}
			pageToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 150);
            pageToast.show();
		}
	}
	
	/**
	 * The bookmark button edits the current page's bookmark when there is one and adds a new one
	 * otherwise.
	 */
	private void toggleBookmark()
	{
		int pageNum = pdfReader.getRenderer().getCurrentPage();
		if(isBookmarked(pageNum) == true)
		{
			// Call edit
			editBookmark(pageNum);
		}
		else
		{
			// Call add
			addBookmark(pageNum);
		}
	}

	/**
	 * Rebuilds the store entry for the current page. The old entry is removed first, so a page
	 * with no annotations ends up with no entry rather than a stale one.
	 */
	private void collectAnnotations()
	{
		int page = pdfReader.getRenderer().getCurrentPage();
		
		annotStore.removePage(page);

		Page p = DocumentHolder.getDocument().a(page);
		int count = p.e();
		ArrayList notes = new ArrayList();
		
		if(count > 0)
		{
			for(int i = 0; i < count; i++)
			{
				com.radaee.pdf.c annot = p.b(i);
				// Annotations for which a() returns 2 are not stored as notes.
				if(annot.a() != 2)
					notes.add(new Note(annot.d(), annot.c(), page, annot.a()));
			}

			annotStore.putPage(page, notes);
		}
		
		p.a();
		p = null;
	}
	
	/////////////////////////////////////////////////////////////////////////
	
	// RADAEE CALLBACKS
	@Override
	public void onAnnotEnd()
	{
		// Resets the tool buttons to the idle state only while the annotation bar is on screen.
		if(findViewById(R.id.annots_layout).getVisibility() == View.VISIBLE)
		{
			setButtonState(btnRect, true);
			setButtonState(btnInk, true);
			setButtonState(btnEnd, false);
			setButtonState(btnRemove, false);
			setButtonState(btnEdit, false);
		}
	}

	@Override
	public void onEditText(int type, String text, float size, float left, float top, float right, float bottom)
	{
	}

	@Override
	public void onEditCombo(int sel, String[] opts, float left, float top, float right, float bottom)
	{
	}
	
	@Override
	public void onDone()
	{
		TextView tvMsg = (TextView) findViewById(R.id.textView_searchMsg);
		if(tvMsg != null)
			tvMsg.setText(R.string.no_more_err);
	}

	/**
	 * Called by the reader on every page change, including those caused by goBack, goForward, the
	 * slider and go-to.
	 */
	@Override
	public void onPage(final int page)		// PDFView callback when the page is changed
	{
		// Handles updating of the UI as the PDF canvas is "Swiped"
		updateBookmarkIcon(page);
		thumbView.setPage(page);
		
		// Move the Slider handle accordingly
		SeekBar pageSlider = (SeekBar) findViewById(R.id.seekBar_page);
		pageSlider.setMax(DocumentHolder.getDocument().b() - 1);
		pageSlider.setProgress(pdfReader.getRenderer().getCurrentPage());
		
		// Example: history [0,5,9] at index 1 (page 5) and the user swipes to 6. Entry 9 is
		// removed, 6 is added to give [0,5,6], and the index becomes 2. Revisiting the page
		// already on top adds nothing.
		if(recordHistory)
		{
			if(pageHistory.size() > 0)
			{
				// If the page belongs somewhere in the middle of our history
				// Lop off the top so we can start again with this new page
				// (if it isn't what's at the top currently		
				if(historyIndex < (pageHistory.size() - 1))
				{
					for(int i = (pageHistory.size() - 1); i > historyIndex; i--)
						pageHistory.remove(i);
				}			
				
				if(((Integer)pageHistory.get(pageHistory.size()-1)) != page)
					pageHistory.add(page);
			}
			else
				pageHistory.add(page);		// remember: auto-boxed						

			historyIndex = pageHistory.size() - 1;
		}

		recordHistory = true;
		
		// Display page notifier
		String pageStr = getResources().getString(R.string.page) + ": " + (page + 1);
		if(pageToast == null)
			pageToast = Toast.makeText(this, pageStr, Toast.LENGTH_SHORT); 
		else
		{
			pageToast.cancel();
			pageToast = Toast.makeText(this, pageStr, Toast.LENGTH_SHORT);
		}
		pageToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 150);
        pageToast.show();
	}

	/**
	 * If any of the main, annotation or search bars is visible, all four bars including the slider
	 * are hidden; otherwise the main toolbar and slider are shown. A visible slider alone
	 * therefore counts as hidden.
	 */
	@Override
	public void onSingleTap(float x, float y)
	{
		// Toggles the toolbars on a tap
		View rlToolbar = findViewById(R.id.toolbar_layout);
		View rlAnnots = findViewById(R.id.annots_layout);
		View rlSlider = findViewById(R.id.slider_toolbar);
		View rlSearch = findViewById(R.id.search_toolbar);

		if((rlToolbar.getVisibility() == View.VISIBLE) ||
		   (rlAnnots.getVisibility() == View.VISIBLE) ||
		   (rlSearch.getVisibility() == View.VISIBLE))
		{
			rlToolbar.setVisibility(View.INVISIBLE);
			rlToolbar.setFocusable(false);
			
			rlAnnots.setVisibility(View.INVISIBLE);
			rlAnnots.setFocusable(false);
			
			rlSlider.setVisibility(View.INVISIBLE);
			rlSlider.setFocusable(false);
			
			rlSearch.setVisibility(View.INVISIBLE);
			rlSearch.setFocusable(false);
		}
		else
		{
			showMainToolbar();
		}
		
		rlToolbar = rlAnnots = rlSlider = rlSearch = null;
	}
	
	@Override
	public void onOpenUri(String uri)		// Open the link in a viewer
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(intent);
	}

	/**
	 * Called when an annotation or link is touched. Links are opened and then ended straight away,
	 * while other annotations show the annotation bar with remove enabled and edit enabled as
	 * given.
	 */
	@Override
	public void onAnnotPopup(boolean link, boolean edit)
	{
		View vLayout = null;
		
		// The button fields are bound only inside showAnnotToolbar, so it runs first when they are
		// still null; otherwise the setButtonState calls below would dereference null.
		if(btnInk == null)
			showAnnotToolbar();

		setButtonState(btnRect, false);
		setButtonState(btnInk, false);
			setButtonState(btnEnd, false);
		setButtonState(btnRemove, true);

		if(link)
		{
			try
			{
				// linkState 1 stops onAnnotChanged from marking the document modified while only
				// a link is followed.
				linkState = 1;
				pdfReader.getRenderer().openLink();
				pdfReader.getRenderer().endAnnot();
			}
			catch(Exception pe)
			{
				JavelinGlobal.showResourceAlert(this, R.string.error, R.string.invalid_link_err);
			}
			// Reset after the try block as well, so a failing link still leaves later annotation
			// changes counted as modifications.
			linkState = -1;
		}
		else
		{
			linkState = -1;
			vLayout = findViewById(R.id.annots_layout);
			if(vLayout.getVisibility() == View.INVISIBLE)
			{
				View v2 = findViewById(R.id.toolbar_layout);
				if(v2.getVisibility() == View.VISIBLE)
					v2.setVisibility(View.INVISIBLE);
				v2 = null;

				vLayout.setVisibility(View.VISIBLE);
			}
			setButtonState(btnEdit, edit);
		}
		
		vLayout = null;
	}
	
	// Marks the document as modified (unless a link was followed) and collects the page's annotations
	@Override
	public void onAnnotChanged()
	{
		if(linkState != 1)
			modified = true;
		
		collectAnnotations();
	}

	/**
	 * Public so other objects can call it. It removes the page's entry and switches the icon to
	 * the off state, and it returns true in every case.
	 */
	public boolean removeBookmark(int page)
	{
		bookmarks.remove(page);
		View view = findViewById(R.id.toolbar_layout);
		ImageButton imgBtn = (ImageButton)view.findViewById(R.id.btnBookmark);
		imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.bm_off));
		imgBtn.invalidate();
		imgBtn = null;
		view = null;

		return true;
	}

	// LIFECYCLE CALLBACKS
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 10 = OutlinesActivity.class
		if((requestCode == 10) && (resultCode == Activity.RESULT_OK))
		{
			// The outline screen returns a zero-based page to jump to, plus an optional bookmark
			// page whose edit dialog opens after the jump.
			int page = data.getIntExtra("page_number", -1);
			if(page >= 0)
			{
				int editBmPage = data.getIntExtra("edit_bookmark", -1); 
				pdfReader.getRenderer().gotoPage(page);
				
				if(editBmPage >= 0)
					editBookmark(editBmPage);
			}
		}
	}

	/**
	 * With no reader open it just leaves. Otherwise it records the current page, then either asks
	 * about unsaved annotation changes or closes the thumb view and reader before leaving.
	 */
	@Override
	public void onBackPressed()		// Called when the user taps the back button (cancel vs save vs discard)
	{
		if(pdfReader == null)
		{
			super.onBackPressed();
			return;
		}
		
		// Remember where the user left off so we can recall it later
		int page = pdfReader.getRenderer().getCurrentPage();
		// Stored as "<name>///<page>" with a zero-based page, for example "book.pdf///12";
		// onCreate splits on "///" to restore it.
		JavelinGlobal.saveRecent(drmzName == null ? fileName + "///" + page : drmzName + "///" + page);
		
		// Ask whether to save when there are unsaved annotation changes
		if(modified && DocumentHolder.isOpen())
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			Resources res = this.getResources();
			
			if(res != null)
			{
				alert.setTitle(res.getString(R.string.app_name));
				alert.setMessage(res.getString(R.string.save_changes));
				
				// All three buttons are routed to onClick(DialogInterface, int). The negative
				// button matches no case there, so the dialog just closes and reading continues.
				alert.setPositiveButton(res.getString(R.string.save), PDFReaderAct.this);
				alert.setNegativeButton(res.getString(R.string.cancel), PDFReaderAct.this);
				alert.setNeutralButton(res.getString(R.string.discard), PDFReaderAct.this);
				
				alert.show();
			}
		}
		else
		{
			if(thumbView != null)
				thumbView.close();
			if(pdfReader != null)
			{
				pdfReader.close();
				pdfReader = null;
			}
			
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id)
	{
		return false;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		//
		// Handles the buttons of the save changes dialog:
		//	    POSITIVE BUTTON ->	SAVE AND EXIT
		//	    NEUTRAL BUTTON ->	DISCARD AND EXIT
		//		NEGATIVE BUTTON ->	RETURN TO READER
		//
		switch(which)
		{
		// SAVE CHANGES AND EXIT
		case AlertDialog.BUTTON1:
			// endAnnot runs before the document is checked or saved.
			pdfReader.getRenderer().endAnnot();
			
			try
			{
				Intent i = new Intent();
				JavelinFiles.ensureDocumentsDir();
				Date timeStamp = new Date();
				
				if(hasDrmzName())
				{
					// If e() returns false, an error is shown and the method returns before
					// finish(), so the activity stays open with its changes.
					if(!DocumentHolder.getDocument().e())
					{
						JavelinGlobal.showResourceAlert(this, R.string.error, R.string.cant_save_err);
						return;
					}

					i.putExtra("document_file_name", fileName);
					if(memoryStream != null)
					{
						memoryStream.saveDRMZ(drmzName);
						annotStore.save(drmzName + ".notes");
					}
				}
				else
				{
					//
					// A Normal PDF file...
					//
					if(!DocumentHolder.getDocument().e())
					{
						JavelinGlobal.showResourceAlert(this, R.string.error, R.string.cant_save_err);
						return;
					}

					i.putExtra("document_file_name", fileName);
					if(memoryStream != null)
					{
						memoryStream.save(fileName);
						annotStore.save(fileName + ".notes");
					}
				}

				// Both save branches store the document bytes and the ".notes" file under the same
				// name that loadDocument read notes from, then return the file and DRMZ names to
				// the caller.
				i.putExtra("document_file_drmz_name", drmzName);
				setResult(Activity.RESULT_OK, i);

				if(thumbView != null)
					thumbView.close();
				pdfReader.close();
				pdfReader = null;
				
				Global.b();
				finish();
			}
			catch(Exception e)
			{
				JavelinGlobal.showAlert(this, "ERROR", e.getLocalizedMessage());
			}
			
			break;
			
		// THROW CHANGES AWAY AND EXIT
		case AlertDialog.BUTTON3:
			// Discard leaves the files untouched. Bookmarks are still written in onDestroy, since
			// that does not depend on this choice.
			Intent i2 = new Intent();
			
			i2.putExtra("document_file_name", fileName);
			i2.putExtra("document_file_temp_name", "");
			setResult(Activity.RESULT_OK, i2);
			
			if(thumbView != null)
				thumbView.close();

			pdfReader.close();
			pdfReader = null;

			Global.b();
			finish();
			break;
		}
	}
	
	/**
	 * Dispatches toolbar clicks by view id to the search, go-to, history, bookmark, outline and
	 * annotation handlers.
	 */
	@Override
	public void onClick(View view)
	{
		//
		// This method is called when a toolbar button has been pressed
		//
		
		switch(view.getId())
		{
		case R.id.btnBookmark:
		{
			toggleBookmark();
		}
		break;
		
		case R.id.btnOutline:
		{
			showOutlines();
		}
		break;
		
		case R.id.btnAnnots:
		{
			showAnnotToolbar();
		}
		break;
		
		case R.id.btnPrevious:
		{
			searchPrevious();
		}
		break;
		
		case R.id.btnNext:
		{
			searchNext();
		}
		break;
		
		case R.id.btnSearch:
		{
			onSearchClick();
		}
		break;
		
		case R.id.imageButton_goto:
			showGotoPageDialog();
			break;
			
		case R.id.imageButton_search:
			toggleSearchBar(true);
			break;
			
		case R.id.imageButton_left:
		{
			// Go backwards in page history
			goBack();
		}
		break;
		
		case R.id.imageButton_right:
		{
			// Go forwards in page history
			goForward();
		}
		break;
		
		//************** END OF THE MAIN TOOLBAR INTERACTIONS *****************
		//
		//        THE FOLLOWING ARE FOR THE ANNOTATION TOOLBAR
		//
		//*********************************************************************

		// Closing the search toolbar also resets the toolbars like btnBack
		case R.id.imageButton_back1:
			toggleSearchBar(false);
		case R.id.btnBack:
		{
			View rlToolbar = findViewById(R.id.toolbar_layout);		
			View annotsBar = findViewById(R.id.annots_layout);
			
			rlToolbar.setVisibility(View.VISIBLE);
			annotsBar.setVisibility(View.INVISIBLE);

			rlToolbar = null;
			annotsBar = null;
		}
		break;
		
		case R.id.btnInk:
		{
			// While drawing, only end and remove are offered; onAnnotEnd returns the bar to the
			// idle state.
			setButtonState(btnInk, false);
			setButtonState(btnRect, false);
				setButtonState(btnEnd, true);
			setButtonState(btnRemove, true);
			setButtonState(btnEdit, false);

			pdfReader.getRenderer().startInk();
		}
		break;
		
		case R.id.btnRect:
		{
			setButtonState(btnInk, false);
			setButtonState(btnRect, false);
				setButtonState(btnEnd, true);
			setButtonState(btnRemove, true);
			setButtonState(btnEdit, false);

			pdfReader.getRenderer().startRect();
		}
		break;
		
		case R.id.btnEnd:
		{
			pdfReader.getRenderer().endAnnot();
		}
		break;
		
		case R.id.btnRemove:
		{
			setButtonState(btnRect, true);
			setButtonState(btnInk, true);
				setButtonState(btnEnd, false);
			setButtonState(btnRemove, false);
			setButtonState(btnEdit, false);
			
			pdfReader.getRenderer().removeAnnot();
		}
		break;
		
		case R.id.btnEdit:
		{
			setButtonState(btnRect, true);
			setButtonState(btnInk, true);
				setButtonState(btnEnd, false);
			setButtonState(btnRemove, false);
			setButtonState(btnEdit, false);
			
			// Sizing stays locked while the non-cancelable note dialog is open; onDismiss unlocks
			// it when dismissState is 2.
			pdfReader.setSizeLocked(true);

			//
			// Display the note editing dialog (subject/body)
			//
			LinearLayout noteLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dlg_note, null);
			EditText subj = (EditText) noteLayout.findViewById(R.id.txt_subj);
			EditText body = (EditText) noteLayout.findViewById(R.id.txt_content);
			
			AlertDialog.Builder noteDialog = new AlertDialog.Builder(this);
			AlertDialog dlg = null;
			
			noteDialog.setPositiveButton(R.string.ok, (new SaveNoteClickListener(this, subj, body)));
			noteDialog.setNegativeButton(R.string.cancel, new CloseDialogListener(this));
			
			noteDialog.setTitle(R.string.note_title);
			noteDialog.setCancelable(false);
			noteDialog.setView(noteLayout);
			dlg = noteDialog.create();
			
			// The dialog fields are filled from the renderer's current annotation before it is
			// shown, and OK hands both fields to SaveNoteClickListener.
			subj.setText(pdfReader.getRenderer().getAnnotSubject());
			body.setText(pdfReader.getRenderer().getAnnotContent());
			
			dlg.show();
			
			noteDialog = null;
			dlg = null;
		}
		break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Reads the intent extras, resolves the thumbnail path and watermark, opens the document for
	 * MAIN (or no) actions, restores the last recorded page, and finally dismisses the progress
	 * indicator.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		JavelinGlobal.loadPreferences(this);
		
		app = (JavelinApp) this.getApplication();
		
		bindToolbarButtons();

		//
		// Grabs the information that has been sent with the intent
		//
		Intent i = this.getIntent();
		String s = i.getAction();
		String sFileName = i.getStringExtra("FILE_NAME");
		drmzName = i.getStringExtra("DRMZ_NAME");
		thumbName = i.getStringExtra("THUMB_NAME");

		// A missing thumbnail name becomes the document path without its extension plus ".png". A
		// bare name such as "cover.png" is placed in the folder of the DRMZ file if there is one,
		// otherwise of the document, and a name that contains "/" is used as given.
		if(sFileName.length() > 0)
		{
			// Need to get the thumbnail name...
			//
			if(thumbName == null)
				thumbName = JavelinFiles.stripExtension(sFileName) + ".png";
			else
			if(thumbName.contains("/") == false)					// A bare name is placed next to the document
			{
				if(drmzName == null)
				{
					if(thumbName.length() == 0)
						thumbName = JavelinFiles.stripExtension(sFileName) + ".png";
					else
						thumbName = JavelinFiles.getParentPath(sFileName) + "/" + thumbName;
				}
				else
				{
					if(thumbName.length() == 0)
						thumbName = JavelinFiles.stripExtension(drmzName) + ".png";
					else
						thumbName = JavelinFiles.getParentPath(drmzName) + "/" + thumbName;
				}
			}
			
			//
			// Get a watermark object associated with the selected session
			//
			SessionData sd = app.getLicence();
			// The watermark must exist before openFile, because loadDocument passes it to the
			// reader right after inflating the view.
			if((sd != null) && (sd.wmText != null) && (sd.wmText.length() > 0))
			{
				watermark = new WatermarkTemplate(sd.wmText, sd.accessCount);
				
				watermark.overlayColor = sd.fontColour;
				
				watermark.resolve(this);
			}
			
			app.setCurrentName(sFileName, null);				// to make sure it all gets reloaded...
			if((s == null) || (s.compareTo("android.intent.action.MAIN") == 0))
			{
				fileName = i.getStringExtra("FILE_NAME");
				openFile(fileName);
			}		
		}
		else
		{
			app.setCurrentName(app.getLicence().docName, null);
			if((s == null) || (s.compareTo("android.intent.action.MAIN") == 0))
			{
				fileName = "";
				ensureThumbnail();
			}
		}

		if(drmzName != null)
			s = JavelinGlobal.getRecentEntry(drmzName);
		else
			s = JavelinGlobal.getRecentEntry(fileName);
		
		// For "book.pdf///12" the text after "///" is "12" and the reader goes to page 12. Any
		// exception from parsing or navigation is swallowed.
		if(s.length() > 0)
		{
			int n = s.indexOf("///");
			s = s.substring(n + 3);
			
			try
			{
				int page = Integer.valueOf(s);
				pdfReader.getRenderer().gotoPage(page);
			}
			catch(Exception e)
			{
				// Do nothing - page probably had not been set for this document...
			}
		}
		
		View sliderToolbar = null;
		sliderToolbar = findViewById(R.id.slider_toolbar);
		if(sliderToolbar != null)
			sliderToolbar.setOnTouchListener(this);

		init();
		
		JavelinGlobal.dismissProgress();
	}
	
	/**
	 * Closes the reader, then saves bookmarks, then releases the document, licence, stream and
	 * outlines.
	 */
	@Override
	protected void onDestroy()
	{
		if((pdfReader != null) && (pdfReader != null))
		{
			pdfReader.close();
			pdfReader = null;
		}
		
		if(active)
		{
			active = false;
		}
		
		// Must run before DocumentHolder.close(), because the bookmark file name is taken from the
		// holder.
		NotesFileHelper.saveNotes(DocumentHolder.getDocumentName(), bookmarks);

		DocumentHolder.close();
		
		app.setLicence(null);
		
		if(memoryStream != null)
			memoryStream.close();
		memoryStream = null;
		app.setMemStream(null);
		
		System.runFinalization();

		Runtime.getRuntime().gc();
        System.gc();
		
        app.clearOutlines();
        
		super.onDestroy();
	}
	
	@Override
	public void onDismiss()
	{
		// Only dismissState 2 ends the annotation, clears the selection and unlocks sizing. Any
		// other value is just reset to 0.
		if(dismissState == 2)
		{
			if(selectedIndex >= 0)
				pdfReader.getRenderer().endAnnot();
			else
				pdfReader.getRenderer().endAnnot();

			selectedIndex = -1;
			pdfReader.setSizeLocked(false);
		}
		
		dismissState = 0;
	}
	
	@Override	// Capture the keyboard "Search" and "Go" button presses
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean bHandled = false;
		
		// 5432 is the search action set in toggleSearchBar and 5659 the go action set in
		// showGotoPageDialog; any other action returns false so the system handles it.
		if(actionId == 5432)
		{
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			EditText etSearchText = (EditText)findViewById(R.id.toolbar_layout).findViewById(R.id.txSearch);
			
			if((imm != null) && (etSearchText != null))
				imm.hideSoftInputFromWindow(etSearchText.getWindowToken(), 0);
			
			searchNext();
			imm = null;
			etSearchText = null;
			bHandled = true;
		}
		else
		if(actionId == 5659)
		{
			// User must have tapped go after entering a number to go to...
			String num = v.getText().toString();
			
			try
			{
				// The typed number is one-based. With pageCount 120, entering 120 goes to page
				// index 119, while 0 or 121 shows an error. Empty or non-numeric text throws and
				// is ignored.
				int iPg = Integer.parseInt(num);
				if((iPg > 0) && (iPg <= pageCount))
					pdfReader.getRenderer().gotoPage(iPg - 1);
				else
					JavelinGlobal.showResourceAlert(this, R.string.error, R.string.page_err);
			}
			catch(Exception e)
			{
				// Do nothing
			}
			
			bHandled = true;
		}
		
		// Return true if you have consumed the action, else false.
		return bHandled;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		selectedIndex = position;
	}
	
	@Override
	public void onLowMemory()
	{
	}

	/**
	 * Only drags by the user update the toast, with the zero-based progress shown as progress + 1.
	 * Moves made by onPage or showMainToolbar are ignored here.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// When the user drags the slider, show which page they're on
		if(fromUser == true)
		{
			String pageStr = getResources().getString(R.string.page) + ": " + (progress + 1);
			if(pageToast == null)
				pageToast = Toast.makeText(this, pageStr, Toast.LENGTH_SHORT); 
			else
			{
				pageToast.cancel();
				pageToast = Toast.makeText(this, pageStr, Toast.LENGTH_SHORT);
			}
			pageToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 150);
            pageToast.show();
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}
		
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Go to the page they indicated
		pdfReader.getRenderer().gotoPage(seekBar.getProgress());
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Consume touches on the slider toolbar
		return true;
	}
}
