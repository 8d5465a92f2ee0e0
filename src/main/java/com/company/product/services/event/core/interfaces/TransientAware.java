package com.company.product.services.event.core.interfaces;

/**
 * An event that can be made transient per instance.
 */
public interface TransientAware {
    /**
     * True for an event that is handed to the listeners but not stored; null leaves the choice to
     * the class's EventObject annotation.
     */
    Boolean getTransient();
}
