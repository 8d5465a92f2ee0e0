/*
 * Holds an encoded usage bundle's file contents and key as two strings; each setter stores its
 * value and returns this, so calls can be chained.
 */
package com.company.product.services.productusage.call;

public class CreateEncodedProductUsageBundleResponse {
    private String bundleFileContents;
    private String key;

    public String getBundleFileContents() {
        return bundleFileContents;
    }

    public CreateEncodedProductUsageBundleResponse setBundleFileContents(String bundleFileContents) {
        this.bundleFileContents = bundleFileContents;
        return this;
    }

    public String getKey() {
        return key;
    }

    public CreateEncodedProductUsageBundleResponse setKey(String key) {
        this.key = key;
        return this;
    }
}
