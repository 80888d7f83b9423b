/*
 * When run, posts a LaunchRunnable two seconds later on a Handler bound to the current thread's
 * Looper, so run needs a thread that has one.
 */
package fennotia.javelin;

import android.os.Handler;

class DelayedLaunchTask implements Runnable
{
	final PDFReaderAct activity;

	DelayedLaunchTask(PDFReaderAct act)
	{
		activity = act;
	}

	public void run()
	{
		new Handler().postDelayed(new LaunchRunnable(this), 2000);
	}
}
