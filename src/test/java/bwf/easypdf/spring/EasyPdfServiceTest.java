/*
 * Runs the Spring starter end to end and reads each PDF back with PDFBox to check its text, page
 * size and metadata. Some tests hold renders open with a loopback socket that never answers, to
 * check remote-resource blocking, timeouts, pool rejection, health, meters and shutdown. EasyPdf's
 * counters are static and shared across tests, so checks compare against values read beforehand.
 */
package bwf.easypdf.spring;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import bwf.easypdf.EasyPdf;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Captures stdout so the test can wait for the warm-up log line.
 */
@ExtendWith(OutputCaptureExtension.class)
class EasyPdfServiceTest {

    /**
     * An empty application, so its context holds only auto-configured beans.
     */
    @EnableAutoConfiguration
    static class Application {
    }

    /**
     * Loads only the starter's auto-configuration, for tests that need just the service.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(EasyPdfAutoConfiguration.class));

    @TempDir
    Path dir;

    @Test
    void everySourceFollowsTheSettings(final CapturedOutput output) throws Exception {
        // The stylesheet adds 'styled' after the body, so that word in the PDF shows the relative
        // link resolved against the file's folder.
        Files.writeString(dir.resolve("style.css"), "body:after { content: 'styled' }");
        final String link = "<link rel=stylesheet href=style.css>";
        // The accented character checks that the file is read as UTF-8.
        Files.writeString(dir.resolve("page.html"), "<meta charset=utf-8>" + link + "<p>file<br>page é");
        Files.writeString(dir.resolve("page.mustache"), link + "<p>Hello {{name}}</p>");
        try (InputStream docx = getClass().getResourceAsStream("/sample.docx")) {
            Files.copy(docx, dir.resolve("sample.docx"));
        }
        // A started application with no configuration of its own: the starter registers itself.
        try (ConfigurableApplicationContext context = SpringApplication.run(Application.class,
                "--easypdf.page-size=LETTER", "--easypdf.landscape=true", "--easypdf.header=Top \"quoted\"",
                "--easypdf.footer=Bottom", "--easypdf.metadata.title=Report", "--easypdf.max-pages=2",
                "--easypdf.warmup=true")) {
            final EasyPdfService service = context.getBean(EasyPdfService.class);
            assertPdf(service.htmlToPdf("<p>inline"), "inline");
            // Mustache escapes the model value, so "<Ann>" comes out as text rather than a tag.
            assertPdf(service.fromTemplate(dir.resolve("page.mustache"), Map.of("name", "<Ann>")).toBytes(),
                    "Hello <Ann>", "styled");
            assertPdf(service.from(dir.resolve("page.html")).toBytes(), "file\npage é", "styled");
            assertPdf(service.from(dir.resolve("sample.docx")).toBytes(),
                    "Quarterly report", "grew in every région", "North");
            // Markup given to paragraph is escaped and printed literally.
            assertPdf(service.create().paragraph("<b>plain</b>").toBytes(), "<b>plain</b>");
            final String page = "<p style='page-break-after: always'>page</p>";
            // Two pages fit max-pages 2; one more page break makes three, and the render fails
            // after layout.
            service.htmlToPdf(page + "<p>last");
            assertThatThrownBy(() -> service.htmlToPdf(page + page + "<p>last"))
                    .hasMessageContaining("maxPages 2");
            // easypdf.warmup=true starts a warm-up that logs when done; the test waits for that
            // line before the context closes.
            await().atMost(Duration.ofMinutes(1))
                    .until(() -> output.getOut().contains("easypdf warm-up completed in"));
        }
    }

    /**
     * All PDFs here share the settings above, so each needs the header and footer, a first page of
     * 792 by 612 points, the title "Report" and no author.
     */
    private static void assertPdf(final byte[] pdf, final String... texts) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertThat(new PDFTextStripper().getText(doc))
                    .contains(texts).contains("Top \"quoted\"", "Bottom");
            // Letter, landscape: 11 x 8.5 inches.
            assertThat(doc.getPage(0).getMediaBox().getWidth()).isEqualTo(792);
            assertThat(doc.getPage(0).getMediaBox().getHeight()).isEqualTo(612);
            assertThat(doc.getDocumentInformation().getTitle()).isEqualTo("Report");
            assertThat(doc.getDocumentInformation().getAuthor()).isNull();
        }
    }

    /** A server that never answers: a render that fetches from it waits until it closes. */
    private static ServerSocket silentServer() throws Exception {
        // Port 0 picks a free port, and the backlog of 50 lets clients connect without accept ever
        // being called, so they wait for a reply.
        return new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    @Test
    void remoteResourcesLoadOnlyWhenAllowed() throws Exception {
        try (ServerSocket server = silentServer()) {
            // A protocol-relative URL, used below plain, after http: and inside jar: to reach the
            // socket three ways.
            final String url = "//127.0.0.1:" + server.getLocalPort() + "/a.png";
            // Against the file's folder, //localhost/... resolves to a file URI with a host.
            Files.writeString(dir.resolve("style.css"), "body:after { content: 'styled' }");
            final Path page = Files.writeString(dir.resolve("remote.html"),
                    "<link rel=stylesheet href='//localhost" + dir.toUri().getPath() + "style.css'>"
                    + "<img src='http:" + url + "'><img src='" + url + "'>"
                    + "<img src='jar:http:" + url + "!/b'>");
            // With remote resources off, no fetch reaches the socket and the host-bearing file URI
            // is refused, so 'styled' is missing and the render ends within the 5s timeout.
            runner.withPropertyValues("easypdf.render-timeout=5s").run(context -> {
                final byte[] pdf = context.getBean(EasyPdfService.class).from(page).toBytes();
                try (PDDocument doc = Loader.loadPDF(pdf)) {
                    assertThat(new PDFTextStripper().getText(doc)).doesNotContain("styled");
                }
            });
            // Read before the next render because the counter is static.
            final long timedOut = EasyPdf.renderMetrics().timedOut();
            // Allowing remote resources lets an image fetch wait on the silent server, so the
            // one-second timeout fires; Duration prints itself as PT1S.
            runner.withPropertyValues("easypdf.allow-remote-resources=true", "easypdf.render-timeout=1s")
                    .run(context -> assertThatThrownBy(() -> context.getBean(EasyPdfService.class)
                            .from(page).toBytes()).hasMessageContaining("longer than PT1S"));
            assertThat(EasyPdf.renderMetrics().timedOut()).isEqualTo(timedOut + 1);
        }
    }

    @Test
    void burstIsRejectedAndShownUntilShutdownFailsTheQueue() throws Exception {
        final ExecutorService callers = Executors.newFixedThreadPool(13);
        try (ServerSocket server = silentServer(); ConfigurableApplicationContext context =
                SpringApplication.run(Application.class, "--easypdf.allow-remote-resources=true")) {
            final EasyPdfService service = context.getBean(EasyPdfService.class);
            final HealthIndicator health = context.getBean("easyPdfHealthIndicator", HealthIndicator.class);
            final MeterRegistry meters = context.getBean(MeterRegistry.class);
            final long rejected = EasyPdf.renderMetrics().rejected();
            final Callable<byte[]> call = () -> service.htmlToPdf(
                    "<img src='http://127.0.0.1:" + server.getLocalPort() + "/a.png'>");
            // Four running and eight queued renders: the thirteenth is rejected.
            final List<Future<byte[]>> calls = Stream.generate(() -> callers.submit(call)).limit(13).toList();
            // inFlight counts only renders running on a pool thread, so it stays at 4 while eight
            // wait in the queue.
            await().until(() -> EasyPdf.renderMetrics().inFlight() == 4
                    && EasyPdf.renderMetrics().rejected() == rejected + 1);
            // The health indicator and meters show the same state: WARN, one more rejection and
            // four renders in flight.
            assertThat(health.health().getStatus().getCode()).isEqualTo("WARN");
            assertThat(meters.get("easypdf.renders.rejected").functionCounter().count())
                    .isEqualTo(rejected + 1);
            assertThat(meters.get("easypdf.renders.in_flight").gauge().value()).isEqualTo(4);

            // The queued callers fail at once, long before their timeout.
            EasyPdf.shutdown();
            // Nine done: the eight cancelled queued callers and the rejected one, while the four
            // running renders still block on the socket.
            await().atMost(Duration.ofSeconds(5))
                    .until(() -> calls.stream().filter(Future::isDone).count() == 9);
            // Closing the server ends the blocked fetches, so the running renders finish and
            // inFlight drops to zero.
            server.close();
            await().until(() -> EasyPdf.renderMetrics().inFlight() == 0);
            assertThat(health.health().getStatus().getCode()).isEqualTo("UP");
            // shutdown set the pool to null, so this render builds a new one.
            assertThat(service.htmlToPdf("<p>after shutdown")).isNotEmpty();
        } finally {
            callers.shutdownNow();
        }
    }

    @Test
    void applicationServiceReplacesTheDefault() {
        // An application-defined service bean makes the auto-configuration back off, so the
        // context holds that same instance.
        final EasyPdfService own = new EasyPdfService(new EasyPdfProperties());
        runner.withBean(EasyPdfService.class, () -> own)
                .run(context -> assertThat(context.getBean(EasyPdfService.class)).isSameAs(own));
    }
}
