/*
 * Adapts a java.util.logging Logger so that every record passed to log goes to an SLF4J logger
 * instead.
 */
package com.company.product.services.util.logging.core;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LoggerWrapper extends Logger {
    private org.slf4j.Logger wrapperLogger;

    public LoggerWrapper(org.slf4j.Logger logger, String name, String resourceBundle) {
        super(name, resourceBundle);
        this.wrapperLogger = logger;
    }

    @Override
    public void log(LogRecord record) {
        // Maps INFO to info, FINE to debug, SEVERE to error and WARNING to warn; every other
        // level, such as CONFIG or FINER, lands on info. Only the raw message text is forwarded.
        if (Level.INFO.equals(record.getLevel())) {
            wrapperLogger.info(record.getMessage());
        } else if (Level.FINE.equals(record.getLevel())) {
            wrapperLogger.debug(record.getMessage());
        } else if (Level.SEVERE.equals(record.getLevel())) {
            wrapperLogger.error(record.getMessage());
        } else if (Level.WARNING.equals(record.getLevel())) {
            wrapperLogger.warn(record.getMessage());
        } else {
            wrapperLogger.info(record.getMessage());
        }
    }
}
