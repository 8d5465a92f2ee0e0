/*
 * Provides a DiscoveryContext subtype for update runs that adds no state or behavior of its own.
 * Each constructor forwards its arguments unchanged to the matching parent constructor, so map
 * sharing, the null-timestamp fallback and the all-null fields of the empty form behave exactly as
 * in the parent. Only the runtime type sets it apart from a plain DiscoveryContext.
 */
package com.company.product.hypervisors.vcloud.discovery.core.context;

import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;

import java.util.Map;

import org.joda.time.DateTime;

public class UpdateDiscoveryContext
        extends DiscoveryContext {

    public UpdateDiscoveryContext(VcloudDiscoveryItem di, VcloudDirector vcloudDirector, Map<String, VirtualCenter> virtualCenters, Map<String, Organization> organizations, Map<String, VirtualDatacenter> virtualDatacenters, Map<String, Vapp> vapps,
                                  Map<String, VdcStorageProfile> storageProfiles, Map<String, VirtualMachine> virtualMachines, Map<String, VappNetwork> vappNetworks, Map<String, VdcNetwork> vdcNetworks, DateTime timestamp) {
        // The caller's maps are passed by reference, so entries added through this context's
        // getters also appear in the caller's maps.
        super(di, vcloudDirector, virtualCenters, organizations, virtualDatacenters, vapps, storageProfiles, virtualMachines, vappNetworks, vdcNetworks, timestamp);
    }

    public UpdateDiscoveryContext(VcloudDiscoveryItem di, VcloudDirector vcloudDirector) {
        // This gets the parent's fresh empty HashMaps and a construction-time timestamp.
        super(di, vcloudDirector);
    }

    public UpdateDiscoveryContext() {
        // As in the parent's no-argument constructor, the item, the director and every map stay
        // null.
        super();
    }

}
