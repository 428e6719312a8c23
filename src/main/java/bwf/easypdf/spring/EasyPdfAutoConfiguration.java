package bwf.easypdf.spring;

import bwf.easypdf.EasyPdf;

import io.micrometer.core.instrument.binder.MeterBinder;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Auto-configuration. Registers properties + {@link EasyPdfService}.
 */
@AutoConfiguration
@EnableConfigurationProperties(EasyPdfProperties.class)
public class EasyPdfAutoConfiguration {

    /**
     * An application-defined EasyPdfService replaces this one, and the warm-up runner then
     * receives that bean instead.
     */
    @Bean
    @ConditionalOnMissingBean
    public EasyPdfService easyPdfService(final EasyPdfProperties properties) {
        return new EasyPdfService(properties);
    }

    /**
     * When {@code easypdf.warmup=true}, {@link EasyPdfWarmupRunner} warms up
     * the rendering paths before the first user request lands. Off by default.
     */
    @Bean
    @ConditionalOnProperty(prefix = "easypdf", name = "warmup", havingValue = "true")
    public EasyPdfWarmupRunner easyPdfWarmupRunner(final EasyPdfService service) {
        return new EasyPdfWarmupRunner(service);
    }

    /**
     * Shuts down EasyPdf's render pool when the context closes.
     */
    @Bean
    public DisposableBean easyPdfRenderPoolShutdown() {
        // This bean is registered unconditionally, so closing any context that loads this
        // configuration calls the static EasyPdf.shutdown. No bean owns the pool itself.
        return EasyPdf::shutdown;
    }

    /**
     * Wires Micrometer meters when {@code micrometer-core} is on the classpath.
     * The whole sub-configuration is conditional so apps without Micrometer
     * don't pull in any classes they don't have.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(MeterBinder.class)
    static class MetricsConfiguration {

        /**
         * A user-defined bean of type EasyPdfMetrics suppresses this one.
         */
        @Bean
        @ConditionalOnMissingBean
        EasyPdfMetrics easyPdfMetrics() {
            return new EasyPdfMetrics();
        }
    }

    /**
     * Registers {@link EasyPdfHealthIndicator} when {@code spring-boot-actuator}
     * is on the classpath. A user bean named {@code easyPdfHealthIndicator}
     * replaces this one.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(HealthIndicator.class)
    static class HealthConfiguration {

        /**
         * This is matched by name, not type. A user bean with this name replaces it even if it has
         * another type, while an EasyPdfHealthIndicator under a different name gives two
         * indicators.
         */
        @Bean
        @ConditionalOnMissingBean(name = "easyPdfHealthIndicator")
        EasyPdfHealthIndicator easyPdfHealthIndicator() {
            return new EasyPdfHealthIndicator();
        }
    }
}
