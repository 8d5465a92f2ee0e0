/*
 * Holds the same three inputs as GetVolatileObjectsRequest, under its own type: a parent as an
 * Identifiable or a string identifier, and an object type. Setters return this for chaining and
 * store values unchecked, so any field may stay null.
 */
package com.company.product.services.util.volatiles.call;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

public class RemoveRequest {

    private Identifiable parent;
    private String parentIdentifier;
    private HasTypeId objectType;

    public Identifiable getParent() {
        return parent;
    }

    public RemoveRequest setParent(Identifiable parent) {
        this.parent = parent;
        return this;
    }

    public String getParentIdentifier() {
        return parentIdentifier;
    }

    public RemoveRequest setParentIdentifier(String parentIdentifier) {
        this.parentIdentifier = parentIdentifier;
        return this;
    }

    public HasTypeId getObjectType() {
        return objectType;
    }

    public RemoveRequest setObjectType(HasTypeId objectType) {
        this.objectType = objectType;
        return this;
    }
}
