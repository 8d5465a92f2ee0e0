/*
 * Severity and kind of an event, shared by all sources; EventService filters, matches and logs by
 * both.
 */
package com.company.product.services.event;

/**
 * Constants of the event platform. The ordinals of both enums are stored in the EVENTS table.
 */
public interface PlatformEventConstants {

    enum SEVERITY {
        DEBUG, INFO, WARNING, ERROR
    }

    enum TYPE {
        EVENT, ALARM
    }
}
