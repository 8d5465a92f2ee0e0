/*
 * Holds the results of one discovery run for a vCloud discovery item: the item, its director, maps
 * of virtual centers, organizations, datacenters, vapps, storage profiles, VMs and both network
 * kinds, plus a timestamp. The constructors differ only in where the maps come from. The full form
 * keeps the caller's map objects, the two-argument form creates empty HashMaps for discovery code
 * to fill through the getters, and the no-argument form leaves both references and all maps null.
 * Getters return the stored references directly, so every holder of a returned map shares it with
 * this context and its other holders.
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
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class DiscoveryContext {

    private VcloudDiscoveryItem di;
    private VcloudDirector vcloudDirector;
    private Map<String, VirtualCenter> virtualCenters;
    private Map<String, Organization> organizations;
    private Map<String, VirtualDatacenter> virtualDatacenters;
    private Map<String, Vapp> vapps;
    private Map<String, VdcStorageProfile> storageProfiles;
    private Map<String, VirtualMachine> virtualMachines;
    private Map<String, VappNetwork> vappNetworks;
    private Map<String, VdcNetwork> vdcNetworks;
    /**
     * This is the only final field, and each constructor sets it exactly once, so a context keeps
     * one timestamp for its whole life.
     */
    private final DateTime timestamp;

    /**
     * Each map is stored by reference with no copy and no null check, so a null argument stays
     * null and its getter returns null.
     */
    public DiscoveryContext(VcloudDiscoveryItem di, VcloudDirector vcloudDirector, Map<String, VirtualCenter> virtualCenters, Map<String, Organization> organizations, Map<String, VirtualDatacenter> virtualDatacenters, Map<String, Vapp> vapps,
                            Map<String, VdcStorageProfile> storageProfiles, Map<String, VirtualMachine> virtualMachines, Map<String, VappNetwork> vappNetworks, Map<String, VdcNetwork> vdcNetworks, DateTime timestamp) {
        this.di = di;
        this.vcloudDirector = vcloudDirector;
        this.virtualCenters = virtualCenters;
        this.organizations = organizations;
        this.virtualDatacenters = virtualDatacenters;
        this.vapps = vapps;
        this.storageProfiles = storageProfiles;
        this.virtualMachines = virtualMachines;
        this.vappNetworks = vappNetworks;
        this.vdcNetworks = vdcNetworks;
        // A null timestamp falls back to DatetimeUtils.getCurrentDatetime(), which is evaluated
        // while this object is built.
        this.timestamp = timestamp == null ? DatetimeUtils.getCurrentDatetime() : timestamp;
    }

    /**
     * Only the timestamp is set here; di, vcloudDirector and all eight maps stay null, so every
     * map getter on such a context returns null.
     */
    public DiscoveryContext() {
        this.timestamp = DatetimeUtils.getCurrentDatetime();
    }

    /**
     * Every map starts empty and writable, so callers populate the context through the getters;
     * HashMap keeps one entry per key, and a later put with the same key replaces the earlier
     * value.
     */
    public DiscoveryContext(VcloudDiscoveryItem di, VcloudDirector vcloudDirector) {
        this.di = di;
        this.vcloudDirector = vcloudDirector;
        this.timestamp = DatetimeUtils.getCurrentDatetime();
        this.virtualCenters = new HashMap<String, VirtualCenter>();
        this.organizations = new HashMap<String, Organization>();
        this.virtualDatacenters = new HashMap<String, VirtualDatacenter>();
        this.virtualMachines = new HashMap<String, VirtualMachine>();
        this.vapps = new HashMap<String, Vapp>();
        this.storageProfiles = new HashMap<String, VdcStorageProfile>();
        this.vappNetworks = new HashMap<String, VappNetwork>();
        this.vdcNetworks = new HashMap<String, VdcNetwork>();
    }

    public VcloudDiscoveryItem getVcloudDiscoveryItem() {
        return di;
    }

    public VcloudDirector getVcloudDirector() {
        return vcloudDirector;
    }

    public Map<String, VirtualCenter> getVirtualCenters() {
        return virtualCenters;
    }

    public Map<String, Organization> getOrganizations() {
        return organizations;
    }

    public Map<String, VirtualDatacenter> getVirtualDatacenters() {
        return virtualDatacenters;
    }

    public Map<String, Vapp> getVapps() {
        return vapps;
    }

    public Map<String, VdcStorageProfile> getStorageProfiles() {
        return storageProfiles;
    }

    public Map<String, VirtualMachine> getVirtualMachines() {
        return virtualMachines;
    }

    public Map<String, VappNetwork> getVappNetworks() {
        return vappNetworks;
    }

    public Map<String, VdcNetwork> getVdcNetworks() {
        return vdcNetworks;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

}
