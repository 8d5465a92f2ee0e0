/*
 * Looks up the S3CompatibleRegion records that belong to a discovery item through the
 * GenericResolver. It returns either all of them, sorted case-insensitively by name, or a single
 * one found by its uuid. Any Throwable is wrapped in S3CompatibleRegionServiceException.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.services;

import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleRegionServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class S3CompatibleRegionService {

    public List<S3CompatibleRegion> get(S3CompatibleDiscoveryItem di) throws S3CompatibleRegionServiceException {
        try {
            // using NAME_ASC_CI to sort case-insensitively by name
            return gr.getMultipleByAttribute(S3CompatibleRegion.class, Restriction.NAME_ASC_CI, new Object[]{"discoveryItem", di });
        } catch (Throwable t) {
            throw new S3CompatibleRegionServiceException(t);
        }
    }

    public S3CompatibleRegion get(S3CompatibleDiscoveryItem di, String regionId) throws S3CompatibleRegionServiceException {
        try {
            // The regionId argument is matched against the uuid attribute together with the
            // discovery item. No sort restriction is passed because a single record is requested.
            return gr.getSingleByAttribute(S3CompatibleRegion.class, null, new Object[]{"discoveryItem", di, "uuid", regionId});
        } catch (Throwable t) {
            throw new S3CompatibleRegionServiceException(t);
        }
    }

    /**
     * Spring supplies the resolver through this constructor, and it is the class's only state.
     */
    public S3CompatibleRegionService(GenericResolver gr) {
        this.gr = gr;
    }

    private final GenericResolver gr;

}
