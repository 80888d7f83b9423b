/*
 * A PopupWindow subclass that declares no members of its own.
 */
package fennotia.javelin;

import android.widget.PopupWindow;

public class ReaderPopup extends PopupWindow {
}
