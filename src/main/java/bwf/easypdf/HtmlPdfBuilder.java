package bwf.easypdf;

import bwf.easypdf.config.PdfConfig;

import com.openhtmltopdf.outputdevice.helper.ExternalResourceControlPriority;
import com.openhtmltopdf.pdfboxout.PdfBoxRenderer;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;

/**
 * Renders HTML to PDF: jsoup parses it, openhtmltopdf lays it out and writes the PDF.
 */
public class HtmlPdfBuilder {

    private final Callable<String> source;
    private final String baseUri;
    private final PdfConfig config = new PdfConfig();
    private boolean allowRemoteResources = false;

    /** The source gives the HTML when the render runs; the base URI may be null. */
    public HtmlPdfBuilder(final Callable<String> source, final String baseUri) {
        this.source = source;
        this.baseUri = baseUri;
    }

    public HtmlPdfBuilder config(final Consumer<PdfConfig> configurer) {
        configurer.accept(config);
        return this;
    }

    /** Lets resources load from any host; without it only data: and local file: URIs load. */
    public HtmlPdfBuilder allowRemoteResources() {
        allowRemoteResources = true;
        return this;
    }

    public byte[] toBytes() {
        return EasyPdf.render(() -> render(source.call()), config.timeout());
    }

    private byte[] render(final String html) throws IOException {
        final Document doc = Jsoup.parse(html, baseUri == null ? "" : baseUri);
        doc.head().appendElement("style").appendText(config.pageCss());
        addMeta(doc, "title", config.title());
        addMeta(doc, "author", config.author());
        final PdfRendererBuilder builder = new PdfRendererBuilder()
                .withW3cDocument(W3CDom.convert(doc), baseUri);
        if (!allowRemoteResources) {
            builder.useExternalResourceAccessControl((uri, type) -> isLocal(uri),
                    ExternalResourceControlPriority.RUN_AFTER_RESOLVING_URI);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PdfBoxRenderer renderer = builder.toStream(out).buildPdfRenderer()) {
            renderer.layout();
            final int pages = renderer.getRootBox().getLayer().getPages().size();
            if (pages > config.maxPages()) {
                throw new IllegalStateException("Document has " + pages
                        + " pages, more than maxPages " + config.maxPages());
            }
            renderer.createPDF();
        }
        return out.toByteArray();
    }

    /** openhtmltopdf copies head meta elements into the document information; the last one wins. */
    private static void addMeta(final Document doc, final String name, final String content) {
        if (content != null) {
            doc.head().appendElement("meta").attr("name", name).attr("content", content);
        }
    }

    /** Java opens file://host/x over the network, so a file URI passes only without a host. */
    private static boolean isLocal(final String uri) {
        final String u = uri.toLowerCase(Locale.ROOT);
        return u.startsWith("data:")
                || u.startsWith("file:") && (!u.startsWith("file://") || u.startsWith("file:///"));
    }
}
