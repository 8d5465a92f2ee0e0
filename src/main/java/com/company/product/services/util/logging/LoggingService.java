/*
 * Hands out slf4j loggers by name; AbstractLoggingService looks them up through LoggerFactory.
 */
package com.company.product.services.util.logging;

import org.slf4j.Logger;

public interface LoggingService {

    Logger getLogger(String name);
}
