/*
 * Holds the JSON payload of a physical volatile object: the discovery item id and the activity.
 * The service integration decodes it with Gson. Setters return this so calls can be chained.
 */
package com.company.product.hypervisors.physical.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

public class PhysicalVolatileObjectInfo extends AbstractVolatileObjectInfo {
    
    private Long diId;
    private EventConstants.ACTIVITY activity;
    
    public Long getDiId() {
        return diId;
    }
    
    public PhysicalVolatileObjectInfo setDiId(Long diId) {
        this.diId = diId;
        return this;
    }
    
    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }
    
    public PhysicalVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }
    
    /**
     * Appends the parent's text after this class's fields, with a line break between the two
     * fields.
     */
    @Override
    public String toString() {
        return "PhysicalVolatileObjectInfo{" +
                "diId=" + diId + ",\n" +
                " activity=" + activity +
                "} " + super.toString();
    }
}
