/*
 * Exposes EasyPdf's render counters to a Micrometer registry as four function counters and one
 * gauge. Each one reads straight from the static EasyPdf.renderMetrics() call rather than from
 * state held here.
 */
package bwf.easypdf.spring;

import bwf.easypdf.EasyPdf;

import io.micrometer.core.instrument.FunctionCounter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

/**
 * Micrometer bindings for EasyPdf's render counters.
 *
 * <p>Registered as a {@link MeterBinder} when {@code micrometer-core} is on
 * the classpath. Meters sample {@link EasyPdf#renderMetrics()} on every
 * scrape.</p>
 */
public class EasyPdfMetrics implements MeterBinder {

    /**
     * Each meter uses EasyPdf.class as its state object and ignores it in the lambda. A class
     * object stays reachable, so Micrometer's weak reference to the state never lets the meter go
     * stale.
     */
    @Override
    public void bindTo(final MeterRegistry registry) {
        // Function counters suit started, completed, timedOut and rejected, which the registry
        // treats as running totals that only rise.
        FunctionCounter.builder("easypdf.renders.started",
                        EasyPdf.class,
                        c -> EasyPdf.renderMetrics().started())
                .description("Render operations begun")
                .register(registry);

        FunctionCounter.builder("easypdf.renders.completed",
                        EasyPdf.class,
                        c -> EasyPdf.renderMetrics().completed())
                .description("Render operations that returned successfully")
                .register(registry);

        FunctionCounter.builder("easypdf.renders.timed_out",
                        EasyPdf.class,
                        c -> EasyPdf.renderMetrics().timedOut())
                .description("Renders that hit the configured timeout")
                .register(registry);

        FunctionCounter.builder("easypdf.renders.rejected",
                        EasyPdf.class,
                        c -> EasyPdf.renderMetrics().rejected())
                .description("Renders rejected because the pool was saturated")
                .register(registry);

        // In-flight can fall as renders finish, so it is a gauge, not a counter.
        Gauge.builder("easypdf.renders.in_flight",
                        EasyPdf.class,
                        c -> EasyPdf.renderMetrics().inFlight())
                .description("Renders currently in progress")
                .register(registry);
    }
}
