/*
 * Supplies the text an event reports as its title.
 */
package com.company.product.services.event.core.interfaces;

/**
 * An event with a (localised) title.
 */
public interface TitleAware {
    String getTitle();
}
