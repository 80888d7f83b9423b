/*
 * Feeds browser.fileList, a list of File objects, to a grid of FileCell views. It picks an icon
 * for each entry and turns the first entry into a ".." link when that entry lies outside
 * browser.currentDir.
 */
package fennotia.javelin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;

public class FileListAdapter extends BaseAdapter {

    final FileBrowserActivity browser;
    
    public FileListAdapter(final FileBrowserActivity fba) {
    	super();
    	browser = fba;
    }
    
    private int getIconFor(int index) {
		File f = (File) browser.fileList.get(index);
    	if (f.isDirectory()) {
    		// A directory equal to the documents directory gets the sdcard icon, except at index
    		// 0; extension checks are case-insensitive, so A.PDF counts as a PDF.
    		if (index != 0 && JavelinFiles.findDocumentsDir(false) != null && f.compareTo(JavelinFiles.findDocumentsDir(false)) == 0)
    			return R.drawable.sdcard;
    		else
    			return R.drawable.folder;
    	} else {
    		if (f.getName().toLowerCase().endsWith(".pdf"))
    			return R.drawable.book;
    		if (f.getName().toLowerCase().endsWith(".drmx"))
    			return R.drawable.book_protected;
    		if (f.getName().toLowerCase().endsWith(".drmz"))
    			return R.drawable.book_protected;
    		else
    			return R.drawable.unknown;
    	}
    }
    
	@Override
	public int getCount() {
		return browser.fileList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return browser.fileList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		File f;
		int imgResourceId;
		FileCell cell;
		String title;
		String path;
		f = (File) browser.fileList.get(position);
    	// Entry 0 becomes ".." when its parent is null or is not currentDir; e.g. with currentDir
    	// /sdcard/docs, the entry /sdcard has parent / and shows as "..".
    	if (position == 0 && (f.getParentFile() == null || (f.getParentFile().getAbsolutePath().compareTo(browser.currentDir.getAbsolutePath()) != 0))) {
    		path = "..";
    		title = "..";
			imgResourceId = R.drawable.updir;
		} else {
			imgResourceId = getIconFor(position);
			title = f.getName();
			path = f.getAbsolutePath();
		}
		if (convertView == null) {
			cell = new FileCell(browser, imgResourceId, title);
		} else {
			cell = (FileCell) convertView;
			cell.setIconResource(imgResourceId);
			cell.setTitle(title);
		}
		cell.setFilePath(path);
		return cell;
	}

}
