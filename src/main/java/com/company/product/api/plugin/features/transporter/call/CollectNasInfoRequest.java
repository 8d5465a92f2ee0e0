/*
 * Carries what a transporter needs to mount one NAS share and read it: the transporter to ask, the
 * share's host name and path, the protocol, the credentials and any extra mount options. The
 * request is filled through chained setters, and toString leaves out the password.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks a transporter to mount a NAS share and read what it holds.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class CollectNasInfoRequest {
    private TransporterHostInfo transporterHostInfo;
    private String hostName;
    private CONNECTION_TYPE connectionType;
    private String path;
    private String username;
    @ToString.Exclude
    private String password;
    private String advancedMountOptions;

    /**
     * CIFS and NFS are the only protocols a request can name.
     */
    public enum CONNECTION_TYPE {
        CIFS,
        NFS
    }
}
