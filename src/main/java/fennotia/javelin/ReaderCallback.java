package fennotia.javelin;

public interface ReaderCallback 
{
	public void onProgress(float ratio, float message);
	public void onStatus(int status);
	public void onMessage(String message);
	public void onDone();
}
