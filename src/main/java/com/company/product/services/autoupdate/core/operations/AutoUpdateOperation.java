/*
 * Gives auto-update work its own Operation subtype, passing the name and progress listener
 * unchanged to Operation's constructor.
 */
package com.company.product.services.autoupdate.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

public class AutoUpdateOperation extends Operation {

    public AutoUpdateOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
