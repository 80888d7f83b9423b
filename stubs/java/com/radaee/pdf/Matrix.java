/*
 * Stand-in for the outside PDF rendering library com.radaee.pdf, which is not part of this tree.
 * The work is handed to Apache PDFBox 3.0.5. Only the members the tree calls are here.
 */
package com.radaee.pdf;

/**
 * Page to device transform: x' = sx * x + dx, y' = sy * y + dy. A negative sy turns page
 * coordinates (y up) into device coordinates (y down), e.g. new Matrix(s, -s, 0, pageHeight * s).
 */
public class Matrix {
	final float sx;
	final float sy;
	final float dx;
	final float dy;

	public Matrix(float sx, float sy, float dx, float dy) {
		this.sx = sx;
		this.sy = sy;
		this.dx = dx;
		this.dy = dy;
	}

	/** Releases the matrix (nothing is held). */
	public void a() {
	}
}
