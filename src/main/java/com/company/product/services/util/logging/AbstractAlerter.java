/*
 * Builds every log line from three parts: the user info the subclass supplies, a per-thread
 * prefix, and a prefix rendered from Options. The l7 methods translate a Lang key and map severity
 * onto the slf4j logger, while the plain methods pass the message and arguments straight to slf4j.
 * Throwables are split between two loggers, and getOutputStream turns written bytes into logged
 * lines. The thread prefix is held in a static ThreadLocal, so all alerter instances on a thread
 * share it.
 */
package com.company.product.services.util.logging;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;

/**
 * The logging half of an alerter. Every line is "<user info> <thread prefix><options prefix>text";
 * the event half is left to the subclass.
 */
public abstract class AbstractAlerter<T> implements Alerter<T> {

    /**
     * The prefix belongs to the thread, so a worker can carry on its parent thread's prefix.
     */
    private static final ThreadLocal<String> LOG_PREFIX = new ThreadLocal<>();

    private final Logger logger;
    private final Logger exceptionLogger;

    protected AbstractAlerter(Logger logger, Logger exceptionLogger) {
        this.logger = logger;
        this.exceptionLogger = exceptionLogger;
    }

    /**
     * The vid an Options target is shown by.
     */
    protected abstract String resolveItemVid(Object prefixTarget);

    /**
     * Who the current thread works for, e.g. "[SYSTEM]".
     */
    protected abstract String logGetUserInfo();

    @Override
    public void l7info(String key, Object... args) {
        l7(SEVERITY.INFO, null, key, args);
    }

    @Override
    public void l7info(Options options, String key, Object... args) {
        l7(SEVERITY.INFO, options, key, args);
    }

    @Override
    public void l7warn(String key, Object... args) {
        l7(SEVERITY.WARNING, null, key, args);
    }

    @Override
    public void l7warn(Options options, String key, Object... args) {
        l7(SEVERITY.WARNING, options, key, args);
    }

    @Override
    public void l7error(String key, Object... args) {
        l7(SEVERITY.ERROR, null, key, args);
    }

    @Override
    public void l7error(Options options, String key, Object... args) {
        l7(SEVERITY.ERROR, options, key, args);
    }

    @Override
    public void l7(SEVERITY severity, @N Options options, String key, Object... args) {
        // The arguments go only to Lang.get, and the translated text is logged without slf4j
        // placeholder substitution.
        log(severity, renderPrefix(options) + Lang.get(key, args));
    }

    @Override
    public void debug(String message, Object... args) {
        // Unlike in the l7 methods, the arguments go to slf4j, which fills the {} placeholders in
        // the message.
        logger.debug(renderPrefix(null) + message, args);
    }

    @Override
    public void info(String message, Object... args) {
        logger.info(renderPrefix(null) + message, args);
    }

    @Override
    public void warn(String message, Object... args) {
        logger.warn(renderPrefix(null) + message, args);
    }

    @Override
    public void error(String message) {
        logger.error(renderPrefix(null) + message);
    }

    @Override
    public void error(Throwable throwable) {
        // Logged at ERROR level, without the user info or the thread prefix.
        logException(Level.ERROR, throwable, exceptionLogger, logger);
    }

    @Override
    public void setLogPrefix(Options options) {
        // The options are rendered once, here, so target vids are resolved at this moment and not
        // again for each line.
        LOG_PREFIX.set(renderOptions(options));
    }

    @Override
    public void setLogPrefix(@N String logPrefix) {
        LOG_PREFIX.set(logPrefix);
    }

    @Override
    public String getLogPrefix() {
        return LOG_PREFIX.get();
    }

    @Override
    public void resetLogPrefix() {
        LOG_PREFIX.remove();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Logger getExceptionLogger() {
        return exceptionLogger;
    }

    @Override
    public OutputStream getOutputStream(SEVERITY severity) {
        return new OutputStream() {
            // Each stream has its own buffer of raw bytes, and decoding as UTF-8 waits for a whole
            // line, so a character split across writes stays intact.
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                if (b == '\n') {
                    // A "\r\n" ending gives the same line as "\n" because carriage returns are
                    // dropped; an empty line still logs the prefix on its own.
                    flushLine();
                } else if (b != '\r') {
                    line.write(b);
                }
            }

            @Override
            public void close() {
                // Only a non-empty remainder is logged, so closing right after a newline adds no
                // blank line.
                if (line.size() > 0) {
                    flushLine();
                }
            }

            private void flushLine() {
                // The prefix is read at flush time, on whichever thread writes the newline.
                log(severity, renderPrefix(null) + line.toString(StandardCharsets.UTF_8));
                line.reset();
            }
        };
    }

    /**
     * The description of the throwable goes to the default logger, its stack trace to the
     * exception logger.
     */
    protected static void logException(Level level, Throwable throwable, Logger exceptionLogger, Logger defaultLogger) {
        String description = Utils.getDescription(throwable);
        // isMoreSpecificThan is also true for an equal level, so FATAL and ERROR log as error,
        // WARN as warn, and INFO, DEBUG or TRACE as info.
        if (level.isMoreSpecificThan(Level.ERROR)) {
            defaultLogger.error(description);
            exceptionLogger.error(description, throwable);
        } else if (level.isMoreSpecificThan(Level.WARN)) {
            defaultLogger.warn(description);
            exceptionLogger.warn(description, throwable);
        } else {
            defaultLogger.info(description);
            exceptionLogger.info(description, throwable);
        }
    }

    private void log(SEVERITY severity, String text) {
        // Any severity other than ERROR and WARNING, null included, logs as info.
        if (severity == SEVERITY.ERROR) {
            logger.error(text);
        } else if (severity == SEVERITY.WARNING) {
            logger.warn(text);
        } else {
            logger.info(text);
        }
    }

    private String renderPrefix(@N Options options) {
        String threadPrefix = LOG_PREFIX.get();
        // The user info and a space begin every line. With user info "[SYSTEM]", thread prefix
        // "[Job 12] " and no options, the message "done" becomes "[SYSTEM] [Job 12] done".
        return logGetUserInfo() + " " + (threadPrefix == null ? "" : threadPrefix) + renderOptions(options);
    }

    /**
     * "[name vid] " for named items, "[vid, vid] " for targets, "" without options.
     */
    private String renderOptions(@N Options options) {
        if (options == null) {
            return "";
        }

        List<String> parts = new ArrayList<>();
        if (options.prefixTargets != null) {
            for (Object target : options.prefixTargets) {
                parts.add(resolveItemVid(target));
            }
        }
        if (options.prefixItemVid != null) {
            parts.add(options.prefixItemVid);
        }

        String vids = String.join(", ", parts);
        String name = options.prefixItemName == null ? "" : options.prefixItemName;
        // Target vids come before prefixItemVid. Name "Job" with vid "12" gives "[Job 12] ",
        // targets with vids "a" and "b" and no name give "[a, b] ", and an empty name with no vids
        // gives "[] ".
        return "[" + (name.isEmpty() || vids.isEmpty() ? name + vids : name + " " + vids) + "] ";
    }
}
