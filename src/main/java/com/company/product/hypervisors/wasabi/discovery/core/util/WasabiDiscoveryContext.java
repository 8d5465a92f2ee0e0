/*
 * Holds the regions and buckets found during discovery and turns them into a map from inventory
 * type to the set of entity ids. The setters return the same instance so they can be chained, and
 * toMap reads whatever lists are set when it is called.
 */
package com.company.product.hypervisors.wasabi.discovery.core.util;

import com.company.product.hypervisors.wasabi.constants.WasabiConstants;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class WasabiDiscoveryContext {
    private List<WasabiRegion> regions;
    private List<WasabiBucket> buckets;

    /**
     * Buckets are put in before regions, and the LinkedHashMap keeps that order when iterated. A
     * null list leaves its key out of the map, an empty list gives an empty set, and duplicate ids
     * collapse to one entry.
     */
    public Map<HasTypeId, Set<Long>> toMap() {
        Map<HasTypeId, Set<Long>> map = new LinkedHashMap<>(10);
        if (buckets != null) {
            map.put(WasabiConstants.TYPE.WASABI_BUCKET, buckets.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        if (regions != null) {
            map.put(WasabiConstants.TYPE.WASABI_REGION, regions.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        return map;
    }

    public List<WasabiRegion> getRegions() {
        return regions;
    }

    public WasabiDiscoveryContext setRegions(List<WasabiRegion> regions) {
        this.regions = regions;
        return this;
    }

    public List<WasabiBucket> getBuckets() {
        return buckets;
    }

    public WasabiDiscoveryContext setBuckets(List<WasabiBucket> buckets) {
        this.buckets = buckets;
        return this;
    }
}
