package fennotia.javelin;

import android.content.Context;

/**
 * Stand-in for the licence-check service that LaunchRunnable calls (the service itself is outside
 * code, not in the tree). It always refuses: it grants nothing and changes nothing.
 */
public class LicenseChecker
{
	public static boolean checkLicense(Context context)
	{
		return false;
	}
}
