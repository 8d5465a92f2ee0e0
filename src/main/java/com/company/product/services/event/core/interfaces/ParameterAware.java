package com.company.product.services.event.core.interfaces;

/**
 * An event tied to an item through two numeric parameters, by which its alarms are later cleared.
 */
public interface ParameterAware {
    /**
     * Left parameter, mostly the id of the item the event is about.
     */
    Long getLParam();

    /**
     * Right parameter, mostly the type uuid of the item the event is about.
     */
    Long getRParam();
}
