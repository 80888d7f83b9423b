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
    void open(Context ctx, Document doc, int w, int h);

    void close();

    void draw(Canvas canvas);

    boolean onTouch(MotionEvent event);

    void setListener(AnnotListener al);

    void setSelectionListener(ViewListener al);

    void addText(String text, boolean fgcolor, boolean file);

    boolean openFile(String path);

    boolean saveFile(String path);

    Document getDocument();

    void save();

    void gotoPage(int no);

    void refresh();

    boolean isPageLoaded(int pageNo);

    int getPageHeight(int pageNo);

    int getPageCount();

    void setScroll(int dx, int dy);

    String getTitle();

    boolean deleteAnnot(int popupResult);

    void destroy();

    void invalidate();

    RenderThread getAnnotator();

    String getFilePath();

    void flush();
}
