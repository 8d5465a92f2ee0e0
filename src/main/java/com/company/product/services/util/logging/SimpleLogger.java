/*
 * Its one method takes a finished line, so a method reference fits it.
 */
package com.company.product.services.util.logging;

/**
 * A sink for plain log lines, e.g. a logger's info method.
 */
@FunctionalInterface
public interface SimpleLogger {
    void log(String text);
}
