/*
 * Holds the Nutanix-specific data of a volatile object, its discovery item id and the event
 * activity, on top of the shared fields of AbstractVolatileObjectInfo; the integration parses it
 * from the volatile object's JSON data.
 */
package com.company.product.hypervisors.nutanix.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

public class NutanixVolatileObjectInfo extends AbstractVolatileObjectInfo {

    private Long diId;
    private EventConstants.ACTIVITY activity;

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    /**
     * Setters return this so the id and activity can be set in one chained expression.
     */
    public NutanixVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    public Long getDiId() {
        return diId;
    }

    public NutanixVolatileObjectInfo setDiId(Long diId) {
        this.diId = diId;
        return this;
    }

    @Override
    public String toString() {
        return "NutanixVolatileObjectInfo{\n" +
                "diId=" + diId + ",\n" +
                " activity=" + activity +
                "} " + super.toString();
    }
}
