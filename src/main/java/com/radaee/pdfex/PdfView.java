package com.radaee.pdfex;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.radaee.pdf.Document;

/**
 * Contract a host uses to drive a PDF view: opening, drawing, touch forwarding, annotation,
 * selection and file operations.
 */
public interface PdfView {
    void open(Context ctx, Document doc, int backColor, int pageGap);

    void close();

    void draw(Canvas canvas);

    boolean onTouch(MotionEvent event);

    void setAnnotListener(AnnotListener listener);

    void setViewListener(ViewListener listener);

    void setFindText(String text, boolean wholeWord, boolean matchCase);

    boolean openFile(String path);

    boolean saveFile(String path);

    Document getDocument();

    void save();

    void gotoPage(int no);

    void refresh();

    boolean isPageLoaded(int pageNo);

    int getPageHeight(int pageNo);

    int getPageCount();

    void setViewSize(int w, int h);

    String getTitle();

    boolean deleteAnnot(int popupResult);

    void destroy();

    void invalidate();

    RenderThread getRenderThread();

    String getFilePath();

    void flush();

    /** The page shown now (the one most in view). */
    int getCurrentPage();

    /** Goes to the next (dir 1) or previous (dir -1) page holding the text set by setFindText. */
    void find(int dir);

    /** Touch now draws an ink annotation on the page touched. */
    void startInk();

    /** Touch now draws a rectangle annotation on the page touched. */
    void startRect();

    /** Adds the ink or rectangle drawn, or lets go of the tapped annotation. */
    void endAnnot();

    /** Drops the ink or rectangle being drawn, or removes the tapped annotation. */
    void removeAnnot();

    String getAnnotSubject();

    String getAnnotContent();

    /** Sets the tapped annotation's subject and content. */
    void setAnnotText(String subject, String content);

    /** Marks the selected text: 0 highlight, 1 underline, 2 strikeout. */
    boolean markup(int type);

    /** Opens the tapped link annotation's URI through the view listener. */
    void openLink();
}
