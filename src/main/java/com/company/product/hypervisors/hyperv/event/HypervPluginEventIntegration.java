/*
 * Registers a Spring service whose plugin event behaviour comes entirely from the inherited
 * abstract integration.
 */
package com.company.product.hypervisors.hyperv.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

@Service
public class HypervPluginEventIntegration extends AbstractPluginEventIntegration {
}
