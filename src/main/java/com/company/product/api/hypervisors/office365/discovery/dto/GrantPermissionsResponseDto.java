/*
 * Answer of both grant calls.
 */
package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The outcome of a grant: on success the application's credentials, else the error message.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GrantPermissionsResponseDto {
    /**
     * A primitive, so it stays false unless the grant sets it; check it before reading the
     * credential fields.
     */
    private boolean successful;
    private String errorMessage;
    private String name;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    private String clientCertificateVid;
    private String clientCertificateName;
}
