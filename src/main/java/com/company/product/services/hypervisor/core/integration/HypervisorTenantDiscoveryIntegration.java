/*
 * Declares the tenant inventory operations a hypervisor layer exposes: assigning, refreshing and
 * validating inventory for a local tenant, and creating or removing virtual machines on the master
 * side. Some methods declare HypervisorTenantDiscoveryIntegrationException and others plain
 * Exception. Two methods have default bodies, so implementors need not override them.
 */
package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.dto.Pair;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.hypervisor.core.call.tenant.RemoveDiOutOfLocalTenantRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.InventoryTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.RefreshInventoryTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveVirtualMachineInMasterRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface which defines tenant inventory discovery operation supported by hypervisor layer.
 */
public interface HypervisorTenantDiscoveryIntegration {
	/** Remove nodes whose status is EXCLUDED **/
	List filterNodes(List nodes) throws Exception;

	void assignInventoryToLocalTenant(InventoryTenantDiscoveryRequest request) throws HypervisorTenantDiscoveryIntegrationException;

	void refreshInventory(RefreshInventoryTenantRequest request) throws HypervisorTenantDiscoveryIntegrationException;

	
	
	void refreshVms(List<String> vmVids, String trackerId) throws HypervisorTenantDiscoveryIntegrationException;

	/**
	 * This method and the two below declare plain Exception, so callers must catch Exception and
	 * not only HypervisorTenantDiscoveryIntegrationException.
	 */
	VirtualMachine createVirtualMachineFromLocalToMaster(CreateVirtualMachineForMasterRequest request) throws Exception;

	void removeVmOutOfMaster(RemoveVirtualMachineInMasterRequest request) throws Exception;

	/**
	 * Takes a raw List, so element types are not checked at compile time, and returns a Set, so
	 * repeated vids collapse into one entry.
	 */
	Set<String> getVmVidInUsedIn(List inventoryAssigned, String trackerId) throws Exception;

	void updateAssignedVid(UpdateAssignedVidRequest request) throws HypervisorTenantDiscoveryIntegrationException;

	void removeDiReferenceOutOf(RemoveDiOutOfLocalTenantRequest request) throws HypervisorTenantDiscoveryIntegrationException;

	/**
	 * By default both arguments are ignored and an immutable empty list is returned, so callers
	 * adding to the result get UnsupportedOperationException.
	 */
	default List<String> validateInventoryWithDirectConnect(List<Map> inventoryAssigned, List<TransporterHostDto> transporterHosts) throws HypervisorTenantDiscoveryIntegrationException {
		return Collections.emptyList();
	}
    
    /**
     * By default this does nothing; only overriding implementations act on the tenant.
     */
    default void updateInventories(Tenant tenant) throws HypervisorTenantDiscoveryIntegrationException {
    }

	/** return list VID of others which are using vmVids **/
	List<Pair<String, String>> getInventoryVidInUsedExcludeVm(List nodes, Tenant tenant) throws Exception;

	/** Only validate if inventories still exist in local Tenant **/
	void validateInventoryExistInLocalTenant(ValidateTenantInfoDto tenantDto, List<Map> assignedVid, String trackerId) throws Exception;
    
}
