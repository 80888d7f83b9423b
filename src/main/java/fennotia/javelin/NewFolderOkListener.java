/*
 * Creates the typed folder under the picker's current directory and, on success, moves the picker
 * into it and refreshes the listing. On failure the path stays unchanged and a short toast is
 * shown.
 */
package fennotia.javelin;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class NewFolderOkListener implements DialogInterface.OnClickListener {
    final NewFolderClickListener listener;
    private final EditText nameInput;

    NewFolderOkListener(NewFolderClickListener newFolderOnClickListener, EditText editText) {
        this.listener = newFolderOnClickListener;
        this.nameInput = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String folderName = this.nameInput.getText().toString();
        // The name is used exactly as typed, so the result of makeDirectory alone decides which
        // branch runs.
        if (this.listener.browser.makeDirectory(this.listener.browser.currentPath + "/" + folderName)) {
            FolderPicker folderPicker = this.listener.browser;
            folderPicker.currentPath = folderPicker.currentPath + "/" + folderName;
            this.listener.browser.refresh();
            return;
        }
        Toast.makeText(this.listener.browser.context, "Failed to create '" + folderName + "' folder", Toast.LENGTH_SHORT).show();
    }
}
