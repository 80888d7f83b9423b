package com.radaee.pdfex;

/**
 * What a view tells its host about annotations.
 */
public interface AnnotListener {
    /** The annotation in hand (tapped, drawn or removed) is done with. */
    void onAnnotEnd();

    /** A text field was tapped: its type, text, font size and box in view terms. */
    void onEditText(int type, String text, float size, float left, float top, float right, float bottom);

    /** A choice field was tapped: the chosen index, the options and its box in view terms. */
    void onEditCombo(int sel, String[] opts, float left, float top, float right, float bottom);

    /** An annotation was tapped: link is true when it carries an action, edit when it has a note. */
    void onAnnotPopup(boolean link, boolean edit);

    /** Annotations of a page were added, changed or removed. */
    void onAnnotChanged();
}
