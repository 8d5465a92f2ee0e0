/*
 * Event naming a source item by vid and name together with the cause of its removal. All three
 * values come from the constructor and have no setters, so they never change afterwards.
 */
package com.company.product.services.ict.model;

import com.company.product.services.event.core.interfaces.BasicEvent;

public class RemoveSourceItemModification implements BasicEvent {

    public static enum CAUSE {
        INACCESSIBLE_ON_HOST, MISSING_IN_DB, CONVERTED_TO_TEMPLATE, SOURCE_ITEM_INVALID
    }

    private String vid;
    private final String name;
    private CAUSE cause;

    public RemoveSourceItemModification(String sourceVid, String name, CAUSE cause) {
        this.vid = sourceVid;
        this.name = name;
        this.cause = cause;
    }

    public CAUSE getCause() {
        return cause;
    }

    public String getName() {
        return name;
    }

    public String getVid() {
        return vid;
    }
}
