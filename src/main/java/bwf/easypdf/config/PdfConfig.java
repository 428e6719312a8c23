/*
 * Holds the settings of one render that HtmlPdfBuilder reads: page CSS, page limit, timeout and
 * document metadata. Setters change this instance and return it, so a Consumer can apply several
 * settings in one call before the render runs. Page size, margins, orientation, header and footer
 * have no getters and leave only through pageCss.
 */
package bwf.easypdf.config;

import java.time.Duration;
import java.util.stream.Collectors;

/**
 * Settings of one render; setters chain.
 */
public class PdfConfig {

    private PageSize pageSize = PageSize.A4;
    private Margins margins = Margins.of(20);
    private boolean landscape = false;
    private int maxPages = 1000;
    private Duration timeout = Duration.ofSeconds(60);
    private String header;
    private String footer;
    private String title;
    private String author;

    public PdfConfig pageSize(final PageSize pageSize) { this.pageSize = pageSize; return this; }
    public PdfConfig margins(final Margins margins) { this.margins = margins; return this; }
    public PdfConfig landscape(final boolean landscape) { this.landscape = landscape; return this; }
    public PdfConfig maxPages(final int maxPages) { this.maxPages = maxPages; return this; }
    public PdfConfig timeout(final Duration timeout) { this.timeout = timeout; return this; }
    public PdfConfig header(final String header) { this.header = header; return this; }
    public PdfConfig footer(final String footer) { this.footer = footer; return this; }

    /** Title and author of the PDF's document information; a null one stays unset. */
    public PdfConfig metadata(final String title, final String author) {
        this.title = title;
        this.author = author;
        return this;
    }

    public int maxPages() { return maxPages; }
    public Duration timeout() { return timeout; }
    public String title() { return title; }
    public String author() { return author; }

    /** The CSS {@code @page} rule: size, margins, and header and footer as margin boxes. */
    public String pageCss() {
        // Landscape swaps the sides, so LETTER landscape gives 279.4mm wide by 215.9mm high.
        final double width = landscape ? pageSize.heightMm : pageSize.widthMm;
        final double height = landscape ? pageSize.widthMm : pageSize.heightMm;
        // Doubles are joined as Java prints them, so A4 portrait with the default margins yields
        // "size: 210.0mm 297.0mm; margin: 20.0mm;".
        return "@page { size: " + width + "mm " + height + "mm; margin: " + margins.mm() + "mm;"
                + marginBox("top-center", header) + marginBox("bottom-center", footer) + " }";
    }

    private static String marginBox(final String box, final String text) {
        // A null text adds no margin box, so an unset header or footer leaves that margin empty.
        if (text == null) {
            return "";
        }
        // Quotes, backslashes and control characters become CSS hex escapes.
        final String quoted = text.codePoints()
                .mapToObj(c -> c == '"' || c == '\\' || c < 0x20
                        ? "\\" + Integer.toHexString(c) + " "
                        : Character.toString(c))
                .collect(Collectors.joining());
        // The escaped text sits inside a double-quoted CSS string; a quote becomes \22 and a
        // backslash \5c, each followed by a space that ends the hex escape.
        return " @" + box + " { content: \"" + quoted + "\"; }";
    }
}
