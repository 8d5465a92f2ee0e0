/*
 * Routes the Graph client's log calls to three slf4j loggers chosen by the caller.
 */
package com.company.product.libs.office365.services.graph.service;

import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.logger.LoggerLevel;

import org.slf4j.Logger;

/**
 * Logger of the Graph client: debug output goes to the dump logger only at DEBUG level, errors
 * always go to the main and the exception logger.
 */
public class DefaultLogger implements ILogger {

    private final Logger logger;
    private final Logger dumpLogger;
    private final Logger exceptionLogger;
    /**
     * Not final: the Graph client can change it through setLoggingLevel, and logDebug reads it on
     * every call.
     */
    private LoggerLevel loggingLevel;

    public DefaultLogger(Logger logger, Logger dumpLogger, Logger exceptionLogger, LoggerLevel loggingLevel) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
        this.exceptionLogger = exceptionLogger;
        this.loggingLevel = loggingLevel;
    }

    @Override
    public void setLoggingLevel(LoggerLevel level) {
        this.loggingLevel = level;
    }

    @Override
    public LoggerLevel getLoggingLevel() {
        return loggingLevel;
    }

    @Override
    public void logDebug(String message) {
        // Only the exact DEBUG level lets messages through.
        if (LoggerLevel.DEBUG == loggingLevel) {
            dumpLogger.debug(message);
        }
    }

    @Override
    public void logError(String message, Throwable throwable) {
        // The main logger gets only the message; the stack trace goes to the exception logger.
        logger.error(message);
        exceptionLogger.error(message, throwable);
    }
}
