/*
 * Confirmation handler that deletes a file or directory and then points the browser at the parent
 * directory. Directories use a sidecar-aware delete when JavelinFiles reports one and a recursive
 * delete otherwise. Plain files first lose companion thumbnail, .nfo and .notes files.
 */
package fennotia.javelin;

import android.content.DialogInterface;

import java.io.File;

class DeleteFileClickListener implements DialogInterface.OnClickListener
{
	private final File file;
	final FileBrowserActivity activity;
	
	DeleteFileClickListener(FileBrowserActivity activity, File file)
	{
		this.activity = activity;
		this.file = file;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int id)
    {
    	// Captured before deletion so the browser can still navigate to the containing folder
    	// afterwards.
    	File parent = file.getParentFile();
    	if(file.isDirectory())
    	{
    		if(JavelinFiles.hasXmlSidecar(file.getAbsolutePath())) 
    			JavelinFiles.deleteWithSidecar(file);
    		else 
    			JavelinFiles.deleteRecursively(file);
    		activity.setCurrentDirectory(parent);
    	}
    	else
    	{
    		File thumbFile = null;
    		String thumbPath = JavelinFiles.stripExtension(file.getAbsolutePath()) + ".png";
    		if(JavelinFiles.fileExists(thumbPath)) thumbFile = new File(thumbPath);
    		if(thumbFile != null) thumbFile.delete();
    		
    		File nfoFile = null;
    		String nfoPath = file.getAbsolutePath() + ".nfo";
    		if(JavelinFiles.fileExists(nfoPath)) nfoFile = new File(nfoPath);
    		if(nfoFile != null) nfoFile.delete();

    		File notesFile = null;
    		String notesPath = file.getAbsolutePath() + ".notes";
    		if(JavelinFiles.fileExists(notesPath)) notesFile = new File(notesPath);
    		if(notesFile != null) notesFile.delete();

    		String extension = JavelinFiles.getExtension(file.getName()).toLowerCase();
    		// Only extensionless files have their header parsed. If parsing yields a document, its
    		// access counters are removed, and its stored id is dropped either way.
    		if(extension.equals(""))
    		{
	    		SessionData doc = JavelinFiles.parseFileHeader(file.getAbsolutePath());
	    		if(doc != null)
				{
			    	DocumentDatabase.removeCounters(doc.accessCount);
				}
				JavelinGlobal.removeDocId(file.getAbsolutePath());
    		}
			file.delete();
    		activity.setCurrentDirectory(parent);
    	}
    }
}
