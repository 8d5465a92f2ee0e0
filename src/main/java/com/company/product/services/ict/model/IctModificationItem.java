/*
 * Groups a source object, the object that owns it, and the events describing its modifications.
 * The constructor takes the parent first, unlike the field order, and the event list is stored and
 * returned as the same reference, so every holder shares it.
 */
package com.company.product.services.ict.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

public class IctModificationItem {

    private SourceObject sourceObject;
    private Identifiable sourceObjectParent;
    private List<BasicEvent> modificationEvents;

    public IctModificationItem(Identifiable sourceObjectParent, SourceObject sourceObject, List<BasicEvent> modificationEvents) {
        this.sourceObjectParent = sourceObjectParent;
        this.sourceObject = sourceObject;
        this.modificationEvents = modificationEvents;
    }

    public SourceObject getSourceObject() {
        return sourceObject;
    }

    public Identifiable getSourceObjectParent() {
        return sourceObjectParent;
    }

    public List<BasicEvent> getModificationEvents() {
        return modificationEvents;
    }
}
