/*
 * Wraps a list of ReportObjectCreatedRequest entries in one request; setObjects stores the given
 * list reference and returns this for chaining.
 */
package com.company.product.services.util.volatiles.call;

import java.util.List;

public class MarkObsoleteRequest {

    private List<ReportObjectCreatedRequest> objects;

    public List<ReportObjectCreatedRequest> getObjects() {
        return objects;
    }

    public MarkObsoleteRequest setObjects(List<ReportObjectCreatedRequest> objects) {
        this.objects = objects;
        return this;
    }
}
