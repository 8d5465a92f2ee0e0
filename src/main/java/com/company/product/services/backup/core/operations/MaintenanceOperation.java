/*
 * Distinct Operation type carrying no state of its own; the constructor forwards the operation
 * name and progress listener to Operation unchanged.
 */
package com.company.product.services.backup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

public class MaintenanceOperation extends Operation
{
    public MaintenanceOperation(String operationName, ProgressListener progressListener)
    {
        super(operationName, progressListener);
    }
}
