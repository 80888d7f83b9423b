/*
 * Makes the Back key move the FolderPicker up one directory by editing its currentPath and calling
 * refresh. This stops once rootPath or the filesystem root is reached; from then on, false lets
 * the dialog handle Back normally.
 */
package fennotia.javelin;

import android.content.DialogInterface;
import android.view.KeyEvent;

import java.io.File;

class FolderBackKeyListener implements DialogInterface.OnKeyListener {
    final FolderPicker browser;

    FolderBackKeyListener(FolderPicker folderPicker) {
        this.browser = folderPicker;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Acting only on key-down means one press moves up exactly one level.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!this.browser.currentPath.equals(this.browser.rootPath)
                    && new File(this.browser.currentPath).getParent() != null) {
                this.browser.currentPath = new File(this.browser.currentPath).getParent();
                this.browser.refresh();
                return true;
            }
        }
        return false;
    }
}
