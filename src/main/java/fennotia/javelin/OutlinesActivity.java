/*
 * Shows a document's outline tree, bookmarks and notes in one screen, keeping three list views
 * stacked and switching which one is visible. The current outline node is held by JavelinApp
 * through getOutline and setOutline, so a later instance of this screen starts from wherever the
 * tree was left. onCreate builds one adapter per list and sends every click to onClick. onClick
 * either walks the tree through openOutline or ends the screen with RESULT_OK and a "page_number"
 * extra for the caller.
 */
package fennotia.javelin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/* Table of Contents Activity
 */
public class OutlinesActivity extends Activity implements View.OnClickListener {

	/**
	 * Hides the outline list and its previous button and shows only the bookmarks list under a
	 * matching title.
	 */
	private void showBookmarks() { 	// Helper method to show bookmarks
		ImageButton imgPrevBtn = (ImageButton) findViewById(R.id.imageButton_previous);
		imgPrevBtn.setVisibility(View.INVISIBLE);

		ListView outlineListView = (ListView) findViewById(R.id.listView_outlines);
		outlineListView.setVisibility(View.INVISIBLE);
		ListView bookmarksListView = (ListView) findViewById(R.id.listView_bookmarks);
		bookmarksListView.setVisibility(View.VISIBLE);
		
		ListView notesListView = (ListView) findViewById(R.id.listView_notes);
		notesListView.setVisibility(View.INVISIBLE);
		
		TextView tv = (TextView) findViewById(R.id.tvTitle);	tv.setText(R.string.bookmarks);
	}

	
	/**
	 * Makes outline the current node and refills the outline adapter with its children. It casts
	 * the adapter to OutlineAdapter, so it relies on onCreate having set one, which happens only
	 * when an outline root exists.
	 */
	private void openOutline(OutlineNode outline) {	// Helper method to open an outline
		JavelinApp app = (JavelinApp) getApplication();
		app.setOutline(outline);
		ListView outlineView = (ListView) findViewById(R.id.listView_outlines);
		OutlineAdapter adapter = (OutlineAdapter) outlineView.getAdapter();
		
		// Clear the outline list
		int lastOutlineCount = app.getOutline().getChildCount();
		// Clearing before the refill keeps the previous node's children from staying in the list
		// next to the new ones.
		adapter.clear();
		adapter.notifyDataSetChanged();

		// Add items from the new outline
		ArrayList<OutlineNode> outlineList = new ArrayList<OutlineNode>();
		// Copies the current node's children in order, so the adapter gets them all in one addAll
		// call.
		for (int i = 0; i < lastOutlineCount; i++) {
			outlineList.add(app.getOutline().getChild(i));
		}
		adapter.addAll(outlineList);
		adapter.notifyDataSetChanged();
	      
	    // This forces the items to be re-drawn
	    outlineView.invalidate();
		outlineView.requestLayout();
		// The outline list stays hidden for now, and showBookmarks switches the title and visible
		// list until the delayed refresher runs.
		outlineView.setVisibility(View.INVISIBLE);
		
		showBookmarks();
	    // A Handler made with no arguments posts to the looper of the thread that creates it.
	    // Since openOutline runs from click handling, the refresher runs on the UI thread 400 ms
	    // later.
	    Handler handler = new Handler();	// The outlines are shown again after a short delay
	   	handler.postDelayed(new OutlinesRefresher(this, this), 400);

		ImageButton imgPrevBtn = (ImageButton) findViewById(R.id.imageButton_previous);
		// A node with no parent is the top of the tree, so the previous button is disabled. Its
		// visibility is handled separately by the show methods.
		if (outline.getParent() != null) {
			imgPrevBtn.setEnabled(true);
			imgPrevBtn.setOnClickListener(this);
		}
		else
			imgPrevBtn.setEnabled(false);
	}
	
    /**
     * Shows the outline list and the previous button and hides the bookmarks and notes lists. It
     * is package-visible, unlike the other show methods.
     */
    final void showOutlines() {	// Helper method to show the outlines
		ListView bookmarksListView = (ListView) findViewById(R.id.listView_bookmarks);
		bookmarksListView.setVisibility(View.INVISIBLE);
		
		ImageButton imgPrevBtn = (ImageButton) findViewById(R.id.imageButton_previous);
		imgPrevBtn.setVisibility(View.VISIBLE);
		
		ListView outlineListView = (ListView) findViewById(R.id.listView_outlines);
		outlineListView.setVisibility(View.VISIBLE);
		
		ListView notesListView = (ListView) findViewById(R.id.listView_notes);
		notesListView.setVisibility(View.INVISIBLE);

		TextView tv = (TextView) findViewById(R.id.tvTitle);	tv.setText(R.string.outlines);
	}
	
	// Helper method to show the Notes List View
	private void showNotes() {
		ListView bookmarksListView = (ListView) findViewById(R.id.listView_bookmarks);
		bookmarksListView.setVisibility(View.INVISIBLE);
		
		ImageButton imgPrevBtn = (ImageButton) findViewById(R.id.imageButton_previous);
		imgPrevBtn.setVisibility(View.INVISIBLE);
		
		ListView outlineListView = (ListView) findViewById(R.id.listView_outlines);
		outlineListView.setVisibility(View.INVISIBLE);
		
		ListView notesListView = (ListView) findViewById(R.id.listView_notes);
		notesListView.setVisibility(View.VISIBLE);

		TextView tv = (TextView) findViewById(R.id.tvTitle);	tv.setText(R.string.notes);
	}

	@Override
	public void onClick(View view) { 	// Entry point for button clicks etc.
		// The image button and the text button both move up one level. When there is no current
		// node, or it is already at the top, nothing happens.
		if ((view.getId() == R.id.imageButton_previous) || (view.getId() == R.id.btnPrevOutline)) {	// Up to the parent
			JavelinApp app = (JavelinApp) getApplication();
			OutlineNode outline = app.getOutline();
			if (outline != null && outline.getParent() != null) {
				outline = outline.getParent();
				openOutline(outline);
			}
		}
		else if (view.getId() == R.id.btnBookmarks) 	// Show 'Bookmarks' View
			showBookmarks();
		else if (view.getId() == R.id.btnOutline) 		// Show 'Outline' View
			showOutlines();
		else if (view.getId() == R.id.btnNotes) 		// Show 'Notes' view
			showNotes();
		else if (view instanceof OutlineTextView) {
			// Is this a jump instruction or open outline request?
			int pagenum = ((OutlineTextView)view).getOutline().getPage();
			
			Log.d("OUT", "JUMP to: " + ((OutlineTextView) view).getOutline().getTitle() + " --> " + pagenum);  //debug
			
			// A page of -1 marks a node with no target page, so the click opens it as a
			// sub-outline instead of closing the screen.
			if (pagenum == -1) {
				OutlineNode outline = ((OutlineTextView)view).getOutline();
				if (outline != null)
					openOutline(outline);		
				return;
			}

			// Any other page, for example 12, is sent back as page_number=12 and the screen
			// finishes.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("page_number", ((OutlineTextView) view).getOutline().getPage());
			setResult(RESULT_OK, returnIntent);
			finish();
		}
		else if (view instanceof OutlineImageButton) {
			// The image button beside an outline entry always opens the node, whatever its page.
			openOutline(((OutlineImageButton)view).getOutline());
		}
		else if (view instanceof BookmarkTextView) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("page_number", ((BookmarkTextView) view).getBookmark().getPage());
			setResult(RESULT_OK, returnIntent);
			finish();
		}
		else if (view instanceof BookmarkImageButton) {
			// Besides page_number, the result carries an edit_bookmark extra. It holds the same
			// bookmark page value.
			Intent returnIntent = new Intent();
			
			returnIntent.putExtra("page_number", ((BookmarkImageButton) view).getBookmark().getPage());
			returnIntent.putExtra("edit_bookmark", ((BookmarkImageButton) view).getBookmark().getPage());
			setResult(RESULT_OK, returnIntent);
			finish();
		}
		else if (view instanceof NoteTextView) {
			Intent returnIntent = new Intent();
			
			returnIntent.putExtra("page_number", ((NoteTextView) view).getAnnotation().getPage());
			setResult(RESULT_OK, returnIntent);
			finish();
		}
		else if (view instanceof NoteImageButton) {
			// As with bookmarks, edit_note carries the annotation's page value alongside
			// page_number.
			Intent returnIntent = new Intent();
			
			returnIntent.putExtra("page_number", ((NoteImageButton) view).getAnnotation().getPage());
			returnIntent.putExtra("edit_note", ((NoteImageButton) view).getAnnotation().getPage());
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outlines);
		
		// Stays 0 when no outline root exists, so the check at the end opens on the bookmarks
		// view.
		int count = 0;
		JavelinApp app = (JavelinApp) getApplication();
	
		// Find the Outline tree
		ArrayList<OutlineNode> outlineLst = new ArrayList<OutlineNode>();
		// With no outlines the outline list gets no adapter and count stays 0, so the bookmarks
		// view is shown first.
		if (app.getOutlineRoot() != null) {
			// With no current outline, the top level comes from getTopOutlines(0); count is then the
			// outline tree's child count, not the array length.
			if (app.getOutline() == null) {
				count = app.getOutlineRoot().getChildCount();
				OutlineNode[] array = app.getTopOutlines(0);
				for (int i=0; i<array.length; i++)
					outlineLst.add(array[i]);
			}
			else {
				count = app.getOutline().getChildCount();
				for (int i=0; i<count; i++) {
					outlineLst.add(app.getOutline().getChild(i));
				}
			}
	    
			OutlineAdapter adapter = new OutlineAdapter(this, R.id.textView_outline);
			adapter.addAll(outlineLst);
			adapter.setClickListener(this);
			ListView outlineView = (ListView) findViewById(R.id.listView_outlines);
			outlineView.setAdapter(adapter);
			// The item click listener is set alongside the adapter's own click listener, so taps
			// can arrive by both routes.
			outlineView.setOnItemClickListener(new OutlineItemClickListener(this));
		}

		// Find the Bookmarks Tree
		BookmarkAdapter bmkAdapter = new BookmarkAdapter(this, R.id.textView_bookmark, app.getBookmarks());
		bmkAdapter.setClickListener(this);
		ListView bookmarksView = (ListView) findViewById(R.id.listView_bookmarks);
		bookmarksView.setAdapter(bmkAdapter);
      
		NoteListAdapter noteAdapter = new NoteListAdapter(this, R.id.textView_note, app.getAnnotations());
		noteAdapter.setClickListener(this);
		ListView notesView = (ListView) findViewById(R.id.listView_notes);
		notesView.setAdapter(noteAdapter);
	
		// Adjust button status etc.
		ImageButton imgPrevBtn = (ImageButton) findViewById(R.id.imageButton_previous);
		// The previous button starts disabled, with no listener, when there is no current node or
		// it is at the top level.
		if (app.getOutline() == null || app.getOutline().getParent() == null)
			imgPrevBtn.setEnabled(false);
		else
			imgPrevBtn.setOnClickListener(this);
		
		// Initialize the toolbar buttons
		ImageButton btnOutline = (ImageButton) findViewById(R.id.btnOutline);
		// findViewById returns null when the layout lacks an id, so each toolbar listener is
		// attached only if its button exists.
		if (btnOutline != null) 	btnOutline.setOnClickListener(this);
		ImageButton btnBookmarks = (ImageButton) findViewById(R.id.btnBookmarks);
		if (btnBookmarks != null) 	btnBookmarks.setOnClickListener(this);

		ImageButton btnNotes = (ImageButton) findViewById(R.id.btnNotes);
		if (btnNotes != null) 	btnNotes.setOnClickListener(this);
		
		Button btnPrev = (Button) findViewById(R.id.btnPrevOutline);
		if (btnPrev != null) 	btnPrev.setOnClickListener(this);
		
		if (count == 0)
			showBookmarks();
		else
			showOutlines();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_outlines, menu);
		return true;
	}

}
