/*
 * Registers the shared conversion unchanged as a Spring component.
 */
package com.company.product.services.transporter.facade.integration;

import org.springframework.stereotype.Component;

@Component
public class GenericTransporterDtoHelperServiceIntegration extends AbstractTransporterDtoHelperServiceIntegration {

}
