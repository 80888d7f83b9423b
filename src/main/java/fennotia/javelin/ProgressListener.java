package fennotia.javelin;

public interface ProgressListener {
    void reportBytes(long done, long total);

    void reportMessage(String message, String detail, String extra);

    boolean reportRatio(float ratio);
}
