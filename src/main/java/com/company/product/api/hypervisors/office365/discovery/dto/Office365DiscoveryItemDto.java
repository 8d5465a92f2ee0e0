/*
 * Extends the common discovery item with a tenant's application settings, SharePoint user, chosen
 * services and the three option flags.
 */
package com.company.product.api.hypervisors.office365.discovery.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An added tenant as the inventory shows it. Secrets and passwords are never sent back.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Office365DiscoveryItemDto extends DiscoveryItemDto {
    private String tenantId;
    private String clientId;
    /**
     * Shows whether the application signs in with a secret or with the certificate named by
     * clientCertificateVid.
     */
    private ApiConstants.OFFICE365_AUTH_TYPE authType;
    private String clientCertificateVid;
    private String username;
    private List<ApiConstants.OFFICE365_DISCOVERY_SERVICE> discoveryServices;
    private boolean permissionsAutoGranted;
    private boolean enabledMfa;
    private boolean enabledTeamsExportApi;
}
