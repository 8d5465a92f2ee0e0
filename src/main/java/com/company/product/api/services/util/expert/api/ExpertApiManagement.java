/*
 * Declares one call that returns a ServiceInfoDto for the service named by serviceName.
 */
package com.company.product.api.services.util.expert.api;

import com.company.product.api.services.util.expert.api.dto.ServiceInfoDto;

/**
 * Remote API of ExpertApiFacade; the facade implements it.
 */
public interface ExpertApiManagement {

    ServiceInfoDto getServiceInfo(String serviceName) throws ExpertApiManagementException;
}
