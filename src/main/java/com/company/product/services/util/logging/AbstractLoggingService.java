/*
 * Gives out slf4j loggers by name. Once at start-up, it can point log4j at a classpath
 * configuration and redirect the standard streams into two loggers, which happens only after the
 * configuration is set.
 */
package com.company.product.services.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoggingService implements LoggingService {

    /**
     * Configures log4j from the classpath resource configPath, then sends whatever is printed to
     * System.out and System.err, line by line, to the loggers of the two given names.
     */
    protected static void setupLog4j(String configPath, String stdOutLoggerName, String stdErrLoggerName) {
        try {
            URL config = AbstractLoggingService.class.getClassLoader().getResource(configPath);
            // A missing resource is reported on the original stderr, and the standard streams are
            // left as they were.
            if (config == null) {
                System.err.println("Logging configuration " + configPath + " not found.");
                return;
            }
            LoggerContext context = (LoggerContext) LogManager.getContext(AbstractLoggingService.class.getClassLoader(), false);
            // Setting the location makes log4j reload its configuration from that URI.
            context.setConfigLocation(config.toURI());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The PrintStream encodes UTF-8 and LineOutputStream decodes UTF-8, so the text passes
        // through unchanged.
        System.setOut(new PrintStream(new LineOutputStream(getLoggerByName(stdOutLoggerName)::info), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new LineOutputStream(getLoggerByName(stdErrLoggerName)::error), true, StandardCharsets.UTF_8));
    }

    public static Logger getLoggerByName(String name) {
        return LoggerFactory.getLogger(name);
    }

    @Override
    public Logger getLogger(String name) {
        return getLoggerByName(name);
    }

    /**
     * Hands each completed line to the sink.
     */
    private static class LineOutputStream extends OutputStream {
        private final Consumer<String> sink;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineOutputStream(Consumer<String> sink) {
            this.sink = sink;
        }

        @Override
        public synchronized void write(int b) {
            if (b == '\n') {
                // Text after the last newline stays buffered until another newline arrives.
                sink.accept(line.toString(StandardCharsets.UTF_8));
                line.reset();
            } else if (b != '\r') {
                line.write(b);
            }
        }
    }
}
