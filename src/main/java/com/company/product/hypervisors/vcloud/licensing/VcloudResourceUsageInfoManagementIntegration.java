/*
 * Exposes the inherited resource-usage management behaviour as a Spring service for vCloud, adding
 * no members of its own.
 */
package com.company.product.hypervisors.vcloud.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

@Service
public class VcloudResourceUsageInfoManagementIntegration extends
        AbstractResourceUsageInfoManagementIntegration{
}
