/*
 * Wraps one Path model object, set in the constructor and read through getPath, with no base type.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.Path;

public class CreatePathResponse {
    private Path path;

    public CreatePathResponse(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }
}
