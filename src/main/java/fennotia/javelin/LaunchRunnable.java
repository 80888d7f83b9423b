/*
 * Runs LicenseChecker.checkLicense with a null Context once DelayedLaunchTask's delay has passed.
 */
package fennotia.javelin;

import android.content.Context;

class LaunchRunnable implements Runnable
{
	final DelayedLaunchTask task;

	LaunchRunnable(DelayedLaunchTask task)
	{

		this.task = task;
	}

	public void run()
	{
		LicenseChecker.checkLicense((Context) null);
	}

}
