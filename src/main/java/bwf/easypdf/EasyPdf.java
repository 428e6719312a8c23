package bwf.easypdf;

import bwf.easypdf.builder.PdfBuilder;
import bwf.easypdf.docx.DocxConverter;

import com.samskivert.mustache.Mustache;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A builder for each source, and the render pool with its counters.
 */
public final class EasyPdf {

    /** Render threads, and renders that may wait for one; more are rejected. */
    private static final int THREADS = 4;
    private static final int QUEUE = 8;

    // Guarded by EasyPdf.class, so a snapshot is consistent.
    private static ThreadPoolExecutor pool;
    private static long started;
    private static long completed;
    private static long timedOut;
    private static long rejected;
    private static long inFlight;

    private EasyPdf() {
    }

    public static HtmlPdfBuilder fromHtml(final String html) {
        return new HtmlPdfBuilder(() -> html, null);
    }

    /** The Mustache template filled from the model; relative resources resolve to its folder. */
    public static HtmlPdfBuilder fromTemplate(final Path template, final Map<String, ?> model) {
        return new HtmlPdfBuilder(
                () -> Mustache.compiler().compile(Files.readString(template)).execute(model),
                folderOf(template));
    }

    /** A .docx file is converted to XHTML; any other file is read as UTF-8 HTML. */
    public static HtmlPdfBuilder from(final Path source) {
        final String name = source.getFileName().toString().toLowerCase(Locale.ROOT);
        final Callable<String> html = name.endsWith(".docx")
                ? () -> DocxConverter.toXhtml(source)
                : () -> Files.readString(source);
        return new HtmlPdfBuilder(html, folderOf(source));
    }

    public static PdfBuilder create() {
        return new PdfBuilder();
    }

    public static synchronized RenderMetrics renderMetrics() {
        return new RenderMetrics(started, completed, timedOut, rejected, inFlight);
    }

    /** Cancels queued renders, so their callers fail at once; the next render makes a new pool. */
    public static synchronized void shutdown() {
        if (pool != null) {
            pool.shutdownNow().forEach(queued -> ((Future<?>) queued).cancel(false));
            pool = null;
        }
    }

    private static String folderOf(final Path file) {
        return file.toAbsolutePath().getParent().toUri().toString();
    }

    /** Runs one render on the pool and waits at most {@code timeout}; failures are unchecked. */
    static byte[] render(final Callable<byte[]> job, final Duration timeout) {
        final Future<byte[]> future = submit(() -> {
            synchronized (EasyPdf.class) { started++; inFlight++; }
            try {
                return job.call();
            } finally {
                synchronized (EasyPdf.class) { inFlight--; }
            }
        });
        try {
            final byte[] pdf = future.get(timeout.toNanos(), TimeUnit.NANOSECONDS);
            synchronized (EasyPdf.class) { completed++; }
            return pdf;
        } catch (TimeoutException e) {
            future.cancel(true);
            synchronized (EasyPdf.class) { timedOut++; }
            throw new IllegalStateException("PDF render took longer than " + timeout, e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException cause
                    ? cause
                    : new IllegalStateException("PDF render failed", e.getCause());
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Future<byte[]> submit(final Callable<byte[]> task) {
        if (pool == null) {
            pool = new ThreadPoolExecutor(THREADS, THREADS, 0, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(QUEUE));
        }
        try {
            return pool.submit(task);
        } catch (RejectedExecutionException e) {
            rejected++;
            throw e;
        }
    }
}
