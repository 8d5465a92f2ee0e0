/*
 * Supplies the text an event reports as its description.
 */
package com.company.product.services.event.core.interfaces;

/**
 * An event with a (localised) description.
 */
public interface DescriptionAware {
    String getDescription();
}
