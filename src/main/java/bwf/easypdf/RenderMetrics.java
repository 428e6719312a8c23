package bwf.easypdf;

/**
 * One snapshot of EasyPdf's render counters, all read at the same moment.
 */
public record RenderMetrics(long started, long completed, long timedOut, long rejected,
        long inFlight) {
}
