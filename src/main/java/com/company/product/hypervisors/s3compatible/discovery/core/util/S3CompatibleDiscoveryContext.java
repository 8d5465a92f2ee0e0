/*
 * Holds one snapshot of discovered regions and buckets as plain lists. discover fills one of
 * these, and compare splits two of them into insert, update and delete contexts. The setters store
 * the lists as given and return this for chaining, so adding to a returned list changes the
 * context itself.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.util;

import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * DiscoveryContext for S3 Compatible discovery item
 * 
 */
public class S3CompatibleDiscoveryContext {

    private List<S3CompatibleRegion> regions;
    private List<S3CompatibleBucket> buckets;

    /**
     * Maps each entity type marker to the set of ids of that type, with buckets inserted first;
     * LinkedHashMap keeps that order. A null list leaves its key out entirely, while an empty list
     * maps to an empty set. Duplicate ids collapse into one entry.
     */
    public Map<HasTypeId, Set<Long>> toMap() {
        Map<HasTypeId, Set<Long>> map = new LinkedHashMap<>(10);
        if (buckets != null) {
            map.put(S3CompatibleConstants.TYPE.S3_COMPATIBLE_BUCKET, buckets.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        if (regions != null) {
            map.put(S3CompatibleConstants.TYPE.S3_COMPATIBLE_REGION, regions.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        return map;
    }

    public List<S3CompatibleRegion> getRegions() {
        return regions;
    }

    public List<S3CompatibleBucket> getBuckets() {
        return buckets;
    }

    public S3CompatibleDiscoveryContext setRegions(List<S3CompatibleRegion> regions) {
        this.regions = regions;
        return this;
    }

    public S3CompatibleDiscoveryContext setBuckets(List<S3CompatibleBucket> buckets) {
        this.buckets = buckets;
        return this;
    }
}
