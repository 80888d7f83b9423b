/*
 * Renames a file from the dialog's text field, carrying its note and thumbnail sidecars along,
 * then refreshes the browser on targetDir.
 */
package fennotia.javelin;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

class RenameClickListener implements DialogInterface.OnClickListener {
	final FileBrowserActivity browser;
	private final EditText nameInput;
	private final File file;
	private final File targetDir;
	
	RenameClickListener(FileBrowserActivity fba, EditText editText, File f, File td) {
		browser = fba;
		nameInput = editText;
		file = f;
		targetDir = td;
	}
	
	public void onClick(DialogInterface dlgInt, int item) {
		String basePath = null;
		String newName = nameInput.getText().toString();
		newName = JavelinFiles.getFileName(newName);
		String newExt = JavelinFiles.getExtension(newName).toLowerCase();
		// Files with an XML sidecar are renamed entirely by JavelinFiles.renameWithSidecar, which
		// skips the extension and sidecar steps below.
		if (JavelinFiles.hasXmlSidecar(file.getAbsolutePath())) {
			JavelinFiles.renameWithSidecar(file, newName);
		}
		else {
			// A name typed without an extension keeps the old one, e.g. "report" typed for a.pdf
			// becomes report.pdf.
			if (newExt.length() == 0) {
				newExt = JavelinFiles.getExtension(file.getName());
				if (newExt.length() > 0) newName += "." + newExt;
			}
			// The .nfo, .notes and .png sidecars are renamed inside the file's current parent
			// directory, while the file itself moves into targetDir.
			basePath = JavelinFiles.getParentPath(file.getAbsolutePath());
			String oldPath = file.getAbsolutePath() + ".nfo";
			String newPath = basePath + "/" + newName + ".nfo";
			JavelinFiles.renameFile(oldPath, newPath);
			oldPath = file.getAbsolutePath() + ".notes";
			newPath = basePath + "/" + newName + ".notes";
			JavelinFiles.renameFile(oldPath, newPath);
			oldPath = JavelinFiles.stripExtension(file.getAbsolutePath()) + ".png";
			newPath = basePath + "/" + JavelinFiles.stripExtension(newName) + ".png";
			JavelinFiles.renameFile(oldPath, newPath);
			file.renameTo(new File(targetDir, newName));
		}
		browser.setCurrentDirectory(targetDir);
	}

}
