/*
 * Callback that receives each dispatched event as a plain Object.
 */
package com.company.product.services.event.core.interfaces;

/**
 * A listener registered by code for one event class (and its subclasses).
 */
public interface GenericEventListener {
    void onEvent(Object event);
}
