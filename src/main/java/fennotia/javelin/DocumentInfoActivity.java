/*
 * Shows up to three info panels for the current document: PDF metadata, DRMZ licence counters and
 * the catalog entry, all read from public fields of JavelinApp. onCreate inflates each panel into
 * its container, fills it or hides it, and then shows one of them. The catalog panel wins if
 * present; otherwise counters are shown when both licence and counters exist, and otherwise the
 * PDF info. Three image buttons switch between the containers in onClick. The thumbnail comes from
 * the catalog image or from a .png beside the PDF.
 */
package fennotia.javelin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

public class DocumentInfoActivity extends Activity implements View.OnClickListener {

	LinearLayout pdfLayout = null;
	LinearLayout drmzLayout = null;
	LinearLayout catalogLayout = null;
	TextView titleView = null;
	
	private DocumentSource pdfInfo = null;
	private SessionData licence = null;
	private DocumentCounters counters = null;
	private CatalogItem catalogInfo = null;
	
	
	/**
	 * Skips ids that are absent from the inflated layouts, so a panel layout without some field
	 * does not throw.
	 */
	private void setTextById(int id, String text) {
		TextView textView = (TextView)findViewById(id);
		if (textView != null) {
			textView.setText(text);
		}
	}

	/**
	 * Scales to a fixed 100x141 or 141x100 whatever the original ratio, so an 800x600 landscape
	 * image becomes 141x100. A square image (height equal to width) takes the landscape branch.
	 * Filtering is off, so scaling uses nearest-neighbour sampling.
	 */
	private void setThumbnail(ImageView imageView_docIcon, Bitmap bm) {
		if (bm == null)
			return;	// a missing or undecodable image leaves the icon as it is
	    if (bm.getHeight() > bm.getWidth()) {
	    	// Portrait image
	    	Bitmap bmp_sized = Bitmap.createScaledBitmap(bm, 100, 141, false);
	    	imageView_docIcon.setImageBitmap(bmp_sized);
	    } else {
	    	// Landscape image
	    	Bitmap bmp_sized = Bitmap.createScaledBitmap(bm, 141, 100, false);
		    imageView_docIcon.setImageBitmap(bmp_sized);	    	
	    }
	}

	private void showPdfInfo(LinearLayout ll_pdf, DocumentSource pdfInfo) {
		if (pdfInfo == null) {
			// INVISIBLE keeps the panel's space in the layout, unlike GONE.
			ll_pdf.setVisibility(View.INVISIBLE);
		} else {
			// Unlike the other fields, this view is used without a null check, so the PDF layout
			// must contain textView_title.
			TextView textView_title = (TextView)findViewById(R.id.textView_title);
			textView_title.setText(pdfInfo.title);
			setTextById(R.id.textView_subject, pdfInfo.subject);
			setTextById(R.id.textView_author, pdfInfo.author);
			setTextById(R.id.textView_creator, pdfInfo.creator);
			setTextById(R.id.textView_producer, pdfInfo.producer);
			setTextById(R.id.textView_name, pdfInfo.fileName);
			setTextById(R.id.textView_created, JavelinGlobal.formatPdfDate(pdfInfo.created));
			setTextById(R.id.textView_modified, JavelinGlobal.formatPdfDate(pdfInfo.modified));
			
			setTextById(R.id.textView_pages, String.valueOf(pdfInfo.pageCount));
			// Groups thousands, so a fileSize of 1234567 is shown as 1,234,567, using the default
			// locale's separator.
			DecimalFormat df = new DecimalFormat("###,###,###");
			setTextById(R.id.textView_size, df.format(pdfInfo.fileSize));

		}
	}

	private void showCatalogInfo(LinearLayout ll_cat, CatalogItem catInfo) {
		if (catInfo == null) {
			ll_cat.setVisibility(View.INVISIBLE);
		} else {
			setTextById(R.id.textView_cat_title, catInfo.getName());
			setTextById(R.id.textView_cat_subtitle, catInfo.getSubtitle());
			setTextById(R.id.textView_cat_authors, catInfo.getAuthors());
			setTextById(R.id.textView_cat_edition, catInfo.getEdition());
			setTextById(R.id.textView_cat_pages, catInfo.getPrintLength());
			setTextById(R.id.textView_cat_publisher, catInfo.getPublisherName());
			setTextById(R.id.textView_cat_publisher_url, catInfo.getPublisherUrl());
			setTextById(R.id.textView_cat_year, catInfo.getPublicationDate());
			setTextById(R.id.textView_cat_isbn, catInfo.getIsbn());
			setTextById(R.id.textView_cat_description, catInfo.getDescription());
		}
	}

	private void showDrmzInfo(LinearLayout ll_drmz, SessionData licence, DocumentCounters counters) {
		// Both objects are needed because each counter row pairs a counter with a licence field.
		if (licence == null || counters == null) {
			ll_drmz.setVisibility(View.INVISIBLE);
		} else {
			setTextById(R.id.textView_docID, String.valueOf(licence.accessCount));
			// Each row reads as count over licence value: the open, print and page counters are
			// paired with pageIndex, quality and retryCount respectively. For example, 3 opens
			// against a pageIndex of 10 shows "3 / 10".
			setTextById(R.id.textView_opened, String.format("%d / %d", counters.getOpenCounter(), licence.pageIndex));
			setTextById(R.id.textView_printed, String.format("%d / %d", counters.getPrintCounter(), licence.quality));
			setTextById(R.id.textView_pageCnt, String.format("%d / %d", counters.getPageCounter(), licence.retryCount));
			// numPages and offsetValue are rendered through intToDateString as the valid-from and
			// valid-to dates.
			setTextById(R.id.textView_validFrom, JavelinGlobal.intToDateString(licence.numPages));
			setTextById(R.id.textView_validTo, JavelinGlobal.intToDateString(licence.offsetValue));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_info);
		
		JavelinApp app = (JavelinApp)getApplication();
		// The app fields are copied once here, so later changes by setPdfState are not reflected
		// until the activity is recreated.
		pdfInfo = app.pdfInfo;
		licence = app.licence;
		counters = app.counters;
		catalogInfo = app.selectedCatalog;
		
		// Set up button listeners
		ImageButton ib_pdf = (ImageButton)findViewById(R.id.imageButton_pdf);
		ib_pdf.setOnClickListener(this);
		ImageButton ib_drmz = (ImageButton)findViewById(R.id.imageButton_drmz);
		ib_drmz.setOnClickListener(this);
		ImageButton ib_cat = (ImageButton)findViewById(R.id.imageButton_cat);
		ib_cat.setOnClickListener(this);
		
		// pdf layout
		pdfLayout = (LinearLayout)findViewById(R.id.pdf_layout);
		
		// Hook pdf layout into scroller
		LayoutInflater inflater = (LayoutInflater)getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a root attaches the layout to it and returns that root. So pdfPanel is
		// pdfLayout itself, and hiding pdfPanel hides the whole panel.
		LinearLayout pdfPanel = (LinearLayout)inflater.inflate(R.layout.pdf_layout, pdfLayout);

		// pdfPanel is the pdf_layout container itself, so when pdfInfo is null the whole container
		// is hidden.
		showPdfInfo(pdfPanel, pdfInfo);
		
		// DRMZ layout
		drmzLayout = (LinearLayout)findViewById(R.id.drmz_layout);
		LinearLayout drmzPanel = (LinearLayout)inflater.inflate(R.layout.drmz_layout, drmzLayout);
		
		showDrmzInfo(drmzPanel, licence, counters);
		
		// Catalog layout
		catalogLayout = (LinearLayout)findViewById(R.id.catalog_layout);
		LinearLayout catalogPanel = (LinearLayout)inflater.inflate(R.layout.cat_layout, catalogLayout);
		
		showCatalogInfo(catalogPanel, catalogInfo);
		
		titleView = (TextView)findViewById(R.id.textView_title_main);

		// Fixed priority order: catalog, then counters, then PDF info. If all three are null, none
		// of these branches runs, and the containers and title keep their layout defaults.
		if (catalogInfo != null) {
			// Catalog information is shown
			pdfLayout.setVisibility(View.INVISIBLE);
			drmzLayout.setVisibility(View.INVISIBLE);
			catalogLayout.setVisibility(View.VISIBLE);
			titleView.setText("Catalog Info");
			catalogPanel.setVisibility(View.VISIBLE);
		} else if (licence != null && counters != null) {
			// DRMZ information is shown
			pdfLayout.setVisibility(View.INVISIBLE);
			drmzLayout.setVisibility(View.VISIBLE);
			catalogLayout.setVisibility(View.INVISIBLE);
			titleView.setText("Counters");
		} else if (pdfInfo != null){
			// PDF information is shown
			pdfLayout.setVisibility(View.VISIBLE);
			drmzLayout.setVisibility(View.INVISIBLE);
			catalogLayout.setVisibility(View.INVISIBLE);
			titleView.setText("Document Info");
		}
		
		ImageView imageView_docIcon = (ImageView)findViewById(R.id.imageView_docIcon);
		// The catalog image takes precedence even when pdfInfo exists. If decoding it returns
		// null, setThumbnail leaves the icon unchanged and the PDF thumbnail is not tried.
		if (catalogInfo != null && catalogInfo.getImagePath() != null) {
		    Bitmap bm = BitmapFactory.decodeFile(catalogInfo.getImagePath());
			setThumbnail(imageView_docIcon, bm);			    	
		} else {
			if (pdfInfo != null && pdfInfo.fileName != null
					&& pdfInfo.fileName.length() > 0) {
				// The thumbnail path is the PDF's file name with its extension removed by
				// JavelinFiles.stripExtension and ".png" appended.
				String thumbnail = JavelinFiles.stripExtension(pdfInfo.fileName) + ".png";
				if (JavelinFiles.fileExists(thumbnail)) {
				    Bitmap bm = BitmapFactory.decodeFile(thumbnail);
					setThumbnail(imageView_docIcon, bm);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_document_info, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		// Each panel is its own container, so selecting one whose data was missing makes it
		// visible again and shows the layout's unfilled fields.
		switch (v.getId()) {
		    case R.id.imageButton_cat:
		    	catalogLayout.setVisibility(View.VISIBLE);
		    	pdfLayout.setVisibility(View.INVISIBLE);
		    	drmzLayout.setVisibility(View.INVISIBLE);
		    	titleView.setText("Catalog Info");
		    	break;
		    case R.id.imageButton_pdf:
		    	catalogLayout.setVisibility(View.INVISIBLE);
		    	pdfLayout.setVisibility(View.VISIBLE);
		    	drmzLayout.setVisibility(View.INVISIBLE);
		    	titleView.setText("Document Info");
		    	break;
		    case R.id.imageButton_drmz:
		    	catalogLayout.setVisibility(View.INVISIBLE);
		    	pdfLayout.setVisibility(View.INVISIBLE);
		    	drmzLayout.setVisibility(View.VISIBLE);
		    	titleView.setText("Counters");
		    	break;
		}
	}
	
	
}
