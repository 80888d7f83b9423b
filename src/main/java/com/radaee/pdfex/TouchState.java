/*
 * Lists the states a touch on a view can be in: idle, holding, preparing or making a text
 * selection, annotation, scroll, and drawing ink or a rectangle.
 */
package com.radaee.pdfex;

/**
 * What a touch on a view is doing: nothing, holding (drag or tap), selecting text (prepare: the
 * page's text is still being made ready), an annotation tapped, a page-turn scroll, or drawing an
 * ink or rectangle annotation.
 */
enum TouchState {
    sta_none, sta_hold, sta_sel_prepare, sta_sel, sta_annot, sta_scroll, sta_ink, sta_rect
}
