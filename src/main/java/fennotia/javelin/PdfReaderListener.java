/*
 * Annotation listener for a PdfView that reacts only to popups: for a link it calls endAnnot() and
 * then invalidate() on the view, while every other callback runs no code.
 */
package fennotia.javelin;

public class PdfReaderListener implements com.radaee.pdfex.AnnotListener {

	private com.radaee.pdfex.PdfView view;

	public PdfReaderListener(com.radaee.pdfex.PdfView view) {
		this.view = view;
	}

	@Override
	public void onAnnotEnd() {
		
	}

	@Override
	public void onEditText(int type, String text, float size, float left, float top,
			float right, float bottom) {
		
	}

	@Override
	public void onEditCombo(int sel, String[] opts, float left, float top, float right,
			float bottom) {
		
	}

	@Override
	public void onAnnotPopup(boolean link, boolean edit) {
		if (link) {
			view.endAnnot();
			view.invalidate();
		}
	}

	@Override
	public void onAnnotChanged() {
	
	}

}
