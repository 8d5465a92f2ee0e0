/*
 * Discovered inventory for the usage bundle, in three layers: boolean flags for which platforms
 * exist, lists with per-cluster or per-host detail, and long counters per item type. The counters
 * are plain fields and are not computed from the lists, so nothing ties
 * noOfDiscoveredHyperVClusters to discoveredHypervClusterList.size(), and each has to be set on
 * its own. Primitive fields default to false and 0, so an unset value reads the same as an empty
 * one.
 */
package com.company.product.api.support.productUsageBundle;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What is discovered, by platform.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveredInventoryData {
    private boolean amazon;
    private List<DiscoveredHypervCluster> discoveredHypervClusterList;
    private List<DiscoveredHypervHost> discoveredHypervHostList;
    private List<DiscoveredNutanixCluster> discoveredNutanixClusterList;
    private List<DiscoveredPhysicalServer> discoveredPhysicalServerList;
    private List<DiscoveredPhysicalWorkstation> discoveredPhysicalWorkstationList;
    /**
     * One DiscoveredVmwareCenterServer per discovered vCenter; Lombok names the accessors
     * getDiscoveryVMware and setDiscoveryVMware.
     */
    private List<DiscoveredVmwareCenterServer> discoveryVMware;
    private List<DiscoveredVmwareStandaloneHost> discoveryVMwareStandaloneList;
    private boolean hyperV;
    private long noOfAddedTapeCartridges;
    private long noOfAddedTapeDevices;
    private long noOfDiscoveredAWSAccounts;
    private long noOfDiscoveredEC2Instances;
    private long noOfDiscoveredFileShares;
    private long noOfDiscoveredGroupMailboxes;
    private long noOfDiscoveredGroupSites;
    private long noOfDiscoveredHyperVClusters;
    private long noOfDiscoveredHyperVHosts;
    private long noOfDiscoveredMS365Accounts;
    private long noOfDiscoveredNonPersonalSites;
    private long noOfDiscoveredNutanixClusters;
    private long noOfDiscoveredOneDrives;
    private long noOfDiscoveredOracleDatabases;
    private long noOfDiscoveredOtherMailboxes;
    private long noOfDiscoveredPersonalSites;
    private long noOfDiscoveredPhysicalServer;
    private long noOfDiscoveredPhysicalWorkstation;
    private long noOfDiscoveredTeams;
    private long noOfDiscoveredUserMailboxes;
    private long noOfDiscoveredVApps;
    private long noOfDiscoveredVCloudVms;
    private long noOfDiscoveredVmwareCloudServers;
    private long noOfDiscoveredVmwareVcenters;
    private long noOfDiscoveredWasabiAccounts;
    private long noOfStandaloneVmware;
    private boolean nutanix;
    private boolean physicalMachine;
    private boolean standaloneVmwareESXi;
    /**
     * Lombok names the accessors of this boolean isVCenterServer and setVCenterServer.
     */
    private boolean vCenterServer;
    private boolean vmVsphere;
}
