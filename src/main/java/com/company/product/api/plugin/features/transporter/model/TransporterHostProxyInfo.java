/*
 * The transporter through which another transporter is reached: its host and port, and its key and
 * fingerprint, which are left out of toString. It is linked from TransporterHostInfo.
 */
package com.company.product.api.plugin.features.transporter.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The proxy transporter through which a transporter is reached.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class TransporterHostProxyInfo {
    private String host;
    private Integer port;
    @ToString.Exclude
    private byte[] key;
    @ToString.Exclude
    private byte[] fingerprint;

    /**
     * Stores all four values as given; the arrays are not copied.
     */
    public TransporterHostProxyInfo(String host, Integer port, byte[] key, byte[] fingerprint) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.fingerprint = fingerprint;
    }
}
