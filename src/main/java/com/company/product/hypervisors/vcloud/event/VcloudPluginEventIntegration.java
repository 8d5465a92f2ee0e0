/*
 * Registers as a Spring service a plugin event integration that adds nothing to its inherited base
 * class.
 */
package com.company.product.hypervisors.vcloud.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

@Service
public class VcloudPluginEventIntegration extends AbstractPluginEventIntegration {
}
