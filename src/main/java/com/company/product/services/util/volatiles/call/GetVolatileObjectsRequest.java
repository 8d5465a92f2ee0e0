/*
 * Carries the criteria for a volatile-object lookup: a parent, given either as an Identifiable or
 * as a string identifier, plus an object type. Each setter returns this, so a request can be built
 * in one chained expression, and no field is checked or required here.
 */
package com.company.product.services.util.volatiles.call;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

public class GetVolatileObjectsRequest {

    private Identifiable parent;
    private String parentIdentifier;
    private HasTypeId objectType;

    public String getParentIdentifier() {
        return parentIdentifier;
    }

    public GetVolatileObjectsRequest setParentIdentifier(String parentIdentifier) {
        this.parentIdentifier = parentIdentifier;
        return this;
    }

    public Identifiable getParent() {
        return parent;
    }

    public GetVolatileObjectsRequest setParent(Identifiable parent) {
        this.parent = parent;
        return this;
    }

    public HasTypeId getObjectType() {
        return objectType;
    }

    public GetVolatileObjectsRequest setObjectType(HasTypeId objectType) {
        this.objectType = objectType;
        return this;
    }
}
