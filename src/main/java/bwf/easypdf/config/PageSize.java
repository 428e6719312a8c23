/*
 * Portrait paper sizes in millimetres; PdfConfig swaps width and height for landscape when it
 * writes the @page size.
 */
package bwf.easypdf.config;

/**
 * Paper sizes, portrait, in millimetres.
 */
public enum PageSize {
    A4(210, 297),
    LETTER(215.9, 279.4);

    public final double widthMm;
    public final double heightMm;

    PageSize(final double widthMm, final double heightMm) {
        this.widthMm = widthMm;
        this.heightMm = heightMm;
    }
}
