/*
 * Unpacks a ZIP file into destDir. The constructor creates destDir. extract walks the entries in
 * stream order, skips names containing _MACOSX, creates directory entries through ensureDirectory,
 * and writes each file entry after buffering it fully in memory. Each target path has its first
 * ".catdir/" segment folded out and must lie within destDir before anything is created. Any
 * exception ends extraction with a debug log and leaves files already written in place.
 */
package fennotia.javelin;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
	private String zipPath;
	private String destDir;
	
	public ZipExtractor(String zipPath, String destDir) {
		this.zipPath = zipPath;
		this.destDir = destDir;
		ensureDirectory("");
	}

	private String stripCatdir(String p) {
		String result = p;
		
		// index + 7 keeps the slash: "a/b.catdir/c" becomes "a/b" + "/c", giving "a/b/c".
		int index = p.indexOf(".catdir/");
		if (index != -1)
			result = p.substring(0, index) + p.substring(index + 7);
		
		return result;
	}
	
	private boolean isInsideDestDir(String p) {
		try {
			String baseDir = stripCatdir(destDir);
			// Canonical paths resolve ".." segments and symbolic links before comparing; an empty
			// path stands for the working directory.
			String base = new File(baseDir.length() == 0 ? "." : baseDir).getCanonicalPath();
			String target = new File(p.length() == 0 ? "." : p).getCanonicalPath();
			// The trailing separator stops a sibling such as /data/out2 from matching the base
			// /data/out.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException ex) {
			// A path that cannot be canonicalised is treated as lying outside.
			return false;
		}
	}
	
	private void ensureDirectory(String pathFromDestDir) {
		// Don't write files in Unix file MACOSX
		if (pathFromDestDir.contains("_MACOSX"))
			return;
		
		// Plain concatenation, so destDir must end with a separator for entry names to land inside
		// it.
		String path = destDir + pathFromDestDir;
		
		path = stripCatdir(path);
		
		if (!isInsideDestDir(path))
			return;
		
		File d = new File(path);
		// mkdirs also creates missing parents; its result is not checked.
		if (!d.isDirectory())
			d.mkdirs();
	}
	
	public void extract() {
		byte zipBuf[] = null;
		
		ZipInputStream zipStream = null;
		try {
			FileInputStream fis = new FileInputStream(zipPath);
			zipStream = new ZipInputStream(new BufferedInputStream(fis));
		    ZipEntry ze = null;
		    
		    // One read buffer is reused for every entry.
		    zipBuf = new byte[1024000];
		    while ((ze = zipStream.getNextEntry()) != null)
		    {
		    	// Don't write files in Unix file MACOSX
				if (ze.getName().contains("_MACOSX"))
					continue;
				
				if (ze.isDirectory()) {
		    		ensureDirectory(ze.getName());
		    		continue;
		    	}
		    	
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        int rByte;
		        // read returns -1 at the end of the current entry, not at the end of the whole
		        // archive.
		        while ((rByte = zipStream.read(zipBuf)) != -1)
		            baos.write(zipBuf, 0, rByte);
		        
		        byte[] data = baos.toByteArray(); //Retrieve this ZIP item's data
		        
		        // For example, destDir "out/" and the entry "x.catdir/p.pdf" give "out/x/p.pdf"
		        // after stripping.
		        String entryPath = destDir + ze.getName();

				entryPath = stripCatdir(entryPath);
				
				// Entries whose names would resolve outside destDir, for example through "../",
				// are skipped without writing anything.
				if (!isInsideDestDir(entryPath))
					continue;
				
		        String path = JavelinFiles.getParentPath(entryPath);
		        if (!JavelinFiles.fileExists(path)) {
		        	File d = new File(path);
		        	// mkdirs also creates parents that have no directory entry of their own.
		        	d.mkdirs();
		        }
		        
		        // Replaces any existing file at this path.
		        FileOutputStream fout = new FileOutputStream(entryPath);     //Create a new FileOutputStream
		        fout.write(data);                                           //Write its data
		        fout.close();                                               //And close it
		    }
		}
		catch (Exception ex) {
	    	// A failure stops extraction at the current entry; files written before it remain on
	    	// disk.
	    	Log.d("ZZZ", "ex: " + ex.getLocalizedMessage());
		}
		finally {
			if (zipStream != null) {
				try {
					zipStream.close();
				} catch (Exception ex1) {
				}
			}
		}
	}
}
