/*
 * Looks up stored WasabiRegion entities that belong to a discovery item, either all of them or one
 * by uuid, and wraps any failure in WasabiRegionServiceException.
 */
package com.company.product.hypervisors.wasabi.discovery.core.services;

import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiRegionServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WasabiRegionService {

    @Autowired
    private GenericResolver gr;

    public List<WasabiRegion> get(WasabiDiscoveryItem di) throws WasabiRegionServiceException {
        try {
            // All regions whose discoveryItem attribute is the given item, ordered by the
            // NAME_ASC_CI restriction.
            return gr.getMultipleByAttribute(WasabiRegion.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new WasabiRegionServiceException(t);
        }
    }

    public WasabiRegion get(WasabiDiscoveryItem di, String regionId) throws WasabiRegionServiceException {
        try {
            // Both attributes must match: the item and the uuid, which discovery sets to the plain
            // region id.
            return gr.getSingleByAttribute(WasabiRegion.class, null, "discoveryItem", di, "uuid", regionId);
        } catch (Throwable t) {
            throw new WasabiRegionServiceException(t);
        }
    }


}
