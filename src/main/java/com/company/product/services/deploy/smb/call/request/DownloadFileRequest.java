/*
 * SMB request to download one or more files, by path, from the host passed to the superclass.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

public class DownloadFileRequest extends AbstractSmbRequest {
    private final String[] paths;

    public DownloadFileRequest(HostInfo hostInfo, String[] paths) {
        super(hostInfo);
        // The caller's array is kept as the same object.
        this.paths = paths;
    }

    public String[] getPaths() {
        return paths;
    }
}
