/*
 * Reads and replaces an event's own name as a plain string.
 */
package com.company.product.services.event.core.interfaces;

/**
 * An event whose stored name is given per instance instead of the EventObject id.
 */
public interface NameAware {
    String getName();

    void setName(String name);
}
