/*
 * Request of open, prepare and mount. It says whether to scan for application databases and of
 * what type, where to report progress, and which request it belongs to. The progress listener is
 * left out of toString.
 */
package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountOpenRequest extends Request {
    /**
     * Both stay at false and null when the mount constructor is used.
     */
    private boolean scanForApplicationDatabases;
    private FlrConstants.APP_TYPE applicationType;
    @ToString.Exclude
    private ItemProgressListener progressListener;
    private String requestId;
    /**
     * The disks a mount mounts, by uuid; a prepare leaves it null.
     */
    private List<String> selectedDisks;

    /**
     * Leaves selectedDisks null, as a prepare needs.
     */
    public VirtualMountOpenRequest(boolean scanForApplicationDatabases, FlrConstants.APP_TYPE applicationType, ItemProgressListener progressListener,
                                   String requestId) {
        this.scanForApplicationDatabases = scanForApplicationDatabases;
        this.applicationType = applicationType;
        this.progressListener = progressListener;
        this.requestId = requestId;
    }

    /**
     * Mounts the selected disks of the request that prepared them.
     */
    public VirtualMountOpenRequest(ItemProgressListener progressListener, String requestId, List<String> selectedDisks) {
        this.progressListener = progressListener;
        this.requestId = requestId;
        this.selectedDisks = selectedDisks;
    }
}
