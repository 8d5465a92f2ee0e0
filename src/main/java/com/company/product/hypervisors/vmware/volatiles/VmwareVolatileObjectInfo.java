/*
 * Carries the VMware-specific data of a volatile object: the discovery item ID and the activity it
 * belongs to. The service integration rebuilds it from the object's JSON data with gson. The
 * setters return this so values can be chained.
 */
package com.company.product.hypervisors.vmware.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

public class VmwareVolatileObjectInfo extends AbstractVolatileObjectInfo {

    private Long diId;
    private EventConstants.ACTIVITY activity;

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public VmwareVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    public Long getDiId() {
        return diId;
    }

    public VmwareVolatileObjectInfo setDiId(Long diId) {
        this.diId = diId;
        return this;
    }

    @Override
    public String toString() {
        return "VmwareVolatileObjectInfo{" +
                "\ndiId=" + diId + ",\n activity=" + activity + "} " + super.toString();
    }
}
