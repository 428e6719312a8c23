package bwf.easypdf.builder;

import bwf.easypdf.HtmlPdfBuilder;
import bwf.easypdf.config.PdfConfig;

import java.util.function.Consumer;

import org.jsoup.nodes.Entities;

/**
 * A document built in code, paragraph by paragraph, rendered like HTML.
 */
public class PdfBuilder {

    private final StringBuilder body = new StringBuilder();
    private final HtmlPdfBuilder html = new HtmlPdfBuilder(body::toString, null);

    public PdfBuilder config(final Consumer<PdfConfig> configurer) {
        html.config(configurer);
        return this;
    }

    /**
     * Adds a paragraph of plain text: it is escaped, never read as markup.
     */
    public PdfBuilder paragraph(final String text) {
        body.append("<p>").append(Entities.escape(text)).append("</p>");
        return this;
    }

    public byte[] toBytes() {
        return html.toBytes();
    }
}
