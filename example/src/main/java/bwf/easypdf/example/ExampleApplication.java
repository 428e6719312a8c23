package bwf.easypdf.example;

import bwf.easypdf.spring.EasyPdfService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Writes a PDF beside each .html or .docx file named on the command line. easypdf.* settings
 * come in as ordinary Spring Boot arguments, e.g. --easypdf.header=Draft.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(final String[] args) throws IOException {
        // Closing the context runs the render-pool shutdown bean, so the JVM exits.
        try (ConfigurableApplicationContext context =
                SpringApplication.run(ExampleApplication.class, args)) {
            final EasyPdfService service = context.getBean(EasyPdfService.class);
            final ApplicationArguments arguments = context.getBean(ApplicationArguments.class);
            for (final String file : arguments.getNonOptionArgs()) {
                final Path source = Path.of(file);
                final Path pdf = source.resolveSibling(
                        source.getFileName().toString().replaceFirst("\\.[^.]*$", "") + ".pdf");
                Files.write(pdf, service.from(source).toBytes());
                System.out.println("Wrote " + pdf);
            }
        }
    }
}
