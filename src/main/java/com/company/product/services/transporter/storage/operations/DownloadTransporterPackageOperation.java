/*
 * Operation type registered while the Windows Transporter package downloads; it only passes id,
 * name and progress listener to Operation.
 */
package com.company.product.services.transporter.storage.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

public class DownloadTransporterPackageOperation extends Operation {

    public DownloadTransporterPackageOperation(String uuid, String name, ProgressListener progressListener) {
        super(uuid, name, progressListener);
    }

}
