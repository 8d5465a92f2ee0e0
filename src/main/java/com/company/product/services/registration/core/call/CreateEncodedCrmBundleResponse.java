package com.company.product.services.registration.core.call;

/**
 * Result of building an encoded registration bundle; setters return this so both fields can be set in one
 * chained expression.
 */
public class CreateEncodedCrmBundleResponse {
    private String bundleFileContents;
    private String key;

    public String getBundleFileContents() {
        return bundleFileContents;
    }

    public CreateEncodedCrmBundleResponse setBundleFileContents(String bundleFileContents) {
        this.bundleFileContents = bundleFileContents;
        return this;
    }

    public String getKey() {
        return key;
    }

    public CreateEncodedCrmBundleResponse setKey(String key) {
        this.key = key;
        return this;
    }
}
