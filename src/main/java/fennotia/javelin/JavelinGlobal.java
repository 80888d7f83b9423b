/*
 * Static helpers and shared state for the app: device-derived identifiers and hash-based key
 * material, packed integer dates, alert and progress dialogs, a rotating log file, preference
 * loading into the PDF library's Global fields, and a document-id map that is loaded on demand.
 * All state lives in static fields for the life of the process. Callers therefore share one list
 * of download ids, one progress dialog, one doc-id map and one key array. The doc-id map is read
 * from maindocid.map the first time hasDocId, removeDocId or getDocIdMap needs it. Changes to it
 * stay in memory until saveDocIdMap writes them back.
 */
package fennotia.javelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.radaee.pdf.Global;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * Global settings, state and helper methods.
 */
public class JavelinGlobal {
	private static ReaderPopup waitDialog = null;
	private static JavelinApp app = null;
	/**
	 * Download ids used by the download manager.
	 */
	private static Vector downloadIds = new Vector();
	/**
	 * Host for connections.
	 */
	private static String host = "www.docvendor.example";
	/**
	 * Path to service.  
	 */
	private static String servicePath = "/Service.asmx";

	/**
	 * Map of known document ids.
	 */
	public static Hashtable docIdMap = null;
	private static AuthOTask authTask = null;
	/**
	 * True to display thumbnails. 
	 */
	private static boolean displayThumbs = true;

	/*
	 * Key data obtained from native code.
	 */
	private static char[] keyBytes = new char[32];
	
	/**
	 * Holds the dialog from showProgress so that dismissProgress can close it. Only one is
	 * tracked, so a second showProgress call replaces the reference to the first.
	 */
	private static ProgressDialog progressDialog = null;
	
	/**
	 * Ids are stored boxed as Long, and indexOf in containsDownloadId and removeDownloadId matches
	 * them by value. Duplicates are kept, and the returned count includes them.
	 */
	public static int addDownloadId(long id)
	{
		downloadIds.add(id);
		return downloadIds.size();
	}

	/**
	 * Convert a Date into an integer of the form:
	 * 
	 * Day-of-Month+256*(Month+1)+65536*Year. Note the Month is +1 to get it
	 * into the range 1..12, to correspond to the Gregorian calendar.
	 * @param date Date to convert.
	 * @return Integer date.
	 */
	public static int dateToInt(Date date) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		// Day fills bits 0-7, month bits 8-15 and year the bits from 16 up. Day 15 of month 3
		// gives 15 + 3*256 = 783 in the low 16 bits, with year*65536 added on top; intToCalendar
		// reverses this.
		int dInt = (day + (month << 8) + (year << 16));
		return dInt;
	}

	/**
	 * Always HTTPS to whatever the host field holds.
	 */
	public static String getBaseUrl() {
		return "https://" + host;
	}

	/**
	 * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
	 * characters. If the digest cannot be computed it returns the marker "MD-ERROR" instead.
	 */
	public static String md5(String in) {
		MessageDigest digest;
		String hash = "MD-ERROR";
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(in.getBytes());
			byte[] messageDigest = digest.digest();
			StringBuffer hexString = new StringBuffer();
			// Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: byte
			// 0x0a becomes 0x10a, then "10a", then "0a".
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
			hash = hexString.toString();

		} catch (Exception nsae) {
		}
		return hash;
	}
	
	/**
	 * Opposite of dateToInt() (see comments for that method).
	 */
	public static Calendar intToCalendar(int dInt) {
		long dDate = (long) dInt;
		// The new calendar starts at the current moment and only year, month and day are replaced,
		// so the time-of-day fields keep the current time.
		Calendar cal = new GregorianCalendar();
		// The month byte is stored as 1..12 but Calendar expects 0..11, hence the -1. Low bits 783
		// give day 783 & 0xff = 15 and month (783 >> 8) - 1 = 2.
		cal.set((int) (dDate >> 16),
				(int) (((dDate & 0xff00) >> 8) - 1),
				(int) (dDate & 0xff));
		return cal;
	}
	
	/**
	 * Does a download manager query and shows the URIs of the tracked
	 * downloads that are pending, successful or failed.
	 */
	public static void showActiveDownloads(Activity activity) {
		DownloadManager dm = (DownloadManager) 
			activity.getSystemService(Context.DOWNLOAD_SERVICE);
		if (dm != null) {

			DownloadManager.Query query = new DownloadManager.Query();

			// Can OR together columns like the following to select
			// more than one status type at once.
			query = query.setFilterByStatus(DownloadManager.STATUS_PENDING | 
											DownloadManager.STATUS_SUCCESSFUL |
											DownloadManager.STATUS_FAILED);

			Cursor cursor = dm.query(query);

			if (cursor != null) {
				String resultString = "";
				while (cursor.moveToNext()) {
					long id = cursor.getLong(
							cursor.getColumnIndex(DownloadManager.COLUMN_ID));
					// Rows whose id was never recorded through addDownloadId are skipped.
					if (containsDownloadId(id)) {
						String uri = cursor.getString(
								cursor.getColumnIndex(
										DownloadManager.COLUMN_URI));
						if (uri != null) {
							resultString = resultString + uri + "\n";
						}
					}
				}
				cursor.close();
				
				// Nothing is shown or logged when no tracked download matched.
				if (resultString.length() > 0) {
					Toast.makeText(activity, resultString, Toast.LENGTH_LONG)
							.show();
					Log.d("XXX", resultString);
				}
			}
		}
	}

	/**
	 * Same non-cancelable alert as showAlert, with title and message looked up from string
	 * resource ids. The OK button has no listener, so it only closes the dialog.
	 */
	public static void showResourceAlert(Context context, int titleId,
			int promptId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String title = context.getResources().getString(titleId);
		String prompt = context.getResources().getString(promptId);
		builder.setTitle(title);
		builder.setMessage(prompt)
		       .setCancelable(false)
		       .setPositiveButton("OK", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public static void showProgress(Context context, String title) {
		// ProgressDialog.show already displays the dialog; the reference is kept so that
		// dismissProgress can close it later.
		progressDialog = ProgressDialog.show(context, "", title, true);
		progressDialog.show();
	}


	public static void showAlert(Context context, String title, String prompt) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(prompt)
		       .setCancelable(false)
		       .setPositiveButton("OK", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * @param app the app to set
	 */
	public static void setApp(JavelinApp app) {
		JavelinGlobal.app = app;
	}

	/**
	 * @param authTask the authorisation task to set
	 */
	public static void setAuthTask(AuthOTask authTask) {
		JavelinGlobal.authTask = authTask;
	}

	/**
	 * Appends text and a newline to the named file in the javelin folder of external storage. Once
	 * the file passes 102400 bytes it is renamed to the same name plus .bkp, replacing any earlier
	 * backup, so the next call starts a fresh file. Every failure, in creating, writing or
	 * renaming, is silently ignored.
	 */
	public static void appendLog(String log, String text) {
		// BufferedWriter for performance, true to set append to file flag
		String absPath = Environment.getExternalStorageDirectory() + "/javelin/" + log;
		File file = new File(absPath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
			}
		}
		try {
			BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
			buf.append(text);
			buf.newLine();
			buf.close();
			
			File toCheck = new File(absPath);
			long szkb = 100 * 1024;
			if (toCheck.length() > szkb) {
				File backup = new File(absPath + ".bkp");
				if (backup.exists()) {
					backup.delete();
					toCheck.renameTo(new File(absPath + ".bkp"));
				} else {
					toCheck.renameTo(backup);
				}
			}
			

		} catch (Exception e) {
		}
	}

	/**
	 * Returns false when the connectivity service is missing or there is no active network, and
	 * true only if the active network reports connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivityManager == null) {
	    	return false;
		}
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Removes the first matching id if present, and returns the remaining count either way.
	 */
	public static int removeDownloadId(long id)
	{
		int index = downloadIds.indexOf(id);
		if (index != -1) {
			downloadIds.removeElementAt(index);
		}
		return downloadIds.size();
	}

	/**
	 * Returns the date the software was built.
	 * @return Build date of the form YYYY-MM-DD.
	 */
	public static String getBuildDate() {
		return "2017-05-25";
	}

	/**
	 * Format an interger date into a YYYY-MM-DD date string.
	 * @param dateInt Date to format.
	 * @return Formatted date.
	 */
	public static String intToDateString(int dateInt) {
		Calendar cal = JavelinGlobal.intToCalendar(dateInt);
		// The month is shifted back to 1..12 for display, so the low bits 783 print as month 03,
		// day 15.
		return String.format("%04d-%02d-%02d", 
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Loads user preferences. Specifically Radaee personalisation such as
	 * colours etc.
	 * @param context Context for returning class.
	 */
	public static void loadPreferences(Context context) {
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(context);
		// display_mode is stored as a string, so it is parsed here; a non-numeric value throws
		// NumberFormatException to the caller.
		Global.k = Integer.parseInt(prefs.getString("display_mode", "1"));

		String pen_colour = prefs.getString("pen_colour", "ff000000");
		// Accepts colours written with a 0x prefix by dropping everything up to and including the
		// first 'x'.
		int idx = pen_colour.indexOf('x');
		if (idx >= 0) {
			pen_colour = pen_colour.substring(idx + 1);
		}
		// Parsed as a long because an ARGB value such as ff000000 exceeds the int range. The cast
		// keeps the low 32 bits, giving -16777216 here.
		Global.b = (int) Long.parseLong(pen_colour, 16);

		String pen_thickness = prefs.getString("pen_thickness", "1");
		Global.c = (int) Long.parseLong(pen_thickness, 10);

		String rectangle_colour = prefs.getString("rectangle_colour", 
				"ffff0000");
		idx = rectangle_colour.indexOf('x');
		if (idx >= 0) {
			rectangle_colour = rectangle_colour.substring(idx + 1);
		}
		// Same prefix stripping and long-then-int parsing as the pen colour.
		Global.d = (int) Long.parseLong(rectangle_colour, 16);
		displayThumbs = prefs.getBoolean("display_thumbs", true);
	}

	public static boolean hasDocId(String docId) {
		// Loads the map from maindocid.map in the documents directory on first use. If that still
		// yields null, every id counts as unknown.
		if (JavelinGlobal.docIdMap == null) {
			JavelinGlobal.docIdMap = HashtableStore.readHashtable(
					JavelinFiles.ensureDocumentsDir() + 
					"/maindocid.map");
		}
		if (JavelinGlobal.docIdMap == null) {
			return false;
		}

		// Any non-null value means the id is present; stored values are expected to be Integer for
		// the cast.
		return (Integer) JavelinGlobal.docIdMap.get(docId) != null;
	}

	/**
	 * Maps codes 400 to 417 to their standard reason phrases. Any other code, including 2xx and
	 * 5xx, gets the default text with the number in front.
	 */
	public static String httpStatusText(int statusCode) {
		String result;
		switch (statusCode) {
			case 400: result = "400 Bad Request";
				break;
			case 401: result = "401 Unauthorized";
				break;
			case 402: result = "402 Payment Required";
				break;
			case 403: result = "403 Forbidden";
				break;
			case 404: result = "404 Not Found";
				break;
			case 405: result = "405 Method Not Allowed";
				break;
			case 406: result = "406 Not Acceptable";
				break;
			case 407: result = "407 Proxy Authentication Required";
				break;
			case 408: result = "408 Request Timeout";
				break;
			case 409: result = "409 Conflict";
				break;
			case 410: result = "410 Gone";
				break;
			case 411: result = "411 Length Required";
				break;
			case 412: result = "412 Precondition Failed";
				break;
			case 413: result = "413 Request Entity Too Large";
				break;
			case 414: result = "414 Request-URI Too Long";
				break;
			case 415: result = "415 Unsupported Media Type";
				break;
			case 416: result = "416 Requested Range Not Satisfiable";
				break;
			case 417: result = "417 Expectation Failed";
				break;
			default: result = String.format("%d Unknown errror", statusCode);
		}
		return result;
	}

	/**
	 * Clearing the field after dismissing makes a repeat call do nothing.
	 */
	public static void dismissWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	/**
	 * Removes the specified docid from the document id (in-memory) map if it
	 * exists.
	 * @param docId Document id to remove.
	 */
	public static void removeDocId(String docId) {
		if (JavelinGlobal.docIdMap == null) {
			JavelinGlobal.docIdMap = 
					HashtableStore.readHashtable(
							JavelinFiles.ensureDocumentsDir() +
							"/maindocid.map");
		}
		if (JavelinGlobal.docIdMap != null) {
			// This only touches the in-memory map; saveDocIdMap must run for the removal to reach
			// the file.
			JavelinGlobal.docIdMap.remove(docId);
		}
	}

	/**
	 * Linear search over the Vector; the long is boxed to Long, which matches by value.
	 */
	public static boolean containsDownloadId(long id)
	{
		return downloadIds.indexOf(id) != -1;
	}

	/**
	 * Format PDF date into a YYYY-MM-DD date if we recognise it.
	 * @param dateString Date to format.
	 * @return String, either the formatted date, the given string if it is
	 * not a recognised PDF date, or an empty string if there is no date.
	 */
	public static String formatPdfDate(String dateString) {
		if (dateString == null || dateString.length() == 0) {
			// return blank if no date info
			return "";
		}

		// strip off leading D: if present
		if (dateString.length() >= 10 && dateString.charAt(0) == 'D' &&
			dateString.charAt(1) == ':') {
			// Expects the form D:YYYYMMDD..., where characters 2-5 are the year, 6-7 the month and
			// 8-9 the day. The length check of 10 guarantees these substrings exist. The
			// characters are not checked for digits.
			String yearStr = dateString.substring(2, 2 + 4);
			String monthStr = dateString.substring(6, 6 + 2);
			String dayStr = dateString.substring(8, 8 + 2);
			return yearStr + "-" + monthStr + "-" + dayStr;
		}
		// not a PDF date, return unchanged
		return dateString;
	}

	public static void reset() {
	}

	/**
	 * Builds a per-device UUID string from two parts. The short id is "35" followed by seven
	 * digits, each the length of a Build field mod 10, so a 12-character BOARD contributes 2. Its
	 * hashCode fills the high 64 bits and the serial's hashCode the low 64. A missing or unknown
	 * serial, or an exception while reading it, uses the same fixed string instead, so repeated
	 * calls on one device give the same result.
	 */
	public static String getDeviceId() {
		String m_szDevIDShort = "35" + 
				(Build.BOARD.length()%10) + 
				(Build.BRAND.length()%10) + 
				(Build.CPU_ABI.length()%10) + 
				(Build.DEVICE.length()%10) + 
				(Build.MANUFACTURER.length()%10) + 
				(Build.MODEL.length()%10) + 
				(Build.PRODUCT.length()%10); 

		String m_szLongID;
		try {
			String m_szAndroidID = Build.SERIAL; 
			if (m_szAndroidID == null || 
				m_szAndroidID.toUpperCase().contains("UNKNOWN")) {
				m_szAndroidID = "53r14l";
			}
			m_szLongID = 
				new UUID(m_szDevIDShort.hashCode(), 
						m_szAndroidID.hashCode()).toString().toUpperCase(); 
		} catch (Exception e) {
			m_szLongID = new UUID(m_szDevIDShort.hashCode(), 
					"53r14l".hashCode()).toString().toUpperCase(); 
		}
		
		return m_szLongID;
	}

	/**
	 * Saves the specified document path as most recent.
	 * @param path Document path.
	 */
	public static void saveRecent(String path) {
		// Each call creates its own RecentFileList for recent.dat, adds the path and saves it
		// back.
		RecentFileList recents = new RecentFileList("recent.dat");
		recents.addRecent(path);
		recents.save();
	}

	/**
	 * Uses the same seven-digit short id as getDeviceId but returns its MD5 hex. Devices whose
	 * Build field lengths end in the same digits therefore get the same hash.
	 */
	public static String getDeviceHash() {
		String m_szDevIDShort = "35" + 
			(Build.BOARD.length()%10) + 
			(Build.BRAND.length()%10) + 
			(Build.CPU_ABI.length()%10) + 
			(Build.DEVICE.length()%10) + 
			(Build.MANUFACTURER.length()%10) + 
			(Build.MODEL.length()%10) + 
			(Build.PRODUCT.length()%10) ;
		return md5(m_szDevIDShort);
	}

	/**
	 * Gets the path from the recent (access)  list.
	 * @param path String to look for.
	 * @return Matching recent entry.
	 */
	public static String getRecentEntry(String path) {
		RecentFileList recents = new RecentFileList("recent.dat");
		// Matching is by prefix, so path may be only the start of a stored entry.
		return recents.findByPrefix(path);
	}

	/**
	 * Works like the short id in getDeviceId but over thirteen Build fields, giving "35" plus
	 * thirteen digits. It is one input to deriveKeyA.
	 */
	public static String getExtendedDeviceInfo() {
		String m_szDevIDShort = "35" + 
			(Build.BOARD.length()%10) + 
			(Build.BRAND.length()%10) + 
			(Build.CPU_ABI.length()%10) + 
			(Build.DEVICE.length()%10) + 
			(Build.DISPLAY.length()%10) + 
			(Build.HOST.length()%10) + 
			(Build.ID.length()%10) + 
			(Build.MANUFACTURER.length()%10) + 
			(Build.MODEL.length()%10) + 
			(Build.PRODUCT.length()%10) + 
			(Build.TAGS.length()%10) + 
			(Build.TYPE.length()%10) + 
			(Build.USER.length()%10);
		return m_szDevIDShort;
	}

	public static String getBuildDetails() {
		// Space-separated raw Build values; this string is also part of the deriveKeyA input.
		return Build.BOARD + " " + 
			    Build.BRAND + " " + 
		        Build.CPU_ABI + " " + 
		        Build.DEVICE + " " + 
		        Build.DISPLAY + " " + 
		        Build.HOST + " " + 
		        Build.ID + " " + 
		        Build.MANUFACTURER + " " + 
		        Build.MODEL + " " + 
		        Build.PRODUCT + " " + 
		        Build.TAGS + " " + 
		        Build.TYPE + " " + 
		        Build.USER;
	}

	public static String getHardwareSummary() {
		return "[" + Build.CPU_ABI + " " + 
		        Build.DEVICE + " " + 
			    Build.MANUFACTURER + " " + 
				Build.MODEL + " " + 
			    Build.PRODUCT + "]";
	}

	/**
	 * Hashes the two JavelinFiles strings together with the build details and the extended device
	 * info. It then offsets each hex character by position: even indices drop by 48 and odd ones
	 * rise by 48. For example, '0' at index 0 becomes 0 and 'a' at index 1 becomes 145. If md5
	 * fails, its eight-character marker is offset instead, giving an 8-entry result.
	 */
	public static char[] deriveKeyA() {
		String svis = JavelinFiles.sprvi();
		String sdrugi = JavelinFiles.sdrugi();
		String keyBase = svis +  getBuildDetails() + sdrugi +  getExtendedDeviceInfo();
		String hash = md5(keyBase);
		char[] keyData = hash.toCharArray();
		// Shift characters at even positions down, odd positions up....
		for (int i = 0; i < keyData.length; ++i) {
			if (i % 2 == 0) {
				keyData[i] -= 48;
				continue;
			}
			keyData[i] += 48;
		}
		return keyData;
	}

	/**
	 * Generate key style "B", derived from the device id.
	 *  
	 * @return Characters of the offset key.
	 */
	public static char[] deriveKeyB() {
		String svis = JavelinFiles.sprvi();
		String sdrugi = JavelinFiles.sdrugi();
		// Same construction as deriveKeyA, with getDeviceId as the only device input.
		String keyBase = svis +  getDeviceId() + sdrugi;
		String hash = md5(keyBase);
		char[] keyData = hash.toCharArray();
		// Shift characters at even positions down, odd positions up....
		for (int i = 0; i < keyData.length; ++i) {
			if (i % 2 == 0) {
				keyData[i] -= 48;
				continue;
			}
			keyData[i] += 48;
		}
		return keyData;
	}

	/**
	 * Implemented in native code; getKeyBytes reads its first 32 bytes, so it must return at least
	 * that many.
	 */
	public static native byte[] kdrugi();

	public static String getOsVersionString() {
		// Produces " [SDK (release)]" with a leading space, ready to append to other text.
		String release = Build.VERSION.RELEASE;
    	StringBuilder strBuild = new StringBuilder();
    	strBuild.append(" [");
    	strBuild.append(Build.VERSION.SDK_INT);
    	strBuild.append(" (");
    	strBuild.append(release);
    	strBuild.append(")]");
    	return strBuild.toString();
	}

    /**
     * Finds by reflection the VERSION_CODES constant names whose value equals the running SDK
     * level. The fields are static, so the object passed to getInt is ignored. A failed read
     * leaves -1, which no SDK level equals. Several names that share the value are all appended.
     */
    public static String getSdkInfo() {
        StringBuilder strBuild=new StringBuilder();
        
        strBuild.append("ver" + Build.VERSION.RELEASE);
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue=-1;

            try {
            	fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch(NullPointerException e) {
				e.printStackTrace();
			}
            
            if (fieldValue == Build.VERSION.SDK_INT) {
                strBuild.append(" | " + fieldName + " | ");
                strBuild.append("sdk=" + fieldValue);
            }
        }  
        return strBuild.toString();
    }

    public static String getHost() {
    	return host;
    }

	/**
	 * @return the servicePath
	 */
	public static String getServicePath() {
		return servicePath;
	}

	/**
	 * @return the websiteUrl
	 */
	public static String getWebsiteUrl() {
		return "http://docvendor.example/";
	}

	/**
	 * @return the authorisation task
	 */
	public static AuthOTask getAuthTask() {
		return authTask;
	}

	public static long getFormatVersion()
	{
		return 1;
	}


	/**
	 * @return the displayThumbs
	 */
	public static boolean isDisplayThumbs() {
		return displayThumbs;
	}

	/**
	 * @return the docIdMap
	 */
	public static Hashtable getDocIdMap() {
		if (JavelinGlobal.docIdMap == null) {
			JavelinGlobal.docIdMap = HashtableStore.readHashtable(
				JavelinFiles.ensureDocumentsDir() + "/maindocid.map");
		}
		return JavelinGlobal.docIdMap;
	}

	public static void saveDocIdMap() {
		// Writes back only when the map was loaded or assigned; otherwise nothing happens.
		if (JavelinGlobal.docIdMap != null) {
			HashtableStore.writeHashtable(
					JavelinFiles.ensureDocumentsDir() + "/maindocid.map", 
					JavelinGlobal.docIdMap);
		}
	}


	/**
	 * @return the keyBytes
	 */
	public static char[] getKeyBytes() {
		// The array starts zero-filled, so zeros in its first two entries mean it has not been
		// loaded yet. Later calls return the same shared array.
		if (keyBytes[0] == 0 && keyBytes[1] == 0) {
			byte[] keyParts = kdrugi();
			for (int i = 0; i < 32; ++i) {
				// Masking with 0xff maps signed bytes to 0..255, so byte -1 becomes 255 rather
				// than char 0xffff.
				int vv = (int) (keyParts[i] & 0xff);
				keyBytes[i] = (char) vv;
			}
		}
		return keyBytes;
	}

	public static void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static List getRecentList() {
		// A new RecentFileList for recent.dat is created on every call.
		RecentFileList fileList = new RecentFileList("recent.dat");
		return fileList.getItems();
	}
}
