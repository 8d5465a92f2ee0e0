/*
 * An immutable description of the proxy transporter: its host and port plus its key and
 * fingerprint bytes, read through Lombok getters. The arrays are kept as passed in.
 */
package com.company.product.services.deploy.core.dto;

import lombok.Getter;

/**
 * The proxy transporter through which a host is reached.
 */
@Getter
public class TransporterHostProxyInfoDto {
    private final String host;
    private final Integer port;
    private final byte[] key;
    private final byte[] fingerprint;

    public TransporterHostProxyInfoDto(String host, Integer port, byte[] key, byte[] fingerprint) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.fingerprint = fingerprint;
    }
}
