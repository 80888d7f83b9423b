/*
 * Browses a documents folder on the device, shown either as a plain file grid or as a catalog
 * grid, and opens, downloads, moves, deletes and authorises the documents in it.
 * setCurrentDirectory is the hub: it stores the folder as the app's home directory, and the app's
 * catalog check then picks between showCatalog and refreshListing, which rebuild the grid adapter.
 * Grid taps go to openGridItem or openListItem. PDF files go straight to the reader, while
 * protected files pass through loadDocumentHeader and then requestAuthCode or openDrmDocument,
 * which checks counters and dates in DocumentDatabase before decrypting into memory. Downloads are
 * queued through the system DownloadManager, usually to ".dwn" files; when a receiver calls
 * onDownloadComplete they are renamed and then become folders, are unzipped or are listed.
 * onActivityResult ties request codes 1, 11, 111 and 9929 back to these flows.
 */
package fennotia.javelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves as the listener for grid clicks, button clicks, preference changes, finished downloads
 * and folder choice, so all of those callbacks land on this one instance and share its fields.
 */
public class FileBrowserActivity extends Activity implements
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemSelectedListener, DownloadCallback, FolderListener {

    /**
     * Folder now on screen. Every path built for opening, downloading and listing is relative to
     * it, so setCurrentDirectory must have set it before any of those run.
     */
    File currentDir;

    private String[] fileFilter;

    /**
     * True when the activity was started with no action or with ACTION_MAIN. In openListItem, true
     * opens a tapped file, while false returns it to the caller as an ACTION_PICK result and
     * finishes.
     */
    private boolean pickMode;
    private GridView gridView;

    /**
     * Files behind the plain grid, rebuilt by refreshListing. Index 0 is the parent folder
     * whenever one exists, which onBackPressed relies on. Grid ids are used directly as indexes
     * into this list.
     */
    ArrayList fileList;

    /**
     * Cell that last got marquee scrolling, kept so it can go back to an ellipsis when the
     * selection moves.
     */
    private FileCell selectedView;

    /**
     * Null until bindButtons runs. setCurrentDirectory checks for null because onCreate calls it
     * before the buttons are bound.
     */
    private ImageButton downloadButton = null;

    private ImageButton refreshButton = null;

    private ImageButton infoButton = null;

    private DownloadCallbackReceiver callbackReceiver = null;

    /**
     * Registered in onCreate for ACTION_SHUTDOWN and unregistered in onDestroy.
     */
    BroadcastReceiver shutdownReceiver = null;

    /**
     * Absolute path of the file being moved. chooseTargetFolder sets it and onFolderSelected reads
     * it once a folder is picked.
     */
    private String pendingPath = null;

    public boolean busy = false;

    /**
     * Passes finished downloads back to this activity. It is registered for
     * ACTION_DOWNLOAD_COMPLETE in onCreate and again in onConfigurationChanged.
     */
    BroadcastReceiver downloadCompleteReceiver = new DownloadCompleteReceiver(
            this);

    /**
     * Registered for ACTION_NOTIFICATION_CLICKED next to the completion receiver, and also built
     * with this activity.
     */
    BroadcastReceiver notificationClickReceiver = new RefreshReceiver(this);

    /**
     * Reads the status column of the cursor's current row and turns it into a message, so the
     * caller must already have moved the cursor onto a row. Failed and successful downloads are
     * final, so they also close the wait dialog and call JavelinGlobal.reset. Paused, pending and
     * running downloads leave the dialog open. The failure text adds the source URI on one line
     * and the reason code, as text from JavelinGlobal.httpStatusText, on the next.
     */
    String describeDownloadStatus(Cursor cursor) {
        int status;
        String message;
        status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        switch (status) {

            case DownloadManager.STATUS_FAILED:
                JavelinGlobal.dismissWaitDialog();
                JavelinGlobal.reset();
                message = "Download failed!\n";
                message += cursor.getString(cursor
                        .getColumnIndex(DownloadManager.COLUMN_URI));
                message += "\n";
                message += JavelinGlobal.httpStatusText(cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_REASON)));
                return message;
            case DownloadManager.STATUS_PAUSED:
                message = "Download paused!";
                return message;
            case DownloadManager.STATUS_PENDING:
                message = "Download pending!";
                return message;

            case DownloadManager.STATUS_RUNNING:
                message = "Download in progress!";
                return message;

            case DownloadManager.STATUS_SUCCESSFUL:
                JavelinGlobal.dismissWaitDialog();
                JavelinGlobal.reset();
                message = "Download complete!";
                return message;
            default:
                message = "Download is nowhere in sight";
                return message;
        }

    }

    private void clearState() {
        return;
    }

    /**
     * The grid id is used as an index into the catalog's document vector. The adapter must
     * therefore be a CatalogAdapter, which holds while the app reports a catalog folder.
     */
    private void openGridItem(int index) {
        CatalogAdapter adapter = (CatalogAdapter) gridView.getAdapter();
        Catalog catalog = adapter.getCatalog();
        Vector catalogItems = catalog.getDocuments();
        CatalogItem item = (CatalogItem) catalogItems.get(index);
        openItem(item);
    }

    /**
     * The document details go to the application object rather than the intent, and
     * DocumentInfoActivity reads them from there. Any of the four arguments may be null, as
     * showFileInfo passes them.
     */
    private void showDocumentInfo(DocumentSource document,
            SessionData sessionData, DocumentCounters counter,
            CatalogItem tagObject) {
        Intent intent = new Intent(this, DocumentInfoActivity.class);
        JavelinApp app = (JavelinApp) getApplication();
        app.setPdfState(document, sessionData, counter, tagObject);
        startActivity(intent);
    }

    /**
     * Routes a catalog entry by its flags. The value 0 means a subfolder to enter; any other value
     * means a file that is entered, opened or offered for download.
     */
    void openItem(CatalogItem item) {
        // Stored first so that the screens started below can see which catalog entry started them.
        JavelinApp app = (JavelinApp) this.getApplication();
        app.setCatalogItem(item);
        int type = item.getFlags();
        switch (type) {
			case 0: // catalog folder
				// An entry with no folder is ignored, and the view stays where it is.
				String dirName = item.getFolder();
				if (dirName != null) {
					File catDir = new File(dirName);
					setCurrentDirectory(catDir);
				}
				break;
			
			default:
   			    String path;
			    
		        // A zip entry that is not on disk may already have been unpacked. If an .xml named
		        // after the URL's base name sits in the current folder, the folder of that name is
		        // entered instead of downloading again. For example, URL .../mags.zip seen from
		        // /docs/cat leads to /docs/cat/mags.xml and then the folder /docs/cat/mags.
		        boolean isZip = JavelinFiles.getExtension(item.getPath()).toLowerCase().equals("zip");
		        if (!JavelinFiles.fileExists(currentDir.getAbsolutePath() + "/" + item.getPath())) {
		        	    if (isZip) {
		        	       path = currentDir.getAbsolutePath() + "/" + JavelinFiles.getBaseName(item.getUrl()) + ".xml";
	        	           if (new File(path).exists()) {
		        	    	     dirName = JavelinFiles.stripExtension(path);
	    				         File catDir = new File(dirName);
	    				         setCurrentDirectory(catDir);
		        	    	     break;
		        	        }
	        	       }
	        	    // Missing files of other types, and zips with no unpacked .xml, are offered
	        	    // for download.
	        	    confirmDownload(item);
		            break;
		        }
		        // From here the file exists. PDFs open in the reader with the entry's thumbnail
		        // name, .xml entries become folders, and every other type goes to
		        // openLocalDocument as a protected document.
		        if (JavelinFiles.getExtension(item.getPath()).toLowerCase().equals("pdf"))
		            openDocument(currentDir.getAbsolutePath() + "/" + item.getPath(), item.getThumbFileName());
		        else
		        if (JavelinFiles.getExtension(item.getPath()).toLowerCase().equals("xml")) {
		        	if (!JavelinFiles.fileExists(currentDir.getAbsolutePath() + "/" + item.getPath())) {
		    	         confirmDownload(item);
	      	       	 break;
		            }
		            // An .xml entry is a catalog. Its base name becomes a subfolder of the current
		            // folder, created on first use, and that subfolder becomes the current folder.
		            path = currentDir.getAbsolutePath() + "/" + JavelinFiles.getBaseName(item.getPath());
		            File catDir = new File(path);
		            if (!catDir.exists()) catDir.mkdir();
		            setCurrentDirectory(catDir);
		        }
		        else 
		        openLocalDocument(item);
		        
				break;
		
		} // switch
	}

	/**
	 * The home folder is stored before isCatalogDir is asked, so the check applies to the new
	 * folder. Catalog folders hide the download button; plain folders list their files and show
	 * it.
	 */
	synchronized void setCurrentDirectory(File dir) {
		currentDir = dir;
		JavelinApp app = (JavelinApp) this.getApplication();
		app.setHomeDir(dir.getAbsolutePath());
		// Refresh stays enabled in both modes. refreshDownloads then fetches the catalog again in
		// a catalog folder and only reloads in a plain one.
		if (app.isCatalogDir()) { 
		   showCatalog();
           if (downloadButton != null) {
               downloadButton.setVisibility(android.view.View.INVISIBLE);
               downloadButton.setEnabled(false);
           }		   
           if (refreshButton != null) {
               refreshButton.setEnabled(true);
           }           
		} else {
			refreshListing();
            if (downloadButton != null) {
                downloadButton.setEnabled(true);
                downloadButton.setVisibility(android.view.View.VISIBLE);
            }
            if (refreshButton != null) {
                refreshButton.setEnabled(true);
            }
		}
				
	}

	/**
	 * Builds the info screen's inputs from a file. A PDF is opened only to wrap it in a
	 * DocumentSource. A .drmz file has its header parsed, its counters looked up and its body
	 * decrypted in memory. A null file, another extension or a failed read or decrypt still opens
	 * the info screen, with a null document. Only a PDF that fails to open stops here with an
	 * alert.
	 */
	void showFileInfo(File file, CatalogItem catItem) {
		DocumentSource document = null;
		long fileLength = 0;
		DocumentCounters counter = null;
		SessionData sessionData = null;
		String fileName = "";

		if (file != null) {
			fileName = file.getAbsolutePath();
			fileLength = file.length();
			String ext = JavelinFiles
					.getExtension(file.getAbsolutePath()).toLowerCase();

			// Local pdf document
			if (ext.equals("pdf")) {
				Document doc = new Document();
				int res = doc.a(file.getAbsolutePath(), "");
				// A result of 0 is taken as success; any other value shows the open error, and no
				// info screen follows.
				if (res == 0) {
					document = new DocumentSource();
					document.setDocument(doc);
					doc.a();
				} else {
					JavelinGlobal.showResourceAlert(this, R.string.error,
							R.string.open_err);
					return;
				}

			} else // Protected document
			if (ext.equals("drmz")) {

				sessionData = JavelinFiles.parseFileHeader(file
						.getAbsolutePath());

				if (sessionData != null) {
					counter = DocumentDatabase
							.getCounters(sessionData.accessCount);

					StringBuilder message = new StringBuilder();
					// The status text gathered in message is not shown here; a null result simply
					// skips the decrypt.
					byte[] rawData = JavelinFiles
							.readFileWithStatus(file.getAbsolutePath(),
									message);

					if (rawData != null) {
						// Decryption starts after headerSize bytes, the header length that
						// parseFileHeader found above.
						MemoryStream documentData = DocumentParser
								.decryptToStream(this,  rawData,
										sessionData.headerSize);
						if (documentData != null) {
							Document doc = new Document();
							int res = doc.a(documentData, "");
							if (res == 0) {
								document = new DocumentSource();
								document.setDocument(doc);
								doc.a();

								// After the document is wrapped, the working folder is cleared and
								// finalisation and garbage collection are requested while the
								// decrypted data is no longer referenced here.
								JavelinFiles.clearXkoDir();
								System.runFinalization();
								Runtime.getRuntime().gc();

								System.gc();
							}
						}
					}
				}
			}
			// Name and size come from the file on disk, not from the document, so an encrypted
			// file reports its stored size.
			if (document != null) {
				document.fileName = fileName;
				document.fileSize = fileLength;
			}
		}
		showDocumentInfo(document, sessionData, counter, catItem);
	}

	/**
	 * The typed name and both files go to RenameClickListener, which acts only when OK is pressed;
	 * Cancel gets a listener that does nothing visible here.
	 */
	void showRenameDialog(File src, File dest) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.rename));
		alert.setMessage(src.getAbsolutePath());

		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(getResources().getString(R.string.ok),
				new RenameClickListener(this, input, src, dest));
		alert.setNegativeButton(getResources().getString(R.string.cancel),
				new EmptyClickListener(this));
		alert.show();

	}

	/**
	 * Chooses which options list to show. A catalog entry whose file exists gets the drmz list or
	 * the plain list, and one whose file is missing gets the info-only list. A plain item gets
	 * file_options_2 when a same-named .xml sits beside it, for example /docs/mags with
	 * /docs/mags.xml; otherwise it gets the drmz list or the plain list. The folder that
	 * findDocumentsDir(false) returns gets no menu at all.
	 */
	private void showFileOptions(File srcPath, File destPath,
			CatalogItem catItem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		boolean isDrmFile = false;
		if (srcPath == null)
			isDrmFile = false;
		else
			isDrmFile = JavelinFiles.isDrmzFile(srcPath);

		int dialogId = R.array.file_options_2;
		if (catItem != null) {
			if (srcPath != null)
				dialogId = isDrmFile ? R.array.file_in_cat_drmz_options
						: R.array.file_options;
			else
				dialogId = R.array.file_options_info;
		} else {
			// srcPath is not null in this branch, because onItemLongClick passes a listed file
			// whenever catItem is null.
			if (!((JavelinFiles.findDocumentsDir(false) != null) && (srcPath
					.compareTo(JavelinFiles.findDocumentsDir(false)) == 0))) { 
				if (JavelinFiles.fileExists(srcPath.getAbsolutePath() + ".xml"))
					dialogId = R.array.file_options_2;
				else
					dialogId = isDrmFile ? R.array.file_options_drmz
							: R.array.file_options_1;
			} else {
				return;
			}
		}
		// FileOptionsClickListener receives the entry, both paths and the drm flag so it can carry
		// out whichever option is tapped.
		builder.setIcon(android.R.drawable.gallery_thumb).setItems(dialogId,
				new FileOptionsClickListener(this, catItem, srcPath,
						destPath, isDrmFile));

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Opens a PDF in PDFReaderAct under request code 111, which onActivityResult answers by
	 * clearing the working folder. Any other existing file is treated as protected and goes
	 * through loadDocumentHeader with no catalog entry. A missing file only shows an alert.
	 */
	private void openDocument(String fileName, String thumbName) {

		File file = new File(fileName);
		if (!file.exists()) {
			JavelinGlobal
					.showResourceAlert(this, R.string.error, R.string.no_file_err);
		} else {
			String extension = JavelinFiles.getExtension(fileName)
					.toLowerCase();
			if (extension.equals("pdf")) {
				Intent intent = new Intent(this, PDFReaderAct.class);
				intent.putExtra("FILE_NAME", fileName);
				intent.putExtra("THUMB_NAME", thumbName);
				startActivityForResult(intent, 111);
				// The progress dialog is shown after the reader starts and is not dismissed in
				// this class.
				JavelinGlobal.showProgress(
						this,
						getResources()
								.getString(R.string.loading_msg));		
			} else {
				loadDocumentHeader(fileName, null);
			}
		}
	}

	/**
	 * Looks through pending and running downloads and returns false only when one of this app's
	 * recorded ids is already fetching the same URI, compared as exact strings. Downloads from
	 * other apps with the same URI do not count.
	 */
	private boolean isNotQueued(DownloadManager downloadManager, Uri uri) {
		boolean isNew = true;
		Cursor cursor = downloadManager.query(new DownloadManager.Query()
				.setFilterByStatus(DownloadManager.STATUS_PENDING
						| DownloadManager.STATUS_RUNNING));
		String uri1 = uri.toString();
		while (cursor.moveToNext()) {
			long id = cursor.getLong(cursor
					.getColumnIndex(DownloadManager.COLUMN_ID));
			if (JavelinGlobal.containsDownloadId(id)) {
				String uri2 = cursor.getString(cursor
						.getColumnIndex(DownloadManager.COLUMN_URI));
				if (uri2.compareTo(uri1) == 0) {
					isNew = false;
					break;

				}
			}
		}
		// Closed on both outcomes, because a match only breaks out of the loop.
		cursor.close();
		return isNew;
	}

	/**
	 * Queues one download with the system DownloadManager and records its id. It returns false on
	 * API 9 or older, when the same URI is already queued, or when the URI's last segment is
	 * missing or is not a plain file name.
	 */
	private boolean enqueueDownload(Uri uri, boolean isCatalog) {
		boolean result = true;
		String title = getResources().getString(R.string.download_title);

		if (Build.VERSION.SDK_INT <= 9) {
			result = false;
			JavelinGlobal.showAlert(this, "Not supported",
					"This feature is not supported for: "
							+ JavelinGlobal.getSdkInfo());
			return result;
		}

		DownloadManager downloadManager = (DownloadManager) this
				.getSystemService(Context.DOWNLOAD_SERVICE);

		if (isNotQueued(downloadManager, uri))  {
			JavelinApp app = (JavelinApp) this.getApplication();
			
			String path = uri.getLastPathSegment();
			// A segment passes only if it equals its own File name. For example, "a/b.pdf" has the
			// name "b.pdf" and is rejected.
			if (path == null || !path.equals(new File(path).getName())) {
				result = false;
				return result;
			}

			String destPath;
			String extension = JavelinFiles.getExtension(path).toLowerCase();
			boolean isZip = extension.equals("zip");
			
			// Catalog refreshes write beside the catalog folder. A zip goes to the parent as
			// name.zip.dwn, and anything else writes straight over the folder's own .xml, so
			// folder /docs/mags gets /docs/mags.xml. Plain downloads go to the home folder with a
			// .dwn suffix, which handleDownloadedFile removes once the download is done.
			if (isCatalog) {
				destPath = currentDir.getParent();
				
				if (isZip)
					destPath += "/" + uri.getLastPathSegment() + "." + "dwn";
				else
				destPath = currentDir.getAbsolutePath() + ".xml";
			} else {
				destPath = app.getHomeDir();
				destPath += "/" + uri.getLastPathSegment() + "." + "dwn";
			}

			File destFile = new File(destPath);

			if (destFile.exists()) {				
			   destFile.delete();
			   destFile = new File(destPath);
			}

			DownloadManager.Request request = new DownloadManager.Request(uri);

			request.setTitle(title);
			request.setDescription(uri.getLastPathSegment());
			request.setNotificationVisibility(
					DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			Uri fileUri = Uri.fromFile(destFile);
			request.setDestinationUri(fileUri);

			long downloadId = downloadManager.enqueue(request);
			// Recorded so that isNotQueued and stopDownloads act only on this app's downloads.
			JavelinGlobal.addDownloadId(downloadId);

		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Checks that a protected document may be opened, decrypts it into memory and starts the
	 * reader under request code 111. It returns true only when the reader was started. Each
	 * refusal shows its own alert and returns false, and the caller in onActivityResult then
	 * closes the progress dialog.
	 */
	boolean openDrmDocument(SessionData sessionData) {

		boolean result = false;
		JavelinApp app = (JavelinApp) this.getApplication();
		DocumentCounters counter = null;
		StringBuilder message;

		if (sessionData != null) {
			counter = DocumentDatabase.getCounters(sessionData.accessCount);

			if (counter != null) {
				// An open counter of 0 means no opens are left. A value of -1 is never decremented
				// below, so it never reaches 0.
				if (counter.getOpenCounter() == 0) {
					JavelinGlobal.showResourceAlert(this, R.string.error,
							R.string.anymore_err);
					return result;
				}
			} else {
				JavelinGlobal.showResourceAlert(this, R.string.error,
						R.string.doc_ctrs_err);
				return result;
			}
		} else
			return result;
		// Dates are compared as integers from JavelinGlobal.dateToInt, so numPages and offsetValue
		// must hold values in that same form.
		Calendar cal = Calendar.getInstance();
		Date today = cal.getTime();

		int iToday = JavelinGlobal.dateToInt(today);
		// Here numPages acts as the first date on which the document may be opened. Before that
		// date, the alert names it.
		if (iToday < sessionData.numPages) {
			message = new StringBuilder(getResources().getString(
					R.string.doc_2_early));
			message.append(JavelinGlobal.intToDateString(sessionData.numPages));
			JavelinGlobal.showAlert(this,
					getResources().getString(R.string.error),
					message.toString());
			return result;
		}

		boolean b_expired = false;
		// A positive widthValue gives a window of that many days from the counter's date. For
		// example, a date of 1 March plus 30 days ends on 31 March, so 1 April is expired.
		// Otherwise offsetValue is a fixed last date.
		if (sessionData.widthValue > 0) {
			Date startDate = counter.getDate();
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(startDate);
			endCal.add(Calendar.DATE, sessionData.widthValue);
			Date endDate = endCal.getTime();

			int iEndDate = JavelinGlobal.dateToInt(endDate);

			if (iToday > iEndDate)
				b_expired = true;
		} else {
			if (iToday > sessionData.offsetValue) 
				b_expired = true;
		}
				
		if (b_expired) {
			message = new StringBuilder(getResources().getString(R.string.anymore_err));
			message.append("\n");
			message.append(getResources().getString(R.string.doc_expired));
			message.append(JavelinGlobal.intToDateString(sessionData.offsetValue));
			JavelinGlobal.showAlert(this,
					getResources().getString(R.string.error),
					message.toString());
			return result;
		}
						
		try {
			// Check if we have already read in the document
			if (sessionData.secretBytes == null) {
				StringBuilder mess = new StringBuilder();
				byte[] rawData = JavelinFiles.readFileWithStatus(
						sessionData.nameText, mess);
				if (rawData == null) {
					JavelinGlobal.showAlert(
							this,
							sessionData.nameText,
							getResources().getString(
									R.string.error)
									+ mess.toString());
					return result;
				}
				sessionData.secretBytes = rawData;
			}

			// The previous stream is dropped from the application object before a new one is made.
			app.setMemStream((MemoryStream) null);
			MemoryStream documentData = DocumentParser.decryptToStream(this,
					sessionData.secretBytes, sessionData.headerSize);
			if (documentData == null) {
				JavelinGlobal.showResourceAlert(this, R.string.error,
						R.string.decrypt_err);
				return result;
			}

			sessionData.secretBytes = null;
			app.setLicence(sessionData);
			app.setMemStream(documentData);

			// The open is counted and saved before the reader starts, so it is spent even if
			// reading fails later.
			if (counter.getOpenCounter() != -1)
				counter.setOpenCounter(counter.getOpenCounter() - 1);

			DocumentDatabase.putCounters(sessionData.accessCount, counter);
			DocumentDatabase.saveDatabase(getApplicationContext(), "Doc_DB.bin");

			Intent intent = new Intent(this, PDFReaderAct.class);
			// The reader gets the internal file path plus the original .drmz name. The thumbnail
			// comes from the catalog entry or, without one, sits beside the file with a .png
			// extension: /d/book.drmz gives /d/book.png.
			intent.putExtra("FILE_NAME", JavelinFiles.getIntFilePath());
			intent.putExtra("DRMZ_NAME", sessionData.nameText);
			if (sessionData.tagObject != null)
				intent.putExtra("THUMB_NAME",
						sessionData.tagObject.getThumbFileName());
			else
				intent.putExtra(
						"THUMB_NAME",
						JavelinFiles
								.stripExtension(sessionData.nameText) + ".png");

			// Maps the file path to its accessCount key and saves the map, whether or not the map
			// existed.
			Hashtable docIdMap = JavelinGlobal.getDocIdMap();
			if (docIdMap != null)
				docIdMap.put(sessionData.nameText, sessionData.accessCount);
			JavelinGlobal.saveDocIdMap();
			this.startActivityForResult(intent, 111);
			result = true;
			
		} catch (Exception e) {
			// Any exception, including those from decryption or saving, is shown and closes
			// progress, and the result stays false.
			JavelinGlobal.showAlert(this, "ERROR",
					e.getLocalizedMessage());
			JavelinGlobal.dismissProgress();
		}
		return result;
	}

	/**
	 * Parses the protected file's header and decides between asking for an authorisation code and
	 * opening the file. With no counters, or with counters whose opens are used up (those are
	 * deleted first), it goes to AuthCodeActivity. Otherwise it posts OpenDocumentTask to run 100
	 * ms later. It returns true once the header is parsed, even when authorisation is still
	 * needed.
	 */
	private boolean loadDocumentHeader(String filePath, CatalogItem catItem) {
		boolean result = false;

		SessionData sessionData = JavelinFiles.parseFileHeader(filePath);
		if (sessionData == null) {
			JavelinGlobal.showResourceAlert(this, R.string.error,
					R.string.header_err);
			return result;
		}

		// Add filename into session data for later reference
		sessionData.nameText = filePath;
		result = true;

		JavelinGlobal.showProgress(this, getResources()
				.getString(R.string.loading_msg));

		// Check for counters
		DocumentCounters counter = DocumentDatabase
				.getCounters(sessionData.accessCount);
		if (counter == null) {
			JavelinGlobal.dismissProgress();
			requestAuthCode(sessionData);
		} else {
			if (counter != null && counter.getOpenCounter() == 0) {
				JavelinGlobal.dismissProgress();
				DocumentDatabase.removeCounters(sessionData.accessCount);
				requestAuthCode(sessionData);
			} else {
				sessionData.tagObject = catItem;
				Handler handler = new Handler();
				handler.postDelayed(new OpenDocumentTask(this, sessionData), 100);
			}
		}
		return result;

	}

	/**
	 * Inflates the layout and sets up the grid. Because it replaces the content view,
	 * onConfigurationChanged calls it again, followed by bindButtons for the new views.
	 */
	private void setupGrid() {
		Display display = getWindowManager().getDefaultDisplay();
		setContentView(R.layout.main_fb);

		gridView = (GridView) findViewById(R.id.gridView1);

		// one column per 260 pixels, but at least two
		int gridWidth = display.getWidth() / 260;
		// Integer division: 720 pixels give 2 columns and 1080 give 4, while 400 give 1, which is
		// raised to 2.
		if (gridWidth < 2) gridWidth = 2;
		
		gridView.setNumColumns(gridWidth);

		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		gridView.setOnItemSelectedListener(this);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setVerticalSpacing(30);
		JavelinApp app = (JavelinApp) this.getApplication();
		// The adapter must match the mode, since the click and back handlers cast it to
		// CatalogAdapter in catalog folders.
		if (app.isCatalogDir())
		       gridView.setAdapter(new CatalogAdapter(currentDir.getAbsolutePath(), getApplicationContext()));
		else
		       gridView.setAdapter(new FileListAdapter(this));		
	}

	/**
	 * Uses the grid id as an index into fileList. A folder is entered, and a file is either opened
	 * or returned to the caller, depending on pickMode.
	 */
	private void openListItem(int id) {
		File curPath;
		curPath = (File) fileList.get(id);

		JavelinApp app = (JavelinApp) getApplication();
		// Cleared because a plain file has no catalog entry.
		app.setCatalogItem(null);

			if (curPath.isDirectory()) {
				if (JavelinFiles.findDocumentsDir(false) != null) {
					// While the current folder is the one findDocumentsDir reports, any folder
					// tap, including the parent entry, leads to ensureDocumentsDir instead.
					if (currentDir.compareTo(JavelinFiles.findDocumentsDir(false)) == 0)
						curPath = JavelinFiles.ensureDocumentsDir();
				}
				setCurrentDirectory(curPath);
			} else {
				if (pickMode == false) {
					Uri result = Uri.fromFile(curPath);
					setResult(RESULT_OK,
							(new Intent(Intent.ACTION_PICK, result)));
					finish();
				} else {
				    String thumbName = JavelinFiles.stripExtension(curPath.getAbsolutePath()) + ".png";
				    openDocument(curPath.getAbsolutePath(), thumbName);
				}
			}

	}

	final void openDownloadManager() {
		Intent intent = new Intent();
		intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
		startActivity(intent);
	}

	private void confirmDownload(CatalogItem item) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(item.getName());
		builder.setMessage(R.string.wish_to_download).setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DownloadClickListener(this, item, this))
				.setNegativeButton(R.string.no,
						new CancelDialogClickListener(this));

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Leaves the session on the application object for the code screen and clears any raw data
	 * there. The answer comes back as request code 11.
	 */
	private void requestAuthCode(SessionData sessionData) {
		Intent intent = new Intent(this, AuthCodeActivity.class);
		JavelinApp app = (JavelinApp) this.getApplication();
		app.setLicence(sessionData);
		app.setRawData((byte[]) null);
		startActivityForResult(intent, 11);
	}

	/**
	 * The file is deleted only by DeleteFileClickListener when Yes is pressed; the dialog cannot
	 * be dismissed without choosing.
	 */
	void confirmDelete(File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(file.getName());
		builder.setMessage(R.string.wish_to_delete).setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DeleteFileClickListener(this, file))
				.setNegativeButton(R.string.no, new CancelOnClickListener(this));

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// The chosen folder is reported back through onFolderSelected
	private void chooseTargetFolder(File file) {
		// Kept in a field because the picker answers later through onFolderSelected.
		pendingPath = file.getAbsolutePath();
		FolderPicker chooser = new FolderPicker(this,
				JavelinFiles.getDocumentsPath(), this);
		chooser.setNewFolderEnabled(true);
		chooser.hideBundleFolders();
		// The picker opens on the file's own folder, inside the documents tree, with bundle
		// folders hidden and new folders allowed.
		chooser.show(JavelinFiles.getParentPath(file.getAbsolutePath()));
	}

	private boolean openLocalDocument(CatalogItem item) {
		// A catalog entry's file resolves under the current folder, and the entry is kept so its
		// thumbnail name reaches the reader.
		return loadDocumentHeader(currentDir.getAbsolutePath() + "/" + item.getPath(), item);
	}

	boolean downloadUrl(String url) {
		url = Uri.encode(url, ":/");
		return enqueueDownload(Uri.parse(url), false);
	}

	/**
	 * Rebuilds fileList for a plain folder. The parent comes first, then, on the documents root,
	 * the bundle folder. After those come the sorted subfolders without system names and the files
	 * ending in .pdf, .drmx or .drmz. An .xml file with no matching folder gets one created and
	 * the whole listing starts over, so each catalog file ends up with its folder; the .xml itself
	 * is never listed.
	 */
	private void refreshListing() {

		fileList.clear();
		boolean isDocumentsDir = false;

		if (currentDir.compareTo(JavelinFiles.ensureDocumentsDir()) == 0)
			isDocumentsDir = true;

		String title = currentDir.getName();
		// The root folder has an empty name, so its path, such as "/", is used as the title
		// instead.
		if (title.compareTo("") == 0)
			title = currentDir.getPath();
		setTitle(title);

		File parentFile = currentDir.getParentFile();
		if (parentFile != null)
			fileList.add(parentFile);

		File[] documents;
		// listFiles can return null for an unreadable folder. Sorting then throws, the catch
		// ignores it, and the grid shows only the entries added so far.
		try {
			documents = currentDir.listFiles();
			Arrays.sort(documents);

			if (isDocumentsDir) {
				File bundleDir = JavelinFiles.findDocumentsDir(false);
				if (bundleDir != null)
					fileList.add(bundleDir);

			}

			for (File file : documents) {
				if (file.isDirectory()) {
					if (!JavelinFiles.isSystemDirName(file
							.getName().toLowerCase()))
						fileList.add(file);
				} else {
					String fileName = file.getName().toLowerCase();
				
					if (fileName.endsWith(".pdf") || 
							fileName.endsWith(".drmx") || 
							(fileName.endsWith(".drmz"))) {

						fileList.add(file);
					} else if (fileName.endsWith(".xml")) {
						String path = currentDir + "/"
								+ JavelinFiles.stripExtension(file.getName());
						File newDir = new File(path);
						if (!newDir.exists()) {
							newDir.mkdir();
							// The nested call clears and rebuilds the list and sets the adapter
							// itself, so this call returns at once.
							refreshListing();
							return;
						}

					}
				}
			}

		} catch (Exception e) {
		}

		// A new adapter each time makes the grid read fileList again.
		if (gridView != null)
			gridView.setAdapter(new FileListAdapter(this));
	}

	private boolean canRefresh() {
		boolean result = true;
		return result;
	}

	private void refreshDownloads() {
		JavelinFiles.findDocumentsDir(true);
		JavelinApp app = (JavelinApp) getApplication();

		if (app.isCatalogDir()) {
			if (JavelinGlobal.isNetworkAvailable(this)) {

				if (!canRefresh())
					return;

				CatalogAdapter adapter = (CatalogAdapter) gridView
						.getAdapter();

				if (adapter != null) {
					Catalog catalog = adapter.getCatalog();

					String url = catalog.getCatalogUrl();
					url = Uri.encode(url, ":/");

					// An empty catalog URL skips all downloads. Only a failure to queue the
					// catalog itself shows an alert; thumbnail failures are silent.
					if (url.length() > 0) {
						if (enqueueDownload(Uri.parse(url), true)) {
							Vector items = catalog.getDocuments();

							for (int i = 0; i < items.size(); i++) {
								CatalogItem item = (CatalogItem) items.elementAt(i);
								if (item.getThumbUrl().length() > 0
										&& item.getThumbUrl().toLowerCase()
												.startsWith("http://")) {
									if (!JavelinFiles
											.fileExists(currentDir
													.getAbsolutePath()
													+ "/"
													+ item.getThumbFileName())) {
										url = item.getThumbUrl();
										url = Uri.encode(url, ":/");
										enqueueDownload(Uri.parse(url), false);
									}
								}
							}
							JavelinGlobal.showActiveDownloads(this);
						} else {
							JavelinGlobal.showResourceAlert(this, R.string.error,
									R.string.dwnl1_err);
						}
					}
				}
				
			}
		}
		setCurrentDirectory(currentDir);
	}

	private void openMultiDoc() {
		Intent intent = new Intent(this, MultiDocActivity.class);
		// Request code 9929 returns a file name, which onActivityResult opens.
		startActivityForResult(intent, 9929);
	}
	
	private void openSettings() {
		Intent intent = new Intent(this, JavelinPreferencesActivity.class);
		startActivityForResult(intent, 9919);
	}

	private void openAbout() {
		Intent intent = new Intent(this, AboutJavelinActivity.class);
		startActivity(intent);
	}

	/**
	 * Removes only running downloads whose ids this app recorded, so pending ones stay queued. The
	 * wait dialog is closed either way.
	 */
	private void stopDownloads() {
		DownloadManager downloadManager = (DownloadManager) this
				.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = downloadManager.query(new DownloadManager.Query()
				.setFilterByStatus(DownloadManager.STATUS_RUNNING));

		if (cursor != null) {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor
						.getColumnIndex(DownloadManager.COLUMN_ID));
				if (JavelinGlobal.containsDownloadId(id)) {
					downloadManager.remove(id);
				}
			}
			cursor.close();
		}
		else
			JavelinGlobal.dismissWaitDialog();
		
		JavelinGlobal.dismissWaitDialog();
	}

	private void openDownloadPicker() {
		Intent intent = new Intent(this, DownloadFileActivity.class);
		startActivityForResult(intent, 1);
	}
	
	private void startDownloadFlow() {
		// Uses the same API level test as enqueueDownload. The picker's URI comes back as request
		// code 1.
		if (Build.VERSION.SDK_INT <= 9) {
			JavelinGlobal.showAlert(this, "Not supported",
					"This feature is not supported for: "
							+ JavelinGlobal.getSdkInfo());
			return;
		}	
		openDownloadPicker();
	}
	
	/**
	 * Applies the current folder again, which repeats the catalog check and rebuilds the grid.
	 */
	final void reload() {
		setCurrentDirectory(currentDir);
	}

	private void showCatalog() {

		// Emptied because catalog mode reads its entries from the CatalogAdapter, which loads them
		// from the folder path.
		fileList.clear();

		String title = getResources().getString(R.string.catalog);
		if (currentDir.getName().compareTo("") != 0)
			title += ": " + currentDir.getName();

		setTitle(title);

		if (gridView != null) {
			gridView.setAdapter(new CatalogAdapter(currentDir.getAbsolutePath(), getApplicationContext()));
		}
	}

	private void downloadCatalogItem(CatalogItem item) {
		if (item == null)
			return;
		if (JavelinGlobal.isNetworkAvailable(this)) {
			if (item.getUrl().length() > 0
					&& item.getUrl().toLowerCase().startsWith("http://")) {
				downloadUrl(item.getUrl());
			} else {
				JavelinGlobal.showResourceAlert(this, R.string.error,
						R.string.wrong_url_err);
			}
		} else {
			JavelinGlobal.showResourceAlert(this, R.string.error,
					R.string.offline_err);
		}
	}

	void downloadThumbnail(CatalogItem item) {
		if (JavelinGlobal.isNetworkAvailable(this)) {
			if (item.getThumbUrl().length() > 0
					&& item.getThumbUrl().toLowerCase()
							.startsWith("http://")) {
				String filePath = currentDir.getAbsolutePath() + "/"
						+ item.getThumbFileName();
				downloadUrl(item.getThumbUrl());
			} else {
				JavelinGlobal.showResourceAlert(this, R.string.error,
						R.string.wrong_url_err);
			}
		} else {
			JavelinGlobal.showResourceAlert(this, R.string.error,
					R.string.offline_err);
		}
	}

	/**
	 * Authorisation is removed only by RemoveAuthClickListener when Yes is pressed.
	 */
	void confirmRemoveAuth(File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(file.getName());
		builder.setMessage(R.string.remove_auth_confirmation)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new RemoveAuthClickListener(this, file))
				.setNegativeButton(R.string.no, new CancelClickListener(this));

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Deletes the stored counters for the file's accessCount and reports the removed code, with
	 * hardware and OS details, through AuthRemovedTask. The database is not saved here; onPause
	 * saves it.
	 */
	void removeAuthorisation(File file) {
		SessionData session;
		DocumentCounters counter;
		if (file == null)
			return;

		session = JavelinFiles.parseFileHeader(file
				.getAbsolutePath());
		if (session == null) {
			JavelinGlobal.showResourceAlert(this, R.string.error,
					R.string.header_err);
			return;
		}

		counter = DocumentDatabase.getCounters(session.accessCount);
		if (counter == null) {
			JavelinGlobal.showResourceAlert(this, R.string.error,
					R.string.not_authorised);
			return;
		}

		String authDetails = "Removed code: " + counter.getCode() + " "
				+ JavelinGlobal.getHardwareSummary() + " "
				+ JavelinGlobal.getOsVersionString();

		DocumentDatabase.removeCounters(session.accessCount);

		AuthRemovedTask authRemovedTask = new AuthRemovedTask();
		authRemovedTask.execute(String.valueOf(session.accessCount),
				authDetails);
	}

	/**
	 * Extracts next to the zip, reloads the listing, and then deletes the archive.
	 */
	private void unzipFile(String fPath) {

		String targetFolder = JavelinFiles.getParentPath(fPath) + "/";

		ZipExtractor extractor = new ZipExtractor(fPath, targetFolder);
		extractor.extract();
		reload();
		File file = new File(fPath);
		file.delete();
	}

	String contentTypeOf(File file) {
		return "text/plain";
	}

	/**
	 * Finishes a download. A ".dwn" name loses that suffix and replaces any file already there, so
	 * /d/book.pdf.dwn becomes /d/book.pdf. Then PDFs and .drmz files reload the listing, .xml
	 * catalogs get a folder, zips are unpacked, and other types are left as they are.
	 */
	private void handleDownloadedFile(String filePath) {
		String newFileName;
		String extension = JavelinFiles.getExtension(filePath).toLowerCase();

		if (extension.equals("dwn")) {
			newFileName = JavelinFiles.stripExtension(filePath);
			File delFile = new File(newFileName);
			if (delFile.exists())
				delFile.delete();

			boolean rnResult = new File(filePath).renameTo(new File(newFileName));
	        // This delete only has an effect if a file with the .dwn name still exists after the
	        // rename.
	        boolean delResult = new File(filePath).delete();			
			
	        filePath = newFileName;
	        extension = JavelinFiles.getExtension(filePath).toLowerCase();
		}
		
		if (extension.equals("pdf"))
			reload();
		else if (extension.equals("drmz")) {
			reload(); 
		} else if (extension.equals("xml")) {
			createFolderFor(filePath);
		} else if (extension.equals("zip")) {
			unzipFile(filePath);
		}
		return;
	}
	/**
	 * A catalog refreshed from inside its own folder, for example /docs/mags.xml while in
	 * /docs/mags, resolves to the .xml file itself; since that exists, nothing is created. A
	 * catalog downloaded elsewhere, for example /home/news.xml while in /home, gets the folder
	 * /home/news. An alert appears only if mkdir fails.
	 */
	private void createFolderFor(String filePath) {
		String catalogName = JavelinFiles.getBaseName(filePath);
		String targetName;
		if (catalogName.toLowerCase().equals(
				JavelinFiles.getBaseName(currentDir.getName()).toLowerCase()))
			targetName = currentDir.getParent() + "/"	+ JavelinFiles.getFileName(filePath);
		else
			targetName = currentDir.getAbsolutePath() + "/"	+ JavelinFiles.getBaseName(filePath);

		File newDir = new File(targetName);
		if (!JavelinFiles.fileExists(targetName))
			if (!newDir.mkdir()) Toast.makeText(this, getResources().getString(R.string.cat_proc_err), Toast.LENGTH_LONG).show();
		try {
			reload();
		}
		catch(Exception e) {
			
		}	
		return;
	}
	
	/**
	 * Must run after setupGrid, since findViewById reads the layout that setupGrid has just set.
	 */
	private void bindButtons() {
		ImageButton button = null;

		downloadButton = (ImageButton) findViewById(R.id.btnDownload);
		downloadButton.setOnClickListener(this);

		refreshButton = (ImageButton) findViewById(R.id.imageButton_refresh);
		refreshButton.setOnClickListener(this);

		infoButton = (ImageButton) findViewById(R.id.imageButton_info);
		infoButton.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.imageButton_home);
		button.setOnClickListener(this);
			
		button = (ImageButton) findViewById(R.id.imageButton_settings);
		button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.imageButton_multidoc);
		button.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btnDownload:			
				startDownloadFlow();
				break;
	
			case R.id.btnStop:
				stopDownloads();
				break;
	
			case R.id.btnDM:
				openDownloadManager();
				break;
	
			case R.id.imageButton_refresh:
				refreshDownloads();
				break;
				
			case R.id.imageButton_home:
		    	// Home always goes to the documents root that ensureDocumentsDir returns.
		    	setCurrentDirectory(JavelinFiles.ensureDocumentsDir());
				break;
	
			case R.id.imageButton_settings:
				openSettings();
				break;
	
			case R.id.imageButton_info:
				openAbout();
				break;

			case R.id.imageButton_multidoc:
				openMultiDoc();
				break;
				
			default:
				break;
		}
	}

	/**
	 * Rebuilds the layout for the new configuration, registers the download receivers and returns
	 * to the stored home folder.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setupGrid();
		bindButtons();
		clearState();

		registerReceiver(downloadCompleteReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		registerReceiver(notificationClickReceiver, new IntentFilter(
				DownloadManager.ACTION_NOTIFICATION_CLICKED));

		JavelinApp app = (JavelinApp) this.getApplication();
		String path = app.getHomeDir();
		File dir = new File(path);
		setCurrentDirectory(dir);
	}

	// On first activation or recreation
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.a(this);		
		JavelinApp app;
		Intent intent;
		
		IntentFilter filter2 = new IntentFilter(Intent.ACTION_SHUTDOWN);
	    shutdownReceiver = new ShutdownReceiver(); 
        registerReceiver(shutdownReceiver, filter2);
				
		// Created before setCurrentDirectory, because refreshListing and showCatalog clear and
		// fill it.
		fileList = new ArrayList<Object>();

		intent = this.getIntent();
		String action = intent.getAction();

		// An intent with no action counts as a normal launch, the same as ACTION_MAIN.
		if (action == null || action.compareTo(Intent.ACTION_MAIN) == 0)
			pickMode = true;
		else
			pickMode = false;

		fileFilter = intent.getStringArrayExtra("FileFilter");
		if (intent.getAction() != null
				&& intent.getAction().equals(Intent.ACTION_VIEW)) {
			Uri u = intent.getData();
			if (u != null) {
				File file = new File(u.getPath());
				if (file.exists()) {
					openDocument(u.getPath(), null);
				}
				setCurrentDirectory(file.getParentFile());
			}
		} else {
			if (intent.getData() == null) {
				app = (JavelinApp) this.getApplication();
				String path = app.getHomeDir();
				File dir = new File(path);
				setCurrentDirectory(dir);
			} else {
				setCurrentDirectory(new File(intent.getDataString()));
			}
		}

		setupGrid();
		bindButtons();
		clearState();

		registerReceiver(downloadCompleteReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		registerReceiver(notificationClickReceiver, new IntentFilter(
				DownloadManager.ACTION_NOTIFICATION_CLICKED));

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);

		// The listener only logs the "link_colour" value when any preference changes.
		sharedPref.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item id 2 is the one matched in onOptionsItemSelected.
		menu.add(0, 2, 0, R.string.settings);

		return true;
	}

	/**
	 * Saves the document id map and unregisters the three receivers registered in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		JavelinGlobal.saveDocIdMap();
		unregisterReceiver(downloadCompleteReceiver);
		unregisterReceiver(notificationClickReceiver);
		unregisterReceiver(shutdownReceiver);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		JavelinApp app = (JavelinApp) this.getApplication();
		// Uses the adapter id rather than the position as the index, in both modes.
		if (app.isCatalogDir())
		    openGridItem((int)id);
		else 
			openListItem((int)id);
	}

	/**
	 * In a catalog, the entry's file is looked up under the current folder, with a zip entry
	 * mapped to its .xml (mags.zip to mags.xml). A missing file gives the info-only menu. In a
	 * plain folder, the id is checked against the size of fileList. The method returns true so the
	 * long press is consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		int pos = (int) id;

		JavelinApp app = (JavelinApp) this.getApplication();
	    if (app.isCatalogDir()) {
			
			CatalogAdapter catAdapter = (CatalogAdapter) gridView.getAdapter();
		
			Catalog catalog = catAdapter.getCatalog();
			
			Vector catalogItems = catalog.getDocuments();
			
			CatalogItem item = (CatalogItem) catalogItems.get(pos);		
		
			String itemName = currentDir.getAbsolutePath() + "/" + item.getPath();
		 
		    boolean isZip = JavelinFiles.getExtension(itemName).toLowerCase().equals("zip");
	        if (isZip) itemName = JavelinFiles.stripExtension(itemName) + ".xml";

	        if (JavelinFiles.fileExists(itemName)) {
		            File file = new File(itemName);
		            showFileOptions(file, file.getParentFile(), item);
	        } else
		        showFileOptions(null, null, item);
	    } else if (fileList.size() > pos && pos >= 0) {
			File file = (File) fileList.get((int) id);
			showFileOptions(file, file.getParentFile(), null);					
		}	

		return true;
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position,
			long id) {
		// The previous cell goes back to an ellipsis before the new one starts its marquee.
		if (selectedView != null)
			selectedView.enableEllipsis();
		if (view != null) {
			selectedView = (FileCell) view;
			selectedView.enableMarquee();
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		if (selectedView != null) {
			selectedView.enableEllipsis();
			selectedView = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean result = false;
		switch (item.getItemId()) {

		case 2:
			openSettings();
			result = true;
			break;

		}
		return result;
	}

	@Override
	public void onPause() {
		// Saves the counters on every pause, so decrements and removals made here are kept.
		DocumentDatabase.saveDatabase(getApplicationContext(), "Doc_DB.bin");
		super.onPause();
	}

	@Override
	public void onResume() {
		// Clears the current document info and closes the shared document holder, then rebuilds
		// the grid so that files changed by other screens appear.
		super.onResume();
		JavelinApp app = (JavelinApp) this.getApplication();
		app.updateDocumentInfo(null);
		DocumentHolder.close();
		reload();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		try {
			Log.d("XXX", sharedPreferences.getString("link_colour", "0"));
		} catch (Exception e) {
			Log.d("XXX", e.getLocalizedMessage());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String authCode;

		// Only RESULT_OK results are handled; cancelled screens change nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 111:
				JavelinFiles.clearXkoDir();
				break;
			case 11:
				authCode = data.getStringExtra("authorisation_code");

				data.getStringExtra("authorisation_result");
				String error = data.getStringExtra("authorisation_error");

				// An empty error string means success. New counters are built from the session
				// stored by requestAuthCode and saved, and the document is opened at once.
				if (error.length() == 0) {
					JavelinApp app = (JavelinApp) this.getApplication();
					SessionData sessionData = app.getLicence();

					DocumentCounters counter = new DocumentCounters();
					counter.setCode(authCode);
					// The session's pageIndex, retryCount and quality seed the open, page and
					// print counters.
					counter.setOpenCounter(sessionData.pageIndex);
					counter.setPageCounter(sessionData.retryCount);
					counter.setPrintCounter(sessionData.quality);

					DocumentDatabase.putCounters(sessionData.accessCount, counter);
					DocumentDatabase.saveDatabase(getApplicationContext(), "Doc_DB.bin");

					JavelinGlobal.showProgress(this, getResources()
							.getString(R.string.loading_msg));
					if (!openDrmDocument(sessionData)) {
						JavelinGlobal.dismissProgress();
					}
				} else {
					JavelinGlobal.showAlert(this, "ERROR", error);
				}
				break;
				
			case 9929:		
				String local_path = data.getStringExtra("document_file_name");
				// Opens the path returned by the multi-document screen, choosing between the
				// reader and the protected flow by extension.
				openDocument(local_path, null);
				break;

			case 1:
				// The picker's URI is queued into the home folder as a plain download.
				boolean queued = enqueueDownload(data.getData(), false);
				
				if (queued) {
				   JavelinGlobal.showActiveDownloads(this);
				} else {
					JavelinGlobal.showResourceAlert(this, R.string.error,
							R.string.dwnl1_err);
				}		
				break;

			}
		}
	}

	/**
	 * At the documents root, Back leaves the activity. In a catalog folder it goes to the folder
	 * value of the first entry. In a plain folder it goes to the first entry of fileList, the
	 * parent, when that is a directory. An empty list falls back to the default Back.
	 */
	@Override
	public void onBackPressed() {

		if (currentDir.getAbsolutePath().compareTo(JavelinFiles.getDocumentsPath()) == 0)
			super.onBackPressed();
		else {
			JavelinApp app = (JavelinApp) this.getApplication();
		    if (app.isCatalogDir()) {
				CatalogAdapter adapter = (CatalogAdapter) gridView.getAdapter();
				Catalog catalog = adapter.getCatalog();
				Vector catItems = catalog.getDocuments();
				// Assumes the catalog holds at least one entry.
				CatalogItem item = (CatalogItem) catItems.get(0);
				String parent = item.getFolder();
				if (parent != null) setCurrentDirectory(new File(parent));
		    }
		    else
			if ((fileList != null) && (fileList.size() > 0)) {
				File file = (File) fileList.get(0);
				if (file.isDirectory())
			    	setCurrentDirectory(file);
			}
			else
				super.onBackPressed();
		}
	}

	@Override
	public void onDownloadComplete(String fullPath) {
		// Called by the download receiver with the full path of the finished file.
		handleDownloadedFile(fullPath);
	}

	/**
	 * Moves the pending file into the chosen folder together with any companions that exist: the
	 * thumbnail named with .png in place of the extension, and the .nfo and .notes files named by
	 * appending to the full name. For example, moving /a/book.drmz to /b also moves /a/book.png,
	 * /a/book.drmz.nfo and /a/book.drmz.notes, and the grid is then reloaded.
	 */
	@Override
	public void onFolderSelected(String folderPath) {
		
		String fileName = folderPath + "/" + JavelinFiles.getFileName(pendingPath);		
	    JavelinFiles.renameFile(pendingPath, fileName);
		
	    fileName = JavelinFiles.stripExtension(pendingPath) + ".png";
		if (JavelinFiles.fileExists(fileName)) {
		    JavelinFiles.renameFile(fileName, folderPath + "/" + JavelinFiles.getFileName(fileName));			
		}
		
		fileName = pendingPath + ".nfo";
		if (JavelinFiles.fileExists(fileName)) {
		    JavelinFiles.renameFile(fileName, folderPath + "/" + JavelinFiles.getFileName(fileName));			
		}

		fileName = pendingPath + ".notes";
		if (JavelinFiles.fileExists(fileName)) {
		    JavelinFiles.renameFile(fileName, folderPath + "/" + JavelinFiles.getFileName(fileName));			
		}
		
		reload();
	}

}
