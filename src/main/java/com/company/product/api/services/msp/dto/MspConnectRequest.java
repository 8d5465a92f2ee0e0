/*
 * Connection request sent to an MSP. It holds the host and port, the credentials, the tenantUuid
 * and stUuid identifiers, and the contact fields. Its setters can be chained.
 */
package com.company.product.api.services.msp.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where the MSP is and how to log in to it, with the contact details to keep.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MspConnectRequest {
    private String host;
    /**
     * An Integer wrapper, so an unset port is null, not zero.
     */
    private Integer port;
    private String username;
    private String password;
    private String tenantUuid;
    private String stUuid;
    private String name;
    private String contactEmail;
    private String contactPhone;
    private String website;
}
