package fennotia.javelin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** Catalog adapter for list view.
 */
public class CatalogAdapter extends BaseAdapter {
	private Catalog catalog = null;
	
	private String folderPath = "";
	private Context context = null;

    /** Constructor.
     * @param folder Folder name where catalog file resides.
     * @param context View context.
     */
    public CatalogAdapter(String folder, Context context) {
		// Create first element as the 'go back' command.
    	CatalogItem parentItem = new CatalogItem();
    	// setFolder sets the flags to 0, and getView uses that to draw the ".." entry.
    	parentItem.setFolder(JavelinFiles.getParentPath(folder));

		// Load catalog with the same name of current folder + ".xml" extension.
    	String catalogFile = JavelinFiles.getParentPath(folder) + "/" + 
    							JavelinFiles.getBaseName(folder) + ".xml";
		// The catalog is the sibling file named after this folder plus ".xml".
		catalog = new Catalog(catalogFile);
		
		// Keep arguments as member variables.
		folderPath = folder;
		this.context = context;
		
		// Insert parent item as the first element of the catalog.
		catalog.getDocuments().insertElementAt(parentItem, 0);
    }
    
	/** Gets catalog object.
	 * @return Catalog object.
	 */
	public Catalog getCatalog() {
		return catalog;
	}
	
    @Override
    public int getCount() {
        return catalog.getDocuments().size();
    }

    @Override
    public Object getItem(int position) {
        return catalog.getDocuments().elementAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileCell cell = null;
        int imageId = 0;
        String name = null;
        
		CatalogItem ci = (CatalogItem)catalog.getDocuments().elementAt(position);
		
		// Only the parent entry has flags 0.
		if (ci.getFlags() == 0) {
	        imageId = R.drawable.updir;
	        name = "..";
		}
		else 
			name = ci.getName();
        
        if (imageId != 0)
        	cell = new FileCell(context, imageId, name);
        else {
			// Create image from book at 'path' if available.
			String ext = JavelinFiles.getExtension(ci.getPath()).toLowerCase();
			String imgpath;
			// Only the file name part of ThumbURL is used, looked up in folderPath.
			if (ci.getThumbUrl().length() == 0) {
				// No thumbnail name in XML; assume BaseName.png.
				imgpath = folderPath + "/" + 
					  JavelinFiles.getBaseName(ci.getPath()) + ".png"; 
			}
			else {
				imgpath = folderPath + "/" + 
						JavelinFiles.getFileName(ci.getThumbUrl());
			}
			
			if (JavelinFiles.fileExists(imgpath)) {
				cell = new FileCell(context, imgpath, name);
				// imagePath is recorded only when the thumbnail file exists.
				ci.setImagePath(imgpath);
			}
			else {
				if (ext.equals("pdf")) {
					cell = new FileCell(context, R.drawable.book, name);
				}
				else if (ext.equals("xml")) {
					cell = new FileCell(context, R.drawable.folder, name);
				}
				else if (ext.equals("zip")) {
					cell = new FileCell(context, R.drawable.folder, name);
				} 
				else {
					cell = new FileCell(context, R.drawable.book_protected, name);
				}
			}
        }

		// The parent entry gets no status flags.
		if (ci.getFlags() != 0)
			cell.setStatusFlags(ci.getFlags());
        
        return cell;
    }

}
