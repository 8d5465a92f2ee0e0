/*
 * Reads, counts and removes the stored 3PAR volume records of a discovery item through the generic
 * resolver, and runs live operations on the array through the API service. Every persistence
 * method catches any Throwable, including Errors, and rethrows it wrapped in
 * Hpe3ParDiscoveryServiceException. Each live method first asks the API service for an accessor
 * bound to the discovery item, then passes that accessor and the volume name to the matching API
 * call. Those live methods let Hpe3ParServiceException propagate unchanged. The class holds no
 * state of its own beyond its two injected collaborators.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.services;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParDiscoveryServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParVolume;
import com.company.product.services.core.dao.GenericResolver;
import com.hp.hpsd.wsapi.accessor.APIAccessor;
import com.hp.hpsd.wsapi.base.VLUN;
import com.hp.hpsd.wsapi.base.Volume;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Hpe3ParVolumeService {

    /**
     * Resolver used by every persistence method here; it is queried with attribute name and value
     * pairs.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Source of accessors and of every call that reaches the array rather than the stored records.
     */
    @Autowired
    private Hpe3ParApiService hpe3ParApiService;

    public Hpe3ParVolumeService() {

    }

    /**
     * Matches stored volumes whose discoveryItem attribute equals the given item.
     */
    public List<Hpe3ParVolume> getByDiscoveryItem(Hpe3ParDiscoveryItem di) throws Hpe3ParDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(Hpe3ParVolume.class, null, new Object[]{"discoveryItem", di});
        } catch (Throwable e) {
            throw new Hpe3ParDiscoveryServiceException(e);
        }
    }

    public List<Hpe3ParVolume> getAll() throws Hpe3ParDiscoveryServiceException {
        try {
            return gr.getAll(Hpe3ParVolume.class);
        } catch (Throwable e) {
            throw new Hpe3ParDiscoveryServiceException(e);
        }
    }

    /**
     * Returns the pair (non-snapshot count, snapshot count) over the item's stored volumes. For
     * example, three volumes with one snapshot give (2, 1), and no volumes give (0, 0). Lookup
     * failures arrive here already wrapped by getByDiscoveryItem.
     */
    public Pair<Integer, Integer> getVolumeCount(Hpe3ParDiscoveryItem di) throws Hpe3ParDiscoveryServiceException {
        Integer totalVolume = 0;
        Integer totalSnapshot = 0;
        List<Hpe3ParVolume> volumes = getByDiscoveryItem(di);

        for (Hpe3ParVolume volume : volumes) {
            if (volume.isSnapshot()) {
                totalSnapshot++;
            } else {
                totalVolume++;
            }
        }

        return new ImmutablePair<Integer, Integer>(totalVolume, totalSnapshot);
    }

    /**
     * Deletes by the same discoveryItem attribute that getByDiscoveryItem reads.
     */
    public void removeByDiscoveryItem(Hpe3ParDiscoveryItem di) throws Hpe3ParDiscoveryServiceException {
        try {
            gr.removeByAttribute(Hpe3ParVolume.class, null, new Object[]{"discoveryItem", di});
        } catch (Throwable e) {
            throw new Hpe3ParDiscoveryServiceException(e);
        }
    }

    /**
     * Fetches the volume live from the HPE device rather than from the DB.
     */
    public Volume.Properties getVolume(Hpe3ParDiscoveryItem di, String volumeName) throws Hpe3ParServiceException {

        // A new accessor is requested on each call; this service keeps none between calls.
        APIAccessor accessor = hpe3ParApiService.getApiAccessor(di);

        return hpe3ParApiService.getVolume(accessor, volumeName);

    }

    /**
     * Fetches the hosts the volume is exported to live from the HPE device rather than from the DB.
     */
    public Map<String, Set<Integer>> getExportedHosts(Hpe3ParDiscoveryItem di, String volumeName) throws Hpe3ParServiceException {

        APIAccessor accessor = hpe3ParApiService.getApiAccessor(di);

        // The map is returned exactly as the API service builds it.
        return hpe3ParApiService.getExportedHosts(accessor, volumeName);

    }

    /**
     * Exports the volume to the host by creating a virtual LUN on the array, and returns that
     * LUN's properties.
     */
    public VLUN.Properties exportVolumeToHost(Hpe3ParDiscoveryItem di, String volumeName, String hostName) throws Hpe3ParServiceException {

        APIAccessor accessor = hpe3ParApiService.getApiAccessor(di);

        return hpe3ParApiService.createVirtualLun(accessor, volumeName, hostName);

    }
}
