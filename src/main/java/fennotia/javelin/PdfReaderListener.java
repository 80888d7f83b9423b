package fennotia.javelin;

public class PdfReaderListener implements com.radaee.pdfex.AnnotListener {

	private com.radaee.pdfex.PdfView reader;

	public PdfReaderListener(com.radaee.pdfex.PdfView reader) {
		this.reader = reader;
	}

	@Override
	public void onAnnotEnd() {
		
	}

	@Override
	public void onEditText(int x1, String x2, float x3, float x4, float x5,
			float x6, float x7) {
		
	}

	@Override
	public void onEditCombo(int x1, String[] x2, float x3, float x4, float x5,
			float x6) {
		
	}

	@Override
	public void onAnnotPopup(boolean modified, boolean saved) {
		if (modified) {
			reader.endAnnot();
			reader.invalidate();
		}
	}

	@Override
	public void onAnnotChanged() {
	
	}

}
