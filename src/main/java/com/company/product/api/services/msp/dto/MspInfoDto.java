/*
 * Details of the MSP as stored on this installation: host, port, username, contact fields and a
 * connection flag. It carries no password.
 */
package com.company.product.api.services.msp.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The MSP this installation is a remote tenant of.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MspInfoDto {
    private String host;
    private Integer port;
    private String username;
    private String contactEmail;
    private String contactPhone;
    private String website;
    /**
     * A primitive boolean, so Lombok generates isConnected() and the value is false by default.
     */
    private boolean connected;
}
