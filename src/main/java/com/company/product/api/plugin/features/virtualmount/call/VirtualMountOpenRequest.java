package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountOpenRequest extends Request {
    private boolean scanForApplicationDatabases;
    private FlrConstants.APP_TYPE applicationType;
    @ToString.Exclude
    private ItemProgressListener progressListener;
    private String requestId;

    public VirtualMountOpenRequest(boolean scanForApplicationDatabases, FlrConstants.APP_TYPE applicationType, ItemProgressListener progressListener,
                                   String requestId) {
        this.scanForApplicationDatabases = scanForApplicationDatabases;
        this.applicationType = applicationType;
        this.progressListener = progressListener;
        this.requestId = requestId;
    }
}
