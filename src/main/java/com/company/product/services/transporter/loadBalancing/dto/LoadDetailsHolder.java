/*
 * Keeps load units in two levels, load type to job id to units, where a null job id holds load not
 * tied to a job. Reads either sum all job entries of a type or pick one job, falling back to 0
 * when the type or job is missing. setLoadFor writes into the same map, creating the inner map on
 * demand.
 */
package com.company.product.services.transporter.loadBalancing.dto;

import com.company.product.services.core.annotations.N;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.HashMap;
import java.util.Map;

public class LoadDetailsHolder {
    /**
     * Null only via the map-taking constructor; hasLoadFor and toString allow that, while
     * convertToNonJobIdLoadMap, setLoadFor and both hasLoadsOtherThan methods need a non-null map.
     */
    private Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> loadMap;

    public LoadDetailsHolder() {
        this.loadMap = new HashMap<>();
    }

    /**
     * Keeps the given map itself, so later setLoadFor calls also change the caller's map.
     */
    public LoadDetailsHolder(Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> loadMap) {
        this.loadMap = loadMap;
    }

    public Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> getLoadMap() {
        return loadMap;
    }

    public boolean hasLoadFor(TransporterHost.LOAD_TYPE type) {
        return loadMap != null && loadMap.containsKey(type);
    }

    /**
     * Sums all job entries of the type; e.g. {job 7: 2, null job: 1} gives 3, and a missing type
     * gives 0.
     */
    public Integer getLoadFor(TransporterHost.LOAD_TYPE type) {
        return hasLoadFor(type) ? loadMap.get(type).values().stream().mapToInt(Integer::intValue).sum() : 0;
    }

    public Integer getLoadForJob(TransporterHost.LOAD_TYPE type, Long jobId) {
        if (hasLoadFor(type)) {
            if (loadMap.get(type) != null && loadMap.get(type).containsKey(jobId)) {
                return loadMap.get(type).get(jobId);
            }
        }
        return 0;
    }

    /**
     * Returns a new map without jobId level. The POJO won't change itself to newly computed map.
     *
     * @return LOAD_TYPE -> load units
     */
    public Map<TransporterHost.LOAD_TYPE, Integer> convertToNonJobIdLoadMap() {
        // e.g. {A: {job 1: 2, job 2: 3}, B: {}} becomes {A: 5, B: 0}; a type key with an empty
        // inner map still appears with 0.
        Map<TransporterHost.LOAD_TYPE, Integer> newMap = new HashMap<>();
        for (TransporterHost.LOAD_TYPE loadType : loadMap.keySet()) {
            newMap.put(loadType, getLoadFor(loadType));
        }
        return newMap;
    }

    /**
     * @param type      LOAD_TYPE
     * @param jobId     null can be used for jobId when setting non-job load
     * @param loadUnits load units for given {@code type} and {@code jobId}; zero removes the job entry
     */
    public void setLoadFor(TransporterHost.LOAD_TYPE type, @N Long jobId, int loadUnits) {
        Map<Long, Integer> loadTypeDetailsMap = loadMap.computeIfAbsent(type, k -> new HashMap<Long, Integer>());
        // A real job with zero units is removed so it stops counting as present, while non-job
        // load keeps even a zero entry; e.g. (A, 5, 0) removes job 5 but (A, null, 0) stores null
        // -> 0.
        if (jobId == null || loadUnits != 0) {
            loadTypeDetailsMap.put(jobId, loadUnits);
        } else {
            loadTypeDetailsMap.remove(jobId);
        }
    }

    public boolean hasLoadsOtherThan(TransporterHost.LOAD_TYPE excludedType) {
        boolean hasOtherNonZeroLoads = false;
        for (TransporterHost.LOAD_TYPE existingType : loadMap.keySet()) {
            // A type counts only if its summed units are above 0, so types with empty or all-zero
            // inner maps are ignored.
            if (existingType != excludedType && (loadMap.get(existingType) != null && loadMap.get(existingType).values().stream().mapToInt(Integer::intValue).sum() > 0)) {
                hasOtherNonZeroLoads = true;
                break;
            }
        }
        return hasOtherNonZeroLoads;
    }

    public boolean hasLoadsOtherThanForJob(TransporterHost.LOAD_TYPE excludedType, Long jobId) {
        boolean hasOtherNonZeroLoads = false;
        for (TransporterHost.LOAD_TYPE existingType : loadMap.keySet()) {
            if (existingType == excludedType || loadMap.get(existingType) == null) {
                continue;
            }
            // Passing a null jobId checks the non-job entry of each other type.
            Integer jobLoad = loadMap.get(existingType).get(jobId);
            if (jobLoad != null && jobLoad > 0) {
                hasOtherNonZeroLoads = true;
                break;
            }
        }
        return hasOtherNonZeroLoads;
    }

    @Override
    public String toString() {
        return loadMap == null ? "null" : new SerializationUtils.PrettyPrintingMap(loadMap).toStringNoNewline();
    }
}
