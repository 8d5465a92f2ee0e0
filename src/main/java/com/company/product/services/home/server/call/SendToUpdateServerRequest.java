/*
 * Immutable request bundling an identifier, a file and an endpoint type, all fixed at construction
 * and read back through getters.
 */
package com.company.product.services.home.server.call;

import java.io.File;

public class SendToUpdateServerRequest {
    private String identifier;
    private File file;
    private ENDPOINT_TYPE endpointType;

    /**
     * Five possible endpoint kinds; nothing in this class branches on them, so adding a constant
     * changes only what callers can pass.
     */
    public enum ENDPOINT_TYPE {
        SUPPORT_BUNDLE,
        SUPPORT_PACKAGE,
        CRM_BUNDLE,
        EVENT_BUNDLE, PRODUCT_USAGE_BUNDLE
    }

    public SendToUpdateServerRequest(String identifier, File file, ENDPOINT_TYPE endpointType) {
        this.identifier = identifier;
        this.file = file;
        this.endpointType = endpointType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public File getFile() {
        return file;
    }

    public ENDPOINT_TYPE getEndpointType() {
        return endpointType;
    }
}
