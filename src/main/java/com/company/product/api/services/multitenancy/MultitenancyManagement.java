/*
 * Declares the MSP side of the link, which is called by remote tenants. Authorization, certificate
 * fetch and MSP info all take the same CheckRemoteTenantAuthorizationRequest, so each of them is
 * checked with the same credentials. Removal takes its own request type.
 */
package com.company.product.api.services.multitenancy;

import com.company.product.api.services.multitenancy.remotetenant.call.AskRemoveRemoteTenant;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.api.services.multitenancy.remotetenant.call.GetMspInfoResponse;

/**
 * Remote API of the MSP for its remote tenants: a standalone installation checks its credentials,
 * fetches the MSP certificate and details, and asks to be forgotten.
 */
public interface MultitenancyManagement {

    CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException;

    /**
     * Returns the same DTO as checkRemoteAuthorization, so callers tell the two outcomes apart by
     * what the DTO holds.
     */
    CheckRemoteTenantAuthorizationResponseDto connectAndGetCertificate(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException;

    GetMspInfoResponse getMspInfo(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException;

    void askRemoveRemoteTenant(AskRemoveRemoteTenant request) throws MultitenancyManagementException;
}
