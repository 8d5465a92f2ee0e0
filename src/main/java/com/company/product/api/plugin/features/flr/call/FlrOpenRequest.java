/*
 * The arguments for opening a file level session: whether to scan and for which application, a
 * timeout in seconds, a progress listener and the original drive uuids.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Mounts the disks of the savepoint, and looks for the databases of the application when asked to.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class FlrOpenRequest extends Request {
    private boolean scanForApplicationDatabases;
    private FlrConstants.APP_TYPE applicationType;
    private int operationTimeoutSeconds;
    @ToString.Exclude
    private ItemProgressListener progressListener;
    private List<String> originalDriveUuids;

    public FlrOpenRequest(Boolean scanForApplicationDatabases, FlrConstants.APP_TYPE applicationType, int operationTimeoutSeconds,
                          ItemProgressListener progressListener, List<String> originalDriveUuids) {
        // Takes a Boolean so callers may pass null. Boolean.TRUE.equals turns both null and FALSE
        // into false, so only TRUE enables the scan; for example, new FlrOpenRequest(null, ...)
        // leaves scanForApplicationDatabases false.
        this.scanForApplicationDatabases = Boolean.TRUE.equals(scanForApplicationDatabases);
        this.applicationType = applicationType;
        this.operationTimeoutSeconds = operationTimeoutSeconds;
        this.progressListener = progressListener;
        this.originalDriveUuids = originalDriveUuids;
    }
}
