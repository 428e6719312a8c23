package bwf.easypdf.spring;

import bwf.easypdf.EasyPdf;
import bwf.easypdf.RenderMetrics;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;

/**
 * Actuator health info that surfaces the render counters. Flips to
 * {@code WARN} when renders have been rejected while renders are still
 * in flight.
 */
public class EasyPdfHealthIndicator implements HealthIndicator {

    @Override
    public Health health() {
        // Metrics are read once per call, so every detail comes from the same RenderMetrics
        // object.
        final RenderMetrics m = EasyPdf.renderMetrics();
        // WARN needs both conditions; rejections with nothing in flight report UP. WARN is a
        // custom status, so actuator status mapping decides its order and HTTP code.
        final Health.Builder builder = m.rejected() > 0 && m.inFlight() > 0
                ? Health.status("WARN")
                : Health.up();
        return builder
                .withDetail("started", m.started())
                .withDetail("completed", m.completed())
                .withDetail("timedOut", m.timedOut())
                .withDetail("rejected", m.rejected())
                .withDetail("inFlight", m.inFlight())
                .build();
    }
}
