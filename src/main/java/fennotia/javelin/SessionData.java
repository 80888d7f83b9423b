package fennotia.javelin;

public class SessionData {
    String passwordText = "";

    String codeText = "";

    String hashText = "";

    String mimeType = "";

    String zipName = "";

    short activeState = 0;

    String jsonText = "";

    char[] keyChars = new char[10];

    byte[] maskBytes = new byte[128];

    int lengthValue;

    int jobId;

    int widthValue;

    int dataOffset;

    short unitSize;

    int headerSize;

    int quality;

    int matchValue;

    short versionCode;

    double elapsedTime;

    String nameText = "";

    int pageIndex;

    int numPages;

    int retryCount;

    int fileHandle;

    long keyTimestamp;

    short checksumShort;

    int cursorCount;

    short groupCount;

    short tokenType;

    short yOffset;

    int xPosition;

    String outputText = "";

    int itemIndex;

    int gapCount;

    short sessionStatus;

    int queueSize;

    int errorCode = 0;

    int dirtyFlag = 0;

    byte[] secretBytes = null;

    CatalogItem tagObject = null;

    int frameFlags;
    int imageIndex;
    short lengthShort;
    String pathText = "";
    int accessCount;
    int offsetValue;

    public SessionData() {
    }
}
