/*
 * Runnable whose run() calls showOutlines() on the OutlinesActivity passed as the constructor's
 * second argument.
 */
package fennotia.javelin;

class OutlinesRefresher implements Runnable {
	final OutlinesActivity activity;
	private final OutlinesActivity outlines;
	
	OutlinesRefresher(final OutlinesActivity activity, final OutlinesActivity outlines) {
		this.activity = activity;
		this.outlines = outlines;
	}
	
	public void run() {
		outlines.showOutlines();
	}
}
