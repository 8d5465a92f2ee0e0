/*
 * Mutable holder for the inputs of one VMware performance data collection: the discovery item, the
 * ServiceInstance connection with its PerformanceManager, a counter-id map, the source vids, the
 * start time and the frequency. Each setter returns this, so a request can be built in one chained
 * expression. No value is validated, and unset fields stay null, with frequency at 0.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

public class VmwareDataCollectionRequest {

    private VmwareDiscoveryItem discoveryItem;
    private ServiceInstance si;
    private PerformanceManager perfMgr;
    /**
     * Maps String keys to Integer counter ids used with the PerformanceManager.
     */
    private HashMap<String, Integer> countersIdMap;
    private List<String> sourceVids;
    private DateTime startTime;
    private int frequency;

    public VmwareDiscoveryItem getDiscoveryItem() {
        return this.discoveryItem;
    }

    public VmwareDataCollectionRequest setDiscoveryItem(VmwareDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;

        return this;
    }

    public ServiceInstance getSi() {
        return this.si;
    }

    public VmwareDataCollectionRequest setSi(ServiceInstance si) {
        this.si = si;

        return this;
    }

    public PerformanceManager getPerfMgr() {
        return this.perfMgr;
    }

    public VmwareDataCollectionRequest setPerfMgr(PerformanceManager perfMgr) {
        this.perfMgr = perfMgr;

        return this;
    }

    /**
     * Returns the stored map itself, so changes made by the caller are seen by every other holder
     * of this request.
     */
    public HashMap<String, Integer> getCountersIdMap() {
        return this.countersIdMap;
    }

    /**
     * Stores the caller's map reference without copying it, so later changes to that map show up
     * here.
     */
    public VmwareDataCollectionRequest setCountersIdMap(HashMap<String, Integer> countersIdMap) {
        this.countersIdMap = countersIdMap;

        return this;
    }

    public List<String> getSourceVids() {
        return this.sourceVids;
    }

    /**
     * The list reference is kept as given; null or empty is accepted without checks.
     */
    public VmwareDataCollectionRequest setSourceVids(List<String> sourceVids) {
        this.sourceVids = sourceVids;

        return this;
    }

    public DateTime getStartTime() {
        return this.startTime;
    }

    public VmwareDataCollectionRequest setStartTime(DateTime startTime) {
        this.startTime = startTime;

        return this;
    }

    public int getFrequency() {
        return this.frequency;
    }

    /**
     * Any int is accepted, including 0 and negative values.
     */
    public VmwareDataCollectionRequest setFrequency(int frequency) {
        this.frequency = frequency;
        return this;
    }
}
