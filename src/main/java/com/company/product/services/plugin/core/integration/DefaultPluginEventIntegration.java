/*
 * Spring service that uses the inherited event integration behavior unchanged.
 */
package com.company.product.services.plugin.core.integration;

import org.springframework.stereotype.Service;

@Service
public class DefaultPluginEventIntegration extends AbstractPluginEventIntegration {

}
