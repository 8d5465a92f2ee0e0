/*
 * Refreshes one stored AMI record from a freshly discovered Ami, keyed by a replica UUID.
 * Subclasses call updateAmi after discovery. Inside the closure given to writeAndReturn, it
 * resolves the region, merges into any AMI already stored for that replica, and saves the result.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAwsAmiRefreshOperation extends AbstractAwsDiscoveryOperation {
    @Autowired
    protected RegionService regionService;

    @Autowired
    protected AmiService amiService;

    /**
     * Returns the saved Ami. The caller's ami object is the one saved only when no record exists
     * yet for replicaUuid.
     */
    protected Ami updateAmi(
        final String replicaUuid, final AwsDiscoveryItem di, final String regionUuid,
        final Ami ami) throws Exception {
        Ami updatedAmi = this.gr.writeAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                Region region = regionService.get(di, regionUuid);
                Ami newAmi = ami;
                Ami existingAmi = amiService.getByReplicaUuid(replicaUuid);
                // Discovered fields are copied onto the stored object, and that object is saved
                // instead. Fields not copied here, such as its id, keep their stored values.
                if (existingAmi != null) {
                    existingAmi.setUuid(newAmi.getUuid()).setAmiId(newAmi.getAmiId()).setName(newAmi.getName())
                        .setVirtualizationType(newAmi.getVirtualizationType())
                        .setOriginInstanceId(newAmi.getOriginInstanceId()).setUpdated(newAmi.getUpdated())
                        .setSize(newAmi.getSize());
                    existingAmi.setCondition(newAmi.getCondition());
                    newAmi = existingAmi;
                }
                // Applied on both paths, so a brand-new record is also linked to the region and
                // the replica.
                newAmi.setRegion(region).setReplicaUuid(replicaUuid);
                gr.save(newAmi);
                return (T) newAmi;
            }
        });
        return updatedAmi;
    }
}
