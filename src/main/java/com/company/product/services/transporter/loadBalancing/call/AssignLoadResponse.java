/*
 * Carries the outcome of a load-assignment call: a RESULT code, the allocated load keyed by a
 * Long, and the request id and description. The two-argument constructor serves outcomes without
 * an allocation, leaving the id null and the allocation an empty map. getTotalLoad flattens every
 * holder, load type and job entry into one sum.
 */
package com.company.product.services.transporter.loadBalancing.call;

import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collections;
import java.util.Map;

public class AssignLoadResponse {
    private RESULT result;
    private Map<Long, LoadDetailsHolder> allocatedLoad;
    private Long requestId;
    private RequestDescription requestDescription;

    public enum RESULT {SATISFIED, STOPPED, CANCELLED, TIMED_OUT, ERROR, OTHER}

    public AssignLoadResponse(Long requestId, RequestDescription requestDescription, RESULT result, Map<Long, LoadDetailsHolder> allocatedLoad) {
        this.result = result;
        this.allocatedLoad = allocatedLoad;
        this.requestId = requestId;
        this.requestDescription = requestDescription;
    }

    public AssignLoadResponse(RequestDescription requestDescription, RESULT result) {
        this.result = result;
        this.requestId = null;
        // An empty map rather than null lets getTotalLoad loop over it and return 0.
        this.allocatedLoad = Collections.emptyMap();
        this.requestDescription = requestDescription;
    }

    public Long getRequestId() {
        return requestId;
    }

    public RequestDescription getRequestDescription() {
        return requestDescription;
    }

    public RESULT getResult() {
        return result;
    }

    public Map<Long, LoadDetailsHolder> getAllocatedLoad() {
        return allocatedLoad;
    }

    /**
     * Adds every unit in every holder; e.g. one holder with type A {job 1: 2, job 2: 3} and type B
     * {null job: 1} gives 6.
     */
    public int getTotalLoad() {
        int totalLoad = 0;
        for (LoadDetailsHolder loadDetailsHolder : allocatedLoad.values()) {
            Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> loadMap = loadDetailsHolder.getLoadMap();
            // Holders built with a null map through the map-taking LoadDetailsHolder constructor
            // add nothing.
            if (loadMap == null) {
                continue;
            }
            for (Map<Long, Integer> loadValue : loadMap.values()) {
                totalLoad += loadValue.values().stream().mapToInt(Integer::intValue).sum();
            }
        }
        return totalLoad;
    }
}
