/*
 * Registers a Spring service that reuses the inherited transporter tenant-discovery logic and, by
 * overriding getType, binds it to VMAGENT transporter hosts.
 */
package com.company.product.hypervisors.vmagent.core.integration;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.hypervisor.core.integration.AbstractTransporterTenantDiscoveryIntegration;

import org.springframework.stereotype.Service;

@Service
public class VmAgentTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {

    @Override
  public TransporterHostDto.TYPE getType() {
    return TransporterHostDto.TYPE.VMAGENT;
  }
}
