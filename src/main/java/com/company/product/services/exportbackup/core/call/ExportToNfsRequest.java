package com.company.product.services.exportbackup.core.call;

/**
 * Export to NFS directory.
 */
public class ExportToNfsRequest extends ExportToFolderRequest {
}
