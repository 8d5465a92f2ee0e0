/*
 * Holds the requested load units for each load type, and a type that is absent counts as zero
 * load. hasLoadFor and getLoadFor accept a null map, while setLoadFor, hasLoadsOtherThan and
 * convertToLoadDetailsMap read the map directly. convertToLoadDetailsMap reshapes the flat map
 * into per-type maps keyed by a job id.
 */
package com.company.product.services.transporter.core.dto;

import com.company.product.services.core.annotations.N;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.HashMap;
import java.util.Map;

public class LoadDetailsRequestHolder {
    private Map<TransporterHost.LOAD_TYPE, Integer> loadMap;

    public LoadDetailsRequestHolder() {
        this.loadMap = new HashMap<>();
    }

    /**
     * Keeps the caller's map itself, so setLoadFor writes into it and any later change the caller
     * makes shows here too.
     */
    public LoadDetailsRequestHolder(Map<TransporterHost.LOAD_TYPE, Integer> newMap) {
        this.loadMap = newMap;
    }

    public Map<TransporterHost.LOAD_TYPE, Integer> getLoadMap() {
        return loadMap;
    }

    public boolean hasLoadFor(TransporterHost.LOAD_TYPE loadType) {
        return loadMap != null && loadMap.containsKey(loadType);
    }

    public Integer getLoadFor(TransporterHost.LOAD_TYPE loadType) {
        // A missing type or a null map gives 0, but a type that is present and mapped to null
        // gives null.
        return hasLoadFor(loadType) ? loadMap.get(loadType) : Integer.valueOf(0);
    }

    public void setLoadFor(TransporterHost.LOAD_TYPE type, int loadUnits) {
        this.loadMap.put(type, loadUnits);
    }

    /**
     * Returns true on the first type other than excludedType whose value is above 0; null and zero
     * entries are skipped, so a map of only zeros gives false.
     */
    public boolean hasLoadsOtherThan(TransporterHost.LOAD_TYPE excludedType) {
        boolean hasOtherNonZeroLoads = false;
        for (TransporterHost.LOAD_TYPE existingType : loadMap.keySet()) {
            if (existingType == excludedType) {
                continue;
            }
            if (loadMap.get(existingType) != null && loadMap.get(existingType) > 0) {
                hasOtherNonZeroLoads = true;
                break;
            }
        }
        return hasOtherNonZeroLoads;
    }

    /**
     * Each load type becomes a one-entry map from jobId to its units, e.g. a type holding 4
     * becomes type -> {jobId: 4}.
     */
    public Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> convertToLoadDetailsMap(@N Long jobId) {
        Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> newMap = new HashMap<>();
        for (TransporterHost.LOAD_TYPE loadType : loadMap.keySet()) {
            Map<Long, Integer> subMap = new HashMap<>();
            subMap.put(jobId, getLoadFor(loadType));
            newMap.put(loadType, subMap);
        }
        return newMap;
    }

    @Override
    public String toString() {
        return loadMap == null ? "null" : new SerializationUtils.PrettyPrintingMap(loadMap).toStringNoNewline();
    }
}
