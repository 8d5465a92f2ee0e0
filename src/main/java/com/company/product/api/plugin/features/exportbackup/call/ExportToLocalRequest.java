/*
 * An export request for ExportBackupService.exportToLocal that names a plain path instead of a
 * share folder. Its toString adds the path to the base fields.
 */
package com.company.product.api.plugin.features.exportbackup.call;

import com.company.product.api.plugin.features.exportbackup.ExportBackupConstants;
import com.company.product.api.plugin.features.exportbackup.call.util.ExportProgressListener;
import com.company.product.api.plugin.features.exportbackup.model.ExportSource;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Exports to a folder on the transporter's host.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class ExportToLocalRequest extends CommonExportRequest {
    /**
     * Kept as a plain string and not checked here, so an empty or null path reaches the service
     * unchanged.
     */
    private String path;

    public ExportToLocalRequest(String requestUuid, ExportSource exportSource, ExportBackupConstants.EXPORT_FORMAT format, String path,
                                ExportProgressListener listener) {
        super(requestUuid, exportSource, format, listener);
        this.path = path;
    }
}
