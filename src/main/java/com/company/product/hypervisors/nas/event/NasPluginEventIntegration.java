/*
 * Registers the NAS plugin event integration as a Spring service; all behaviour comes from its
 * base class.
 */
package com.company.product.hypervisors.nas.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

@Service
public class NasPluginEventIntegration extends AbstractPluginEventIntegration {

}
