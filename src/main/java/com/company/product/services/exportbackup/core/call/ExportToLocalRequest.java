package com.company.product.services.exportbackup.core.call;

/**
 * Export to local directory.
 */
public class ExportToLocalRequest extends ExportToFolderRequest {
}
