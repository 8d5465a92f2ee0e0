/*
 * Lets a plugin log through the host's SLF4J setup: a default logger, a factory for named loggers,
 * an optional dump logger and a password flag.
 */
package com.company.product.api.plugin.factory.services;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Logging given to plugins by the host.
 */
public interface LogService {

    Logger getDefaultLogger();

    ILoggerFactory getLoggerFactory();

    /**
     * The dump logger, or null when dumps are off; callers then skip the dump.
     */
    Logger getLoggerDump();

    boolean isLogPasswords();
}
