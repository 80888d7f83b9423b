/*
 * Orders folder names with String.compareTo, which is case-sensitive and compares UTF-16 code
 * units, so Zeta sorts before alpha. Non-String elements throw ClassCastException.
 */
package fennotia.javelin;

import java.util.Comparator;

class NameComparator implements Comparator {
    final FolderPicker browser;

    NameComparator(FolderPicker folderPicker) {
        this.browser = folderPicker;
    }

    public int compareNames(String object1, String object2) {
        return object1.compareTo(object2);
    }

    @Override
    public int compare(Object object1, Object object2) {
        return compareNames((String) object1, (String) object2);
    }
}
