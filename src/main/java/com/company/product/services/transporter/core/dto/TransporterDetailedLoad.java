/*
 * Accumulates load units per load type by merging further maps into the one it holds, and reads an
 * absent type as zero.
 */
package com.company.product.services.transporter.core.dto;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Map;

public class TransporterDetailedLoad {
    private Map<TransporterHost.LOAD_TYPE, Integer> loadMap;

    public TransporterDetailedLoad(Map<TransporterHost.LOAD_TYPE, Integer> loadMap) {
        this.loadMap = loadMap;
    }

    public Map<TransporterHost.LOAD_TYPE, Integer> getLoadMap() {
        return loadMap;
    }

    /**
     * With no map yet, the given map is adopted by reference. Otherwise each of its types is added
     * into the held map, e.g. held {X: 3} merged with {X: 2, Y: 1} gives {X: 5, Y: 1}.
     */
    public void updateLoadMap(Map<TransporterHost.LOAD_TYPE, Integer> newLoadMap) {
        if (loadMap == null) {
            loadMap = newLoadMap;
        } else {
            for (TransporterHost.LOAD_TYPE loadType : newLoadMap.keySet()) {
                if (loadMap.containsKey(loadType)) {
                    loadMap.put(loadType, loadMap.get(loadType) + newLoadMap.get(loadType));
                } else {
                    loadMap.put(loadType, newLoadMap.get(loadType));
                }
            }

        }
    }

    /**
     * A null map and a type with no entry both give 0.
     */
    public Integer getLoadFor(TransporterHost.LOAD_TYPE loadType){
        if (loadMap == null)
            return 0;
        Integer loadUnits = loadMap.get(loadType);
        return loadUnits == null ? 0 : loadUnits;
    }

}
