/*
 * Callbacks for a transfer's byte counts, its final message and its progress ratio.
 */
package fennotia.javelin;

public interface ProgressListener {
    void reportBytes(long headerLength, long contentLength);

    void reportMessage(String result, String hash, String error);

    boolean reportRatio(float ratio);
}
