package bwf.easypdf.docx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Loads the DOCX path before the first request by converting a small document.
 */
public final class DocxWarmup {

    private DocxWarmup() {
    }

    /**
     * Converts a one-paragraph document built in memory. xdocreport needs a styles part and
     * section properties, and reads the styles from the saved bytes, so the document is written
     * out and read back first.
     */
    public static void warmUp() {
        try (XWPFDocument document = new XWPFDocument()) {
            document.createStyles();
            document.getDocument().getBody().addNewSectPr();
            document.createParagraph().createRun().setText("warmup");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.write(out);
            DocxConverter.toXhtml(new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
