/*
 * An export request to an NFS folder, passed to ExportBackupService.exportToNfs. Its toString
 * prints the base fields through callSuper, followed by the folder.
 */
package com.company.product.api.plugin.features.exportbackup.call;

import com.company.product.api.plugin.features.exportbackup.ExportBackupConstants;
import com.company.product.api.plugin.features.exportbackup.call.util.ExportProgressListener;
import com.company.product.api.plugin.features.exportbackup.model.ExportSource;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class ExportToNfsRequest extends CommonExportRequest {
    /**
     * Typed as PluginNfsFolder, so a CIFS folder cannot be passed here; the constructor sets it
     * after the base fields.
     */
    private PluginNfsFolder folder;

    public ExportToNfsRequest(String requestUuid, ExportSource exportSource, ExportBackupConstants.EXPORT_FORMAT format, PluginNfsFolder folder,
                              ExportProgressListener listener) {
        super(requestUuid, exportSource, format, listener);
        this.folder = folder;
    }
}
