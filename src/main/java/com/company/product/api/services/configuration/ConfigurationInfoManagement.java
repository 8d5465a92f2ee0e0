/*
 * Answers two queries: which parts of the product are configured, and the installation's version
 * and operating system. Both calls throw the checked ConfigurationInfoManagementException.
 */
package com.company.product.api.services.configuration;

import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;

/**
 * Remote API of ConfigurationInfoFacade; the facade implements it.
 */
public interface ConfigurationInfoManagement {

    ProductConfigurationResponseDto getProductConfiguration() throws ConfigurationInfoManagementException;

    ProductInstanceInfoDto getInstanceInfo() throws ConfigurationInfoManagementException;
}
