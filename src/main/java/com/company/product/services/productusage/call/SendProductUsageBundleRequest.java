/*
 * Wraps the bundle file to send in a request that extends AsyncSupportedRequest; the file is set
 * at construction and has no setter.
 */
package com.company.product.services.productusage.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import java.io.File;

public class SendProductUsageBundleRequest extends AsyncSupportedRequest {
    private File bundleFile;

    public SendProductUsageBundleRequest(File bundleFile) {
        this.bundleFile = bundleFile;
    }

    public File getBundleFile() {
        return bundleFile;
    }
}
