/*
 * Single-method callback that receives a path string through onDownloadComplete.
 */
package fennotia.javelin;

public interface DownloadCallback {
	public void onDownloadComplete(String path);
}
