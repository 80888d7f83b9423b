package fennotia.javelin;

public interface ReaderCallback 
{
	public void onProgress(float ratio, float message);
	public void onPage(int status);
	public void onText(String message);
	public void onDone();
}
