/*
 * Registers the inherited resource usage management behavior as a Spring service for Hyper-V and
 * adds nothing of its own.
 */
package com.company.product.hypervisors.hyperv.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

@Service
public class HypervResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration
{
}
