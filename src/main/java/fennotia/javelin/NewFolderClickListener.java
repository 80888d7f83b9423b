/*
 * Opens a dialog that asks for a new folder name using an EditText in the FolderPicker's context.
 * OK passes the field to NewFolderOkListener, and Cancel just dismisses the dialog.
 */
package fennotia.javelin;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

class NewFolderClickListener implements View.OnClickListener {
    final FolderPicker browser;

    NewFolderClickListener(FolderPicker folderPicker) {
        browser = folderPicker;
    }

    @Override
    public void onClick(View v) {
        EditText input = new EditText(this.browser.context);
        new AlertDialog.Builder(this.browser.context).setTitle("New folder name").setView(input).setPositiveButton("OK", new NewFolderOkListener(this, input)).setNegativeButton("Cancel", null).show();
    }
}
