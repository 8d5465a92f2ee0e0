/*
 * Read-only lookups of stored WasabiBucket entities through the shared GenericResolver, either for
 * one region or for every region of a discovery item. The per-item lookups first ask
 * WasabiRegionService for that item's regions. Any failure, checked or not, is rethrown wrapped in
 * WasabiBucketServiceException.
 */
package com.company.product.hypervisors.wasabi.discovery.core.services;

import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiBucketServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WasabiBucketService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private WasabiRegionService wasabiRegionService;

    public List<WasabiBucket> getByRegion(WasabiRegion region) throws WasabiBucketServiceException {
        try {
            // Matches buckets whose region attribute is the given region, ordered by the
            // NAME_ASC_CI restriction.
            return gr.getMultipleByAttribute(WasabiBucket.class, Restriction.NAME_ASC_CI, "region", region);
        } catch (Throwable t) {
            throw new WasabiBucketServiceException(t);
        }
    }


    public List<WasabiBucket> getByDiscoveryItem(WasabiDiscoveryItem di) throws WasabiBucketServiceException {
        try {
            // Two steps: the item's regions are loaded first, and that list is passed as the value
            // matched against each bucket's region attribute.
            List<WasabiRegion> regions = wasabiRegionService.get(di);
            return gr.getMultipleByAttribute(WasabiBucket.class, null, "region", regions);
        } catch (Throwable t) {
            throw new WasabiBucketServiceException(t);
        }
    }

    public int getBucketCount(WasabiDiscoveryItem di) throws WasabiBucketServiceException {
        try {
            List<WasabiRegion> regions = this.wasabiRegionService.get(di);
            // Counts rather than loads the buckets, using the same region-list match as
            // getByDiscoveryItem.
            return gr.getInstanceCount(WasabiBucket.class, null, "region", regions);
        } catch (Throwable t) {
            throw new WasabiBucketServiceException(t);
        }
    }

}
