/*
 * Declares what a reader reports: taps, page changes, URIs to open, and completion.
 */
package fennotia.javelin;

public interface ReaderCallback 
{
	public void onSingleTap(float x, float y);
	public void onPage(int page);
	public void onOpenUri(String uri);
	public void onDone();
}
