/*
 * Input to Office365Discovery.create and the base of the update request.
 */
package com.company.product.api.hypervisors.office365.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A tenant to add: its name in the inventory, the application (client id with a secret or a
 * certificate), the SharePoint user and the services to discover.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateOffice365DiscoveryItemRequestDto {
    private String name;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    /**
     * Decides whether clientSecret or clientCertificateVid authenticates the application.
     */
    private ApiConstants.OFFICE365_AUTH_TYPE authType;
    private String clientCertificateVid;
    private String username;
    private String password;
    private List<ApiConstants.OFFICE365_DISCOVERY_SERVICE> discoveryServices;
    /**
     * These three flags are primitives, so each reads false unless it is set.
     */
    private boolean permissionsAutoGranted;
    private boolean enabledMfa;
    private boolean enabledTeamsExportApi;
}
