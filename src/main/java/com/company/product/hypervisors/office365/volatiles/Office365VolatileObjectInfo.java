/*
 * Carries one Office365 volatile object's extra state, a Long diId and an EventConstants.ACTIVITY,
 * on top of what AbstractVolatileObjectInfo holds.
 */
package com.company.product.hypervisors.office365.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

public class Office365VolatileObjectInfo extends AbstractVolatileObjectInfo {

    private Long diId;
    private EventConstants.ACTIVITY activity;

    public Long getDiId() {
        return diId;
    }

    /**
     * Setters return this, so both fields can be set in one chained expression; either may be left
     * null, and toString then prints "null".
     */
    public Office365VolatileObjectInfo setDiId(Long diId) {
        this.diId = diId;
        return this;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public Office365VolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public String toString() {
        // The subclass fields come first, then the parent's toString output follows after a space.
        return "Office365VolatileObjectInfo{" +
                "diId=" + diId +
                ",\n activity=" + activity +
                "} " + super.toString();
    }


}
