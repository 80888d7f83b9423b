/*
 * Stand-in for the outside PDF rendering library com.radaee.pdf, which is not part of this tree.
 * The work is handed to Apache PDFBox 3.0.5. Only the members the tree calls are here, plus
 * setSubject, setContent and remove, which the reader's note editing and removal need.
 */
package com.radaee.pdf;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionFactory;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An annotation on a Page. Rectangles are in page coordinates (left, bottom, right, top; see Page).
 *
 * Action members (what tapping the annotation does; none set for a plain note or drawing):
 * e() target page of a GoTo, f() URI, g() JavaScript, h() file to launch, i() file of a remote
 * GoTo, j() named action, r() resets the form, t() where a form is submitted.
 * Form field members (widgets): k() text field kind, l() its font size, m() its text;
 * n()/o()/a(int) choice options; p()/a(boolean)/q() check boxes and radio buttons.
 */
public class c {
	private static final String[] SUBTYPES = {"", "Text", "Link", "FreeText", "Line", "Square", "Circle",
			"Polygon", "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret",
			"Ink", "Popup", "FileAttachment", "Sound", "Movie", "Widget", "Screen", "PrinterMark",
			"TrapNet", "Watermark", "3D"};
	private static final Pattern FONT_SIZE = Pattern.compile("([0-9.]+)\\s+Tf");

	private final Page page;
	private final PDAnnotation annot;

	c(Page page, PDAnnotation annot) {
		this.page = page;
		this.annot = annot;
	}

	private Object lock() {
		return page.doc.lock;
	}

	/**
	 * Type by PDF subtype: 1 Text, 2 Link, 3 FreeText, 4 Line, 5 Square, 6 Circle, 7 Polygon,
	 * 8 PolyLine, 9 Highlight, 10 Underline, 11 Squiggly, 12 StrikeOut, 13 Stamp, 14 Caret, 15 Ink,
	 * 16 Popup, 17 FileAttachment, 18 Sound, 19 Movie, 20 Widget, 21 Screen, 22 PrinterMark,
	 * 23 TrapNet, 24 Watermark, 25 3D; 0 any other.
	 */
	public int a() {
		synchronized (lock()) {
			String st = annot.getSubtype();
			for (int i = 1; i < SUBTYPES.length; i++)
				if (SUBTYPES[i].equals(st))
					return i;
			return 0;
		}
	}

	/** Rectangle in page coordinates. */
	public float[] b() {
		float[] r = new float[4];
		a(r);
		return r;
	}

	/** Fills rect with the rectangle in page coordinates. */
	public void a(float[] rect) {
		synchronized (lock()) {
			PDRectangle r = annot.getRectangle();
			PDRectangle box = page.doc.box(page.no);
			if (r == null || box == null) {
				rect[0] = rect[1] = rect[2] = rect[3] = 0;
				return;
			}
			rect[0] = r.getLowerLeftX() - box.getLowerLeftX();
			rect[1] = r.getLowerLeftY() - box.getLowerLeftY();
			rect[2] = r.getUpperRightX() - box.getLowerLeftX();
			rect[3] = r.getUpperRightY() - box.getLowerLeftY();
		}
	}

	/** Content (the note's text), "" when empty; null for a link, which holds no text. */
	public String c() {
		synchronized (lock()) {
			if (annot instanceof PDAnnotationLink)
				return null;
			String s = annot.getContents();
			return s == null ? "" : s;
		}
	}

	/** Subject, "" when it has none. */
	public String d() {
		synchronized (lock()) {
			String s = annot.getCOSObject().getString(COSName.SUBJ);
			return s == null ? "" : s;
		}
	}

	/** Sets the subject; false when the document may not be changed. */
	public boolean setSubject(String subject) {
		synchronized (lock()) {
			if (!page.doc.d())
				return false;
			annot.getCOSObject().setString(COSName.SUBJ, subject);
			annot.setModifiedDate(Calendar.getInstance());
			return true;
		}
	}

	/** Sets the content; false when the document may not be changed. */
	public boolean setContent(String content) {
		synchronized (lock()) {
			if (!page.doc.d())
				return false;
			annot.setContents(content);
			annot.setModifiedDate(Calendar.getInstance());
			return true;
		}
	}

	/** Removes the annotation (and its pop-up) from its page. */
	public boolean remove() {
		synchronized (lock()) {
			PDPage p = page.doc.pdPage(page.no);
			if (!page.doc.d() || p == null)
				return false;
			try {
				COSBase popup = annot.getCOSObject().getDictionaryObject(COSName.POPUP);
				List<PDAnnotation> list = p.getAnnotations();
				List<PDAnnotation> kept = new ArrayList<PDAnnotation>();
				boolean found = false;
				for (PDAnnotation an : list) {
					if (an.getCOSObject() == annot.getCOSObject())
						found = true;
					else if (an.getCOSObject() != popup)
						kept.add(an);
				}
				if (found)
					p.setAnnotations(kept);
				return found;
			} catch (IOException e) {
				return false;
			}
		}
	}

	// ---- actions ----

	private PDAction action() {
		COSBase a = annot.getCOSObject().getDictionaryObject(COSName.A);
		return a instanceof COSDictionary ? PDActionFactory.createAction((COSDictionary) a) : null;
	}

	/** Target page index of a GoTo link or action, -1 when none. */
	public int e() {
		synchronized (lock()) {
			try {
				PDDestination dest = null;
				if (annot instanceof PDAnnotationLink)
					dest = ((PDAnnotationLink) annot).getDestination();
				PDAction act = action();
				if (dest == null && act instanceof PDActionGoTo)
					dest = ((PDActionGoTo) act).getDestination();
				if (dest instanceof PDNamedDestination)
					dest = page.doc.pdf.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
				if (dest instanceof PDPageDestination)
					return ((PDPageDestination) dest).retrievePageNumber();
			} catch (IOException e) {
			}
			return -1;
		}
	}

	/** URI the annotation opens, or null. */
	public String f() {
		synchronized (lock()) {
			PDAction act = action();
			return act instanceof PDActionURI ? ((PDActionURI) act).getURI() : null;
		}
	}

	/** JavaScript the annotation runs, or null. */
	public String g() {
		synchronized (lock()) {
			PDAction act = action();
			return act instanceof PDActionJavaScript ? ((PDActionJavaScript) act).getAction() : null;
		}
	}

	private static String file(PDFileSpecification fs) {
		return fs == null ? null : fs.getFile();
	}

	/** File the annotation launches, or null. */
	public String h() {
		synchronized (lock()) {
			PDAction act = action();
			try {
				return act instanceof PDActionLaunch ? file(((PDActionLaunch) act).getFile()) : null;
			} catch (IOException e) {
				return null;
			}
		}
	}

	/** File of the other document a remote GoTo opens, or null. */
	public String i() {
		synchronized (lock()) {
			PDAction act = action();
			try {
				return act instanceof PDActionRemoteGoTo ? file(((PDActionRemoteGoTo) act).getFile()) : null;
			} catch (IOException e) {
				return null;
			}
		}
	}

	/** Named action (e.g. "NextPage"), or null. */
	public String j() {
		synchronized (lock()) {
			PDAction act = action();
			return act instanceof PDActionNamed ? ((PDActionNamed) act).getN() : null;
		}
	}

	/** True when the annotation resets the form. */
	public boolean r() {
		synchronized (lock()) {
			PDAction act = action();
			return act != null && "ResetForm".equals(act.getSubType());
		}
	}

	/** Where the annotation submits the form, or null. */
	public String t() {
		synchronized (lock()) {
			PDAction act = action();
			if (act == null || !"SubmitForm".equals(act.getSubType()))
				return null;
			try {
				return file(PDFileSpecification.createFS(act.getCOSObject().getDictionaryObject(COSName.F)));
			} catch (IOException e) {
				return null;
			}
		}
	}

	// ---- form fields ----

	private PDField field() {
		if (!(annot instanceof PDAnnotationWidget) || page.doc.pdf == null)
			return null;
		PDAcroForm form = page.doc.pdf.getDocumentCatalog().getAcroForm();
		if (form == null)
			return null;
		for (PDField f : form.getFieldTree()) {
			if (f instanceof PDTerminalField)
				for (PDAnnotationWidget w : ((PDTerminalField) f).getWidgets())
					if (w.getCOSObject() == annot.getCOSObject())
						return f;
		}
		return null;
	}

	/** Text field kind: 0 not a text field, 1 single line, 2 multiline, 3 password. */
	public int k() {
		synchronized (lock()) {
			PDField f = field();
			if (!(f instanceof PDTextField))
				return 0;
			PDTextField t = (PDTextField) f;
			return t.isPassword() ? 3 : (t.isMultiline() ? 2 : 1);
		}
	}

	/** Font size of a text field from its default appearance; an auto size (0) reads as 12. */
	public float l() {
		synchronized (lock()) {
			PDField f = field();
			if (!(f instanceof PDTextField))
				return 0;
			String da = ((PDTextField) f).getDefaultAppearance();
			Matcher m = da == null ? null : FONT_SIZE.matcher(da);
			float size = 0;
			if (m != null && m.find()) {
				try {
					size = Float.parseFloat(m.group(1));
				} catch (NumberFormatException e) {
				}
			}
			return size > 0 ? size : 12;
		}
	}

	/** Text of a text field, or null. */
	public String m() {
		synchronized (lock()) {
			PDField f = field();
			return f instanceof PDTextField ? ((PDTextField) f).getValueAsString() : null;
		}
	}

	/** Option count of a choice field (combo or list box), -1 for other annotations. */
	public int n() {
		synchronized (lock()) {
			PDField f = field();
			return f instanceof PDChoice ? ((PDChoice) f).getOptionsDisplayValues().size() : -1;
		}
	}

	/** Index of the selected option of a choice field, -1 when none. */
	public int o() {
		synchronized (lock()) {
			PDField f = field();
			if (!(f instanceof PDChoice))
				return -1;
			PDChoice ch = (PDChoice) f;
			List<String> sel = ch.getValue();
			if (sel.isEmpty())
				return -1;
			int i = ch.getOptionsExportValues().indexOf(sel.get(0));
			return i >= 0 ? i : ch.getOptionsDisplayValues().indexOf(sel.get(0));
		}
	}

	/** Display text of option item of a choice field, or null. */
	public String a(int item) {
		synchronized (lock()) {
			PDField f = field();
			if (!(f instanceof PDChoice))
				return null;
			List<String> opts = ((PDChoice) f).getOptionsDisplayValues();
			return item >= 0 && item < opts.size() ? opts.get(item) : null;
		}
	}

	private String onValue() {
		PDAppearanceDictionary ap = annot.getAppearance();
		PDAppearanceEntry n = ap == null ? null : ap.getNormalAppearance();
		if (n == null || !n.isSubDictionary())
			return null;
		for (COSName key : n.getSubDictionary().keySet())
			if (!COSName.Off.equals(key))
				return key.getName();
		return null;
	}

	/** Check state: 0 check box off, 1 check box on, 2 radio button off, 3 radio button on, -1 other. */
	public int p() {
		synchronized (lock()) {
			PDField f = field();
			COSName as = annot.getAppearanceState();
			boolean on = as != null && !COSName.Off.equals(as);
			if (f instanceof PDCheckBox)
				return on ? 1 : 0;
			if (f instanceof PDRadioButton)
				return on ? 3 : 2;
			return -1;
		}
	}

	/** Checks (true) or clears (false) a check box. */
	public boolean a(boolean check) {
		synchronized (lock()) {
			PDField f = field();
			if (!(f instanceof PDCheckBox) || !page.doc.d())
				return false;
			try {
				if (check)
					((PDCheckBox) f).check();
				else
					((PDCheckBox) f).unCheck();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}

	/** Selects this radio button of its group. */
	public boolean q() {
		synchronized (lock()) {
			PDField f = field();
			String on = onValue();
			if (!(f instanceof PDRadioButton) || on == null || !page.doc.d())
				return false;
			try {
				((PDRadioButton) f).setValue(on);
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}
}
