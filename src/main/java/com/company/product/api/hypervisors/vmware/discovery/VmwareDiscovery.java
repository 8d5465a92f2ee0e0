/*
 * Declares the lifecycle of added vCenters and ESXi hosts, along with reads of one or all of them
 * and a count. Every call fails with the checked VmwareDiscoveryException.
 */
package com.company.product.api.hypervisors.vmware.discovery;

import com.company.product.api.hypervisors.vmware.discovery.dto.CreateVmwareDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vmware.discovery.dto.GetVmwareDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.vmware.discovery.dto.UpdateVmwareDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vmware.discovery.dto.VmwareDiscoveryItemDto;

/**
 * Remote API of the VMware discovery: the vCenters and ESXi hosts added to the inventory.
 */
public interface VmwareDiscovery {

    GetVmwareDiscoveryItemStatesResponseDto getDiscoveryItems() throws VmwareDiscoveryException;

    VmwareDiscoveryItemDto getDiscoveryItem(Long id) throws VmwareDiscoveryException;

    void updateLastViewed(Long id) throws VmwareDiscoveryException;

    /**
     * Returns a Long, the id type that getDiscoveryItem and updateLastViewed accept. rollback
     * instead takes a String vid.
     */
    Long create(CreateVmwareDiscoveryItemRequestDto request) throws VmwareDiscoveryException;

    void update(UpdateVmwareDiscoveryItemRequestDto request) throws VmwareDiscoveryException;

    void rollback(String vid) throws VmwareDiscoveryException;

    void refreshAll() throws VmwareDiscoveryException;

    /**
     * Returns a primitive int, so a result is always a number, and any failure arrives only as the
     * exception.
     */
    int getCountMonitoringDiscoveryItems() throws VmwareDiscoveryException;
}
