package bwf.easypdf.spring;

import bwf.easypdf.docx.DocxWarmup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

/**
 * Warms up EasyPdf's first-call paths off the startup path. Runs as an
 * {@link ApplicationRunner}; the work runs on a daemon thread so a stuck
 * warm-up can't hold up application startup.
 *
 * <p>The warm-up renders a small HTML snippet to PDF bytes and then calls
 * {@link DocxWarmup#warmUp()}.</p>
 *
 * <p>Enable via the {@code easypdf.warmup=true} Spring Boot property.
 * Disabled by default.</p>
 */
public class EasyPdfWarmupRunner implements ApplicationRunner {

    private static final Logger LOG = LoggerFactory.getLogger(EasyPdfWarmupRunner.class);

    private final EasyPdfService service;

    public EasyPdfWarmupRunner(final EasyPdfService service) {
        this.service = service;
    }

    @Override
    public void run(final ApplicationArguments args) {
        // run() returns at once, so startup continues. The daemon flag lets the JVM exit without
        // waiting for warm-up.
        final Thread t = new Thread(this::warmUp, "easypdf-warmup");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The HTML render goes through the service, so the configured timeout and page cap apply to
     * it. The DOCX step runs only after it succeeds.
     */
    private void warmUp() {
        final long start = System.nanoTime();
        try {
            // HTML → PDF path.
            service.htmlToPdf("<p>warmup</p>");
            // DOCX path.
            DocxWarmup.warmUp();
            // Nanoseconds are divided by 1_000_000 to get milliseconds, e.g. 250_000_000 ns
            // becomes 250 ms.
            LOG.info("easypdf warm-up completed in {} ms",
                    (System.nanoTime() - start) / 1_000_000);
        } catch (RuntimeException e) {
            // Warm-up failures don't affect startup; they are only logged.
            LOG.warn("easypdf warm-up failed (startup not affected): {}", e.getMessage());
        }
    }
}
