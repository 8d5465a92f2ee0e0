/*
 * Builds DiscoveryContext instances for merging VM results, seeded with lookup maps from the
 * caller and empty maps everywhere else. Both constructors pass a null director and a null
 * timestamp, so the parent sets the timestamp from DatetimeUtils.getCurrentDatetime().
 */
package com.company.product.hypervisors.vcloud.discovery.core.context;

import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;

import java.util.HashMap;
import java.util.Map;

public class MergeVmDiscoveryContext
    extends DiscoveryContext {
    /**
     * Only the vapp map comes from the caller. Storage profiles are passed as null, so
     * getStorageProfiles() returns null here, while centers, organizations, datacenters, VMs and
     * both network maps start empty.
     */
    public MergeVmDiscoveryContext(VcloudDiscoveryItem di, Map<String, Vapp> vmToVappMap) {
        super(di, null, new HashMap<String, VirtualCenter>(), new HashMap<String, Organization>(),
            new HashMap<String, VirtualDatacenter>(), vmToVappMap, null,
            new HashMap<String, VirtualMachine>(), new HashMap<String, VappNetwork>(),
            new HashMap<String, VdcNetwork>(), null);
    }

    /**
     * This adds the datacenter and profile maps to the one-map form, so none of the three caller
     * maps is null unless the caller passes null.
     */
    public MergeVmDiscoveryContext(VcloudDiscoveryItem di, Map<String, VirtualDatacenter> vmToVdcMap,
                                   Map<String, Vapp> vmToVappMap,
                                   Map<String, VdcStorageProfile> vmToProfileMap) {
        // The virtual datacenter, vapp and profile maps are the caller's own instances, and the
        // null timestamp becomes the construction time.
        super(di, null, new HashMap<String, VirtualCenter>(), new HashMap<String, Organization>(),
            vmToVdcMap, vmToVappMap, vmToProfileMap,
            new HashMap<String, VirtualMachine>(), new HashMap<String, VappNetwork>(),
            new HashMap<String, VdcNetwork>(), null);
    }
}
