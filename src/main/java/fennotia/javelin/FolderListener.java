/*
 * Callback that receives the folder path confirmed in a FolderPicker dialog.
 */
package fennotia.javelin;

public interface FolderListener {
	void onFolderSelected(String folder);
}
