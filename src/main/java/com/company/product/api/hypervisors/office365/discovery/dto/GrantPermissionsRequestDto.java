/*
 * Input to both grant calls of Office365Discovery. It carries its own copies of the auth-type and
 * service enums, together with the accessToken from getAccessToken.
 */
package com.company.product.api.hypervisors.office365.discovery.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The application to create or extend with the permissions of the given services, signed in with
 * the access token of a tenant administrator. The enum constants match those of the service
 * request, which takes them by name.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GrantPermissionsRequestDto {

    /**
     * Adding or renaming a constant here must be mirrored in the enum that the service request
     * uses, since a name without a match cannot be converted.
     */
    public enum OFFICE365_AUTH_TYPE {
        CLIENT_SECRET, CERTIFICATE
    }

    public enum OFFICE365_DISCOVERY_SERVICE {
        EXCHANGE_ONLINE, EXCHANGE_ONLINE_GROUP, ONE_DRIVE, SHARE_POINT, TEAM
    }

    private String name;
    private String tenantId;
    private String clientId;
    private OFFICE365_AUTH_TYPE authType;
    private String clientSecret;
    private String clientCertificateVid;
    private List<OFFICE365_DISCOVERY_SERVICE> discoveryServices;
    private String accessToken;
    /**
     * The vid is carried along with the grant request.
     */
    private String vid;
}
