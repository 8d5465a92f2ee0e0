package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.multitenancy.core.call.TransporterTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantTransporterRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersPerTypeResponse;

/**
 * Interface which defines tenant transporter configuration discovery operation supported by hypervisor layer.
 */
public interface HypervisorTransporterTenantDiscoveryIntegration {

    /* Get key configuration using remote tenant from master, then assign key configuration to the local tenant */
    AssignTransportersPerTypeResponse assignTransporterToLocalTenant(TransporterTenantDiscoveryRequest request) throws HypervisorTenantDiscoveryIntegrationException;

    /* Validate key configuration to see if we can connect and sync configuration with source side */
    void updateTenantTransporterToLocal(UpdateTenantTransporterRequest request);
    
    /* Transporter Type  */
    TransporterHostDto.TYPE getType();
}
