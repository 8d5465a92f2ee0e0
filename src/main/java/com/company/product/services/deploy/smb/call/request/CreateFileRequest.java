/*
 * SMB request to create a file at a path on the host passed to the superclass; the path is fixed
 * once built.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

public class CreateFileRequest extends AbstractSmbRequest {
    private final String path;

    public CreateFileRequest(HostInfo hostInfo, String path) {
        super(hostInfo);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
