/*
 * Bundles the three SLF4J loggers a Graph client writes to with a debug switch, and the switch
 * alone decides the Graph logger level.
 */
package com.company.product.libs.office365.services.graph.service;

import com.microsoft.graph.logger.LoggerLevel;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;

/**
 * Where the Graph client logs: requests go to the dump logger in debug mode, failures to the
 * exception logger.
 */
@Getter
@RequiredArgsConstructor
public class LoggerInfo {
    private final Logger logger;
    private final Logger dumpLogger;
    private final Logger exceptionLogger;
    private final boolean debugMode;

    /**
     * Debug mode gives DEBUG and anything else gives ERROR, so without debug the Graph client
     * reports only errors.
     */
    public LoggerLevel getLoggerLevel() {
        return debugMode ? LoggerLevel.DEBUG : LoggerLevel.ERROR;
    }
}
