/*
 * Mutable per-document settings and state in package-private fields, which other classes in the
 * package read and write directly. Strings start empty rather than null, and keyChars and
 * maskBytes are preallocated at 10 chars and 128 bytes. secretBytes and tagObject start null, so
 * readers must check them before use.
 */
package fennotia.javelin;

public class SessionData {
    String docName = "";

    String docDescription = "";

    String auxLabel = "";

    String auxNote = "";

    String fontName = "";

    short askPassword = 0;

    String jsonText = "";

    char[] keyChars = new char[10];

    byte[] maskBytes = new byte[128];

    int auxValue;

    int uploadDate;

    int widthValue;

    int docSize;

    short mustBeOnline;

    int headerSize;

    int quality;

    int ownerId;

    short enableClipboard;

    double version;

    String nameText = "";

    int pageIndex;

    int numPages;

    int retryCount;

    int creatorId;

    long docState;

    short blockGrabbers;

    int expires;

    short initialised;

    short fontStyle;

    short fontSize;

    int totalSize;

    String wmText = "";

    int userId;

    int fontColour;

    short opacity;

    int direction;

    int fromPage = 0;

    int toPage = 0;

    byte[] secretBytes = null;

    CatalogItem tagObject = null;

    int vert;
    int watermarkOption;
    short wmType;
    String pathText = "";
    int accessCount;
    int offsetValue;

    public SessionData() {
    }
}
