/*
 * Click handler that starts a VIEW intent for JavelinGlobal's site address from the activity given
 * at construction.
 */
package fennotia.javelin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** Opens the web site when the About screen's logo is tapped. */
class LogoClickListener implements View.OnClickListener
{
	final Activity activity;

	LogoClickListener(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(JavelinGlobal.getWebsiteUrl())));
	}
}
