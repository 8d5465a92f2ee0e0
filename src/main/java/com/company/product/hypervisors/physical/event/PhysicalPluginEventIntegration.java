/*
 * Registers the physical plugin event integration as a Spring service that adds nothing to the
 * behaviour it inherits.
 */
package com.company.product.hypervisors.physical.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

@Service
public class PhysicalPluginEventIntegration extends AbstractPluginEventIntegration {
}
