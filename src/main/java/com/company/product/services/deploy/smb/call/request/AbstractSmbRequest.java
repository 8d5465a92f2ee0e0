/*
 * The base of the SMB call requests: it holds the target host and its login, and each subclass
 * adds the path or paths to act on.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Paths are smb:// URLs: smb://host/share/folder/file.
 */
public abstract class AbstractSmbRequest {
    private final HostInfo hostInfo;

    protected AbstractSmbRequest(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }
}
