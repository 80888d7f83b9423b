/*
 * Runnable that asks the activity to open a protected document. If that returns false, it closes
 * the progress indicator through JavelinGlobal.
 */
package fennotia.javelin;

class OpenDocumentTask implements Runnable
{
    private final SessionData document;
    final FileBrowserActivity activity;
    
    OpenDocumentTask(FileBrowserActivity activity, SessionData document)
    {
    	this.activity = activity;
        this.document = document;
    }
    
    @Override
    public void run()
    {
    	if(!activity.openDrmDocument(document))
    	{
    		JavelinGlobal.dismissProgress();
    	}
    }
}
