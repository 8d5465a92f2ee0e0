/*
 * Pairs a LoadDetailsHolder with the sets of job and action ids on one transporter, and answers
 * load queries from that holder. Load per type and the total are both summed over all job entries,
 * with 0 when nothing is recorded.
 */
package com.company.product.services.transporter.loadBalancing.dto;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Next to the load, list of jobs being executed on given transporter and possibly load for non-job tasks.
 */
public class TransporterLoad {
    private Set<Long> jobIds;

    private Set<Long> actionIds;

    private LoadDetailsHolder loadHolder;

    public TransporterLoad() {
        this.loadHolder = new LoadDetailsHolder();
        this.jobIds = new HashSet<Long>(5);
        this.actionIds = new HashSet<Long>(5);
    }

    /**
     * The id sets are copied but the holder is the same object, so load changed through the copy
     * also changes the original.
     */
    public TransporterLoad(TransporterLoad tl) {
        this.loadHolder = tl.loadHolder;
        this.jobIds = new HashSet<Long>(tl.getJobIds());
        this.actionIds = new HashSet<Long>(tl.getActionIds());
    }

    public Set<Long> getJobIds() {
        return jobIds;
    }

    public Set<Long> getActionIds() {
        return actionIds;
    }

    public LoadDetailsHolder getLoadHolder() {
        return loadHolder;
    }

    /**
     * Sum over all jobs of the type, 0 when the type is absent.
     */
    public Integer getLoadFor(TransporterHost.LOAD_TYPE type) {
        Integer loadUnits = loadHolder.getLoadFor(type);
        if (loadUnits == null) {
            return 0;
        } else {
            return loadUnits;
        }
    }

    /**
     * e.g. types A {job 1: 4} and B {null job: 2} give 6; a null map gives 0.
     */
    public int getTotalLoad() {
        Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> loadMap = loadHolder.getLoadMap();
        if (loadMap == null) {
            return 0;
        }
        int totalLoad = 0;
        for (Map<Long, Integer> loadValue : loadMap.values()) {
            totalLoad += loadValue.values().stream().mapToInt(Integer::intValue).sum();
        }
        return totalLoad;
    }

    @Override
    public String toString() {
        return "TransporterLoad{" +
                " loadHolder=" + loadHolder.toString() +
                ", jobIds=" + jobIds +
                ", actionIds=" + actionIds +
                '}';
    }
}
