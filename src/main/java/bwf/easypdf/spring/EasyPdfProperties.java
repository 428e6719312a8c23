/*
 * Holds the easypdf.* settings bound by Spring Boot. EasyPdfService reads these values each time
 * it configures a builder rather than copying them once, so a change after binding reaches later
 * builders.
 */
package bwf.easypdf.spring;

import bwf.easypdf.config.PageSize;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Flat, user-friendly configuration. Maps onto {@code PdfConfig}.
 */
@ConfigurationProperties(prefix = "easypdf")
public class EasyPdfProperties {

    private PageSize pageSize = PageSize.A4;
    /**
     * A single number in millimetres; EasyPdfService turns it into margins through Margins.of.
     */
    private double marginsMm = 20;
    private boolean landscape = false;
    /**
     * When true, EasyPdfService calls allowRemoteResources() on each HTML builder it hands out;
     * builders from create() are not affected.
     */
    private boolean allowRemoteResources = false;
    /**
     * Page-count cap handed to {@code PdfConfig#maxPages(int)}.
     */
    private int maxPages = 1000;
    /**
     * Per-render timeout handed to {@code PdfConfig#timeout(Duration)}.
     */
    private Duration renderTimeout = Duration.ofSeconds(60);
    /**
     * Whether {@link EasyPdfWarmupRunner} is registered and runs at startup.
     * Off by default.
     */
    private boolean warmup = false;
    /**
     * Header and footer stay null unless set, and EasyPdfService skips a null value, so PdfConfig
     * keeps whatever it has by default.
     */
    private String header;
    private String footer;
    /**
     * Final with no setter: Spring Boot binds easypdf.metadata.title and easypdf.metadata.author
     * into this instance through getMetadata().
     */
    private final Metadata metadata = new Metadata();

    /**
     * Either field may be null; EasyPdfService sets metadata only when at least one is present.
     */
    public static class Metadata {
        private String title;
        private String author;

        public String getTitle() { return title; }
        public void setTitle(final String title) { this.title = title; }
        public String getAuthor() { return author; }
        public void setAuthor(final String author) { this.author = author; }
    }

    public PageSize getPageSize() { return pageSize; }
    public void setPageSize(final PageSize pageSize) { this.pageSize = pageSize; }

    public double getMarginsMm() { return marginsMm; }
    public void setMarginsMm(final double marginsMm) { this.marginsMm = marginsMm; }

    public boolean isLandscape() { return landscape; }
    public void setLandscape(final boolean landscape) { this.landscape = landscape; }

    public boolean isAllowRemoteResources() { return allowRemoteResources; }
    public void setAllowRemoteResources(final boolean allowRemoteResources) {
        this.allowRemoteResources = allowRemoteResources;
    }

    public String getHeader() { return header; }
    public void setHeader(final String header) { this.header = header; }

    public String getFooter() { return footer; }
    public void setFooter(final String footer) { this.footer = footer; }

    public Metadata getMetadata() { return metadata; }

    public int getMaxPages() { return maxPages; }
    public void setMaxPages(final int maxPages) { this.maxPages = maxPages; }

    public Duration getRenderTimeout() { return renderTimeout; }
    public void setRenderTimeout(final Duration renderTimeout) { this.renderTimeout = renderTimeout; }

    public boolean isWarmup() { return warmup; }
    public void setWarmup(final boolean warmup) { this.warmup = warmup; }
}
