package com.company.product.services.event.core.interfaces;

/**
 * Marker of every object that can be raised through the event service. Its class carries the
 * {@link com.company.product.services.event.annotations.EventObject} description; what else it
 * holds is told by the other *Aware interfaces it implements.
 */
public interface BasicEvent {
}
