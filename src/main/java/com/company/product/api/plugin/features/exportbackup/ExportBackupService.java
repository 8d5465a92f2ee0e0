/*
 * Exports savepoint disks through three entry points, each taking the request subclass for its
 * destination: a local path, a CIFS folder or an NFS folder. Every call reports failure as
 * GenericException. testShareConnection checks a folder from a given transporter host, and can be
 * run before an export to that same folder.
 */
package com.company.product.api.plugin.features.exportbackup;

import com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest;
import com.company.product.api.plugin.features.exportbackup.call.ExportToLocalRequest;
import com.company.product.api.plugin.features.exportbackup.call.ExportToNfsRequest;
import com.company.product.api.plugin.features.repository.model.PluginFolder;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;

/**
 * Writes the disks of a savepoint as disk image files to a local folder or a share.
 */
public interface ExportBackupService {

    void exportToLocal(ExportToLocalRequest request) throws GenericException;

    void exportToCifs(ExportToCifsRequest request) throws GenericException;

    void exportToNfs(ExportToNfsRequest request) throws GenericException;

    /**
     * Throws when the transporter cannot write to the folder.
     */
    void testShareConnection(TransporterHostInfo transporterHost, PluginFolder folder) throws GenericException;
}
