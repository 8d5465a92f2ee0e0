/*
 * Inventory for the usage bundle: a detail list per platform plus long counters that are set on
 * their own rather than derived from list sizes. All setters chain and return this, and the lists
 * stay null until set.
 */
package com.company.product.api.support.productUsageBundle;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The inventory, by platform.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InventoryData {
    private List<AwsAccount> awsAccount;
    private List<FileShare> fileShares;
    private List<HypervHost> hyperVHost;
    private List<Ms365Account> ms365Account;
    private long noOfAWSAccounts;
    private long noOfFileShares;
    private long noOfHyperVHostCluster;
    private long noOfMS365Accounts;
    private long noOfNutanixCluster;
    private long noOfOracleDbs;
    private long noOfPhysicalServer;
    private long noOfPhysicalWorkstations;
    private long noOfVCloudServers;
    private long noOfVmVcenterESXihosts;
    private List<NutanixHost> nutanixHost;
    private List<OracleDatabase> oracleDatabase;
    private List<PhysicalServer> physicalServer;
    private List<PhysicalWorkstation> physicalWorkstation;
    private List<VmwareHost> vmwareHost;
    private List<VcloudServer> vCloudServer;

    /**
     * Lombok skips its own setter when a method of the same name, ignoring case, already exists,
     * so this method takes the place of setVCloudServer. It keeps the lower-case v that JavaBeans
     * tools map to a property named vCloudServer, and it returns this like the generated setters.
     */
    public InventoryData setvCloudServer(List<VcloudServer> vCloudServer) {
        this.vCloudServer = vCloudServer;
        return this;
    }
}
