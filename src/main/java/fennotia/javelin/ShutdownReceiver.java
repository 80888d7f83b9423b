/*
 * Writes the document database to Doc_DB.bin through DocumentDatabase.saveDatabase whenever this
 * receiver gets a broadcast.
 */
package fennotia.javelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DocumentDatabase.saveDatabase(context, "Doc_DB.bin");
	}
	
};
