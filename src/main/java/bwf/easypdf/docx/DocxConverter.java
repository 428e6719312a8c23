/*
 * Turns a .docx into an XHTML string. The Path overload opens the file and passes the stream on;
 * the stream overload parses it with POI and has xdocreport write UTF-8 XHTML into memory.
 */
package bwf.easypdf.docx;

import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLConverter;
import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Converts DOCX documents to XHTML with Apache POI and xdocreport.
 */
public final class DocxConverter {

    private DocxConverter() {
    }

    public static String toXhtml(final Path docx) throws IOException {
        try (InputStream in = Files.newInputStream(docx)) {
            return toXhtml(in);
        }
    }

    /**
     * Package-private so DocxWarmup can pass bytes built in memory; this method does not close the
     * stream it is given.
     */
    static String toXhtml(final InputStream docx) throws IOException {
        try (XWPFDocument document = new XWPFDocument(docx)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            XHTMLConverter.getInstance().convert(document, out, XHTMLOptions.create());
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
