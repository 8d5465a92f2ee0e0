/*
 * Holds the JSON payload of a Hyper-V volatile object. The setters return this, so callers can
 * build one in a single chain before it is serialized. HypervVolatileObjectServiceIntegration
 * reads it back with gson: the discovery item id decides parenthood, the ids locate the endpoint
 * and the activity labels removal events.
 */
package com.company.product.hypervisors.hyperv.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

/**
 * Data stored as JSON with a Hyper-V volatile object: the discovery item and host it belongs to and the activity
 * reported with its removal events.
 */
public class HypervVolatileObjectInfo extends AbstractVolatileObjectInfo {

    /**
     * isParentOf compares this value with the discovery item id of a candidate parent, and
     * constructEndpointInfo loads the discovery item by it.
     */
    private Long diId;
    /**
     * May be null. constructEndpointInfo then finds no host and returns no endpoint.
     */
    private Long hostId;
    /**
     * Passed unchanged into the VolatileObjectEventParameters that the removal listener reports.
     */
    private EventConstants.ACTIVITY activity;

    public Long getDiId() {
        return diId;
    }

    public HypervVolatileObjectInfo setDiId(Long diId) {
        this.diId = diId;
        return this;
    }

    public Long getHostId() {
        return hostId;
    }

    public HypervVolatileObjectInfo setHostId(Long hostId) {
        this.hostId = hostId;
        return this;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public HypervVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public String toString() {
        // Appends the base class's toString, so inherited fields appear after this class's three.
        return "HypervVolatileObjectInfo{diId=" + diId + ", hostId=" + hostId + ", activity=" + activity + "} " + super.toString();
    }
}
