/*
 * The base for the three export destinations. It holds the request uuid, the savepoint source, the
 * image format and a progress listener; subclasses add only where to write.
 */
package com.company.product.api.plugin.features.exportbackup.call;

import com.company.product.api.plugin.features.exportbackup.ExportBackupConstants;
import com.company.product.api.plugin.features.exportbackup.call.util.ExportProgressListener;
import com.company.product.api.plugin.features.exportbackup.model.ExportSource;
import com.company.product.api.plugin.features.itemrestore.call.Request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Exports the disks of one savepoint.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public abstract class CommonExportRequest extends Request {
    private String requestUuid;
    private ExportSource exportSource;
    private ExportBackupConstants.EXPORT_FORMAT format;
    /**
     * Left out of toString, so logging a request does not print the listener object.
     */
    @ToString.Exclude
    private ExportProgressListener listener;

    /**
     * Protected, so only subclasses build it; all four values can still be replaced later through
     * the chained setters.
     */
    protected CommonExportRequest(String requestUuid, ExportSource exportSource, ExportBackupConstants.EXPORT_FORMAT format,
                                  ExportProgressListener listener) {
        this.requestUuid = requestUuid;
        this.exportSource = exportSource;
        this.format = format;
        this.listener = listener;
    }
}
