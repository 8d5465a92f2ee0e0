/*
 * Inventory assigned to the tenant: for each kind, a detail list and a separate long counter that
 * is not derived from the list. Field names and element types are spelled differently, for example
 * assignedHyperV holds AssignedHypervHost and assignedVMware holds AssignedVmware, and the Lombok
 * accessors follow the field names, such as getAssignedHyperV.
 */
package com.company.product.api.support.productUsageBundle;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The inventory assigned to the tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TenantInventoryData {
    private List<AssignedEsxiHost> assignedEsxiHost;
    private List<AssignedHypervHost> assignedHyperV;
    private List<AssignedHypervCluster> assignedHypervCluster;
    private List<AssignedPhysicalServer> assignedPhysicalServer;
    private List<AssignedPhysicalWorkstation> assignedPhysicalWorkstation;
    private List<AssignedVmware> assignedVMware;
    private long noOfAssignedEsxiHosts;
    private long noOfAssignedHypervClusters;
    private long noOfAssignedHypervHosts;
    private long noOfAssignedPhysicalServers;
    private long noOfAssignedPhysicalWorkstations;
    private long noOfAssignedVcenters;
}
