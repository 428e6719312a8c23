/*
 * Hands out EasyPdf builders already set up from EasyPdfProperties. HTML, template and file
 * builders get the shared config plus the remote-resource flag, while create() gets the config
 * alone. Callers may still change a builder before rendering.
 */
package bwf.easypdf.spring;

import bwf.easypdf.EasyPdf;
import bwf.easypdf.HtmlPdfBuilder;
import bwf.easypdf.builder.PdfBuilder;
import bwf.easypdf.config.Margins;
import bwf.easypdf.config.PdfConfig;

import java.nio.file.Path;
import java.util.Map;

/**
 * Spring-friendly facade over {@link EasyPdf}. Applies default configuration
 * from {@link EasyPdfProperties} to every builder it hands out.
 */
public class EasyPdfService {

    private final EasyPdfProperties properties;

    public EasyPdfService(final EasyPdfProperties properties) {
        this.properties = properties;
    }

    public HtmlPdfBuilder fromHtml(final String html) {
        return applyHtmlDefaults(EasyPdf.fromHtml(html));
    }

    public HtmlPdfBuilder fromTemplate(final Path template, final Map<String, ?> model) {
        return applyHtmlDefaults(EasyPdf.fromTemplate(template, model));
    }

    public HtmlPdfBuilder from(final Path source) {
        return applyHtmlDefaults(EasyPdf.from(source));
    }

    /**
     * Only the config callback is applied; allowRemoteResources is never set on this builder.
     */
    public PdfBuilder create() {
        return EasyPdf.create().config(this::applyConfig);
    }

    /**
     * Renders with the property defaults alone, so htmlToPdf("<p>x</p>") returns the PDF bytes of
     * that snippet.
     */
    public byte[] htmlToPdf(final String html) {
        return fromHtml(html).toBytes();
    }

    /**
     * The config callback is registered before the optional remote-resource switch, and the same
     * builder instance that came in is returned.
     */
    private HtmlPdfBuilder applyHtmlDefaults(final HtmlPdfBuilder builder) {
        builder.config(this::applyConfig);
        if (properties.isAllowRemoteResources()) {
            builder.allowRemoteResources();
        }
        return builder;
    }

    private void applyConfig(final PdfConfig c) {
        c.pageSize(properties.getPageSize())
                .margins(Margins.of(properties.getMarginsMm()))
                .landscape(properties.isLandscape())
                .maxPages(properties.getMaxPages())
                .timeout(properties.getRenderTimeout());
        // A null header or footer is skipped rather than passed, so an unset property leaves
        // PdfConfig's own value.
        if (properties.getHeader() != null) {
            c.header(properties.getHeader());
        }
        if (properties.getFooter() != null) {
            c.footer(properties.getFooter());
        }
        final EasyPdfProperties.Metadata meta = properties.getMetadata();
        // If only the title is set, metadata(title, null) is called; if neither is set, metadata
        // is left alone.
        if (meta.getTitle() != null || meta.getAuthor() != null) {
            c.metadata(meta.getTitle(), meta.getAuthor());
        }
    }
}
