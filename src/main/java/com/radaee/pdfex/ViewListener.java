package com.radaee.pdfex;

/**
 * What a view (and the thumbnail strip) tells its host.
 */
public interface ViewListener {
    /** The view needs to be drawn again. */
    void onInvalidate();

    /** A tap that hit no annotation, in view terms. */
    void onSingleTap(float x, float y);

    /** The current page changed. */
    void onPageChanged(int pageno);

    /** A long press started a text selection. */
    void onSelectStart();

    /** The selection ended with this text. */
    void onTextSelected(String text);

    /** Draws the selection ends onto bounds.canvas. */
    void onDrawSelection(SelectionBounds bounds);

    /** Result of find: false when no further page holds the text. */
    void onFindResult(boolean found);

    /** A page was picked in the thumbnail strip. */
    void onGotoPage(int pageno);

    /** A link annotation asks to open this URI. */
    void onOpenUri(String uri);
}
