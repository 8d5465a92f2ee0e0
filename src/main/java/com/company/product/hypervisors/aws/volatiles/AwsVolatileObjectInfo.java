/*
 * Serializable payload for an AWS volatile object. It carries the discovery item id, the region
 * and the activity. Its setters return this so that values can be chained in one expression. The
 * service integration reads it back from the object's JSON data.
 */
package com.company.product.hypervisors.aws.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

public class AwsVolatileObjectInfo extends AbstractVolatileObjectInfo {
    /**
     * Id of the AwsDiscoveryItem, used to resolve credentials, parent links and the source VM.
     */
    private Long diId;
    private String region;
    private EventConstants.ACTIVITY activity;

    public String getRegion() {
        return region;
    }

    public AwsVolatileObjectInfo setRegion(String region) {
        this.region = region;
        return this;
    }

    public Long getDiId() {
        return diId;
    }

    public AwsVolatileObjectInfo setDiId(Long diId) {
        this.diId = diId;
        return this;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public AwsVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public String toString() {
        return "AwsVolatileObjectInfo{" +
                "\ndiId=" + diId +
                ",\n region='" + region + '\'' +
                ",\n activity=" + activity +
                "} " + super.toString();
    }
}
