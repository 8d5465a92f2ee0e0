/*
 * Reads availability zone records from the inventory, either every zone of one region or a single
 * zone by UUID. Any failure is rethrown as AvailabilityZoneServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.AvailabilityZoneServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AvailabilityZoneService {

    @Autowired
    private GenericResolver gr;

    /**
     * The discovery-item removal uses this to gather each region's zones before the region itself
     * is removed.
     */
    public List<AvailabilityZone> getByRegion(Region region) throws AvailabilityZoneServiceException {
        try {
            return gr.getMultipleByAttribute(AvailabilityZone.class, null, "region", region);
        } catch (Throwable t) {
            throw new AvailabilityZoneServiceException(t);
        }
    }
    
    /**
     * Returns the single zone with the given UUID, wrapping any lookup failure like the region
     * query above.
     */
    public AvailabilityZone getByUuid(String uuid) throws AvailabilityZoneServiceException {
        try {
            return gr.getByUuid(AvailabilityZone.class, uuid);
        } catch (Throwable t) {
            throw new AvailabilityZoneServiceException(t);
        }
    }
}
