package fennotia.javelin;

public class PdfReaderListener implements com.radaee.pdfex.j {

	private com.radaee.pdfex.i reader;

	@Override
	public void a() {
		
	}

	@Override
	public void a(int x1, String x2, float x3, float x4, float x5,
			float x6, float x7) {
		
	}

	@Override
	public void a(int x1, String[] x2, float x3, float x4, float x5,
			float x6) {
		
	}

	@Override
	public void a(boolean modified, boolean saved) {
		if (modified) {
			reader.e();
			reader.j();
		}
	}

	@Override
	public void b() {
	
	}

}
