/*
 * Shows a non-cancelable folder-selection dialog. show canonicalises the requested folder, falling
 * back to rootPath when it is missing or not a directory. It then lists the subdirectories and
 * builds an AlertDialog whose custom title holds the current path and a New folder button.
 * Package-visible fields and methods, among them currentPath, listener, refresh and makeDirectory,
 * are shared with other classes of the package such as ConfirmClickListener. refresh depends on
 * entries, pathLabel and adapter, which exist only after show has built the dialog.
 */
package fennotia.javelin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderPicker {
	private boolean newFolderEnabled = true;
	String rootPath = "";
	private boolean hideBundles = false;
	String currentPath = "";
	private List entries = null;
	FolderListener listener = null;
	private ArrayAdapter adapter = null;
	private TextView pathLabel;
	Context context;
	
	/**
	 * A null defaultFolder falls back to the external storage root. If canonicalising throws, the
	 * exception is swallowed and rootPath keeps the path as given.
	 */
	public FolderPicker(Context c, String defaultFolder, FolderListener listener) {
		context = c;
		if (defaultFolder == null)
			rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		else
			this.rootPath = defaultFolder;
		this.listener = listener;
		try {
			this.rootPath = new File(this.rootPath).getCanonicalPath();
		} catch (IOException ex) {
		}
	}

	private AlertDialog.Builder buildDialog(String path, List entries,
	        DialogInterface.OnClickListener itemClickListener) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);

	    LinearLayout layout = new LinearLayout(context);
	    layout.setOrientation(LinearLayout.VERTICAL);
	    
        pathLabel = new TextView(context);
        pathLabel.setLayoutParams(new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT, 
        		ViewGroup.LayoutParams.WRAP_CONTENT));
	    pathLabel.setTextAppearance(context, android.R.style.TextAppearance_Large);
	    pathLabel.setTextColor(context.getResources().getColor(android.R.color.white));
	    pathLabel.setGravity(Gravity.CENTER);
	    pathLabel.setText(path);

	    Button newFolderButton = new Button(context);
        newFolderButton.setLayoutParams(new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT, 
        		ViewGroup.LayoutParams.WRAP_CONTENT));
	    newFolderButton.setText("New folder");
	    newFolderButton.setOnClickListener(new NewFolderClickListener(this));
	    if (!newFolderEnabled)
	    	newFolderButton.setVisibility(View.GONE);
	    
	    layout.addView(pathLabel);
	    layout.addView(newFolderButton);
	    
	    builder.setCustomTitle(layout);
	    adapter = createAdapter(entries);
	    // -1 preselects no entry; the adapter wraps the same entries list object that refresh
	    // later refills.
	    builder.setSingleChoiceItems(adapter, -1, itemClickListener);
	    // Not cancelable, so the back key and outside touches do not dismiss the dialog on their
	    // own.
	    builder.setCancelable(false);
	    return builder;
	}

	private ArrayAdapter createAdapter(List objects) {
	    return new FolderListAdapter(this, context,
	            android.R.layout.select_dialog_item,
	            android.R.id.text1, objects);
	}

	final void refresh() {
		// The list is cleared and refilled in place rather than replaced, because the adapter
		// holds this exact list object.
		entries.clear();
		entries.addAll(listFolders(currentPath));
		pathLabel.setText(currentPath);
		adapter.notifyDataSetChanged();
	}

	final boolean makeDirectory(String path) {
		File f = new File(path);
		// Returns false when anything already exists at the path; otherwise it returns the mkdir
		// result, which is false when the parent is missing, because mkdir creates no parents.
		return f.exists() ? false : f.mkdir();
	}

	private List listFolders(String path) {
	    List fileList = new ArrayList();
	    
	    try {
	        File dir = new File(path);
	        // A missing path, or one that is not a directory, yields an empty list without the
	        // documents-folder entry.
	        if (!dir.exists() || !dir.isDirectory())
	            return fileList;
		    File docsDir = JavelinFiles.findDocumentsDir(true);
		    if (docsDir != null)
		    	fileList.add("__" + docsDir.getName() + "__");
            File[] files = dir.listFiles();
            for (File file : files) {
                if (!file.isDirectory())
                    continue;
               	// With hideBundles set, a folder is left out when a file named after it plus
               	// ".xml" exists beside it; for example, Books is hidden if Books.xml sits next to
               	// it.
               	if (!hideBundles || 
               		!JavelinFiles.fileExists(file.getAbsolutePath() + ".xml"))
	                fileList.add(file.getName());
	        }
	        
	    } catch (Exception e) {
	    }
	    Collections.sort(fileList, new NameComparator(this));
	    return fileList;
	}
	
    /**
     * Affects only listings made after the call, so call it before show.
     */
    public void hideBundleFolders() {
    	hideBundles = true;
    }
    
    public void show(String dir) {
    	String newDir = dir;
    	File f = new File(dir);
    	// A missing or non-directory dir is replaced by rootPath; if canonicalising then fails, no
    	// dialog is shown at all.
    	if (!f.exists() || !f.isDirectory())
    		newDir = rootPath;
    	
        try {
            dir = new File(newDir).getCanonicalPath();
        } catch (IOException ioe) {
            return;
        }
        // currentPath and entries are set before buildDialog so that the title and the adapter
        // show the same folder.
        currentPath = dir;
        entries = listFolders(dir);
        AlertDialog.Builder dialogBuilder = buildDialog(dir, entries,
                new FolderItemClickListener(this));

	    dialogBuilder.setPositiveButton("OK", new ConfirmClickListener(this))
	            .setNegativeButton("Cancel", null);

	    final AlertDialog dialog = dialogBuilder.create();

	    dialog.setOnKeyListener(new FolderBackKeyListener(this));
	    dialog.show();
	}

	/**
	 * Read only in buildDialog, so it takes effect only when called before show.
	 */
	public void setNewFolderEnabled(boolean b) {
		newFolderEnabled = b;
	}
}
