/*
 * Marks a model that holds source objects and can create and add new ones.
 */
package com.company.product.services.job.management.core.model;

import java.util.List;

public interface HasSourceObjects {

    @Deprecated
    List<? extends SourceObject> getObjects();

    /**
     * Implementations may require a specific SourceObject subtype; Job casts the argument to
     * JobObject.
     */
    void addSourceObject(SourceObject sourceObject);

    /**
     * Only builds an object; the caller still has to attach it with addSourceObject.
     */
    SourceObject createNewSourceObject();
}
