package com.company.product.services.bandwidth.core.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances of this class hold in-memory bandwidth allocation data of the bandwidth throttling service:
 * pending requests and per-rule allocation info keyed by rule identifier.
 */
public class BandwidthAllocationStateHolder {
    private final List<BandwidthAllocationRequest> requests;
    private final Map<Long, RuleAllocationInfo> allocations;

    public BandwidthAllocationStateHolder() {
        // Each single call on these wrappers is synchronized. Iterating over them still requires
        // holding the list or map itself as the lock.
        this.requests = Collections.synchronizedList(new ArrayList<>());
        // An initial capacity of 100 only sizes the table and does not limit the number of rules.
        this.allocations = Collections.synchronizedMap(new HashMap<>(100));
    }

    public List<BandwidthAllocationRequest> getRequests() {
        return requests;
    }

    public Map<Long, RuleAllocationInfo> getAllocations() {
        return allocations;
    }
}
