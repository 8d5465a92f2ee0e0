/*
 * Holds the result of fetching an event bundle: a uuid, the bundle file contents as a String, and
 * a key. Each setter returns this, so a response can be built in one chained expression.
 */
package com.company.product.services.home.event.core.call;

public class GetFirstEncodedEventBundleResponse {

    private String uuid;
    private String bundleFileContents;
    private String key;

    public String getUuid() {
        return uuid;
    }

    public GetFirstEncodedEventBundleResponse setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getBundleFileContents() {
        return bundleFileContents;
    }

    public GetFirstEncodedEventBundleResponse setBundleFileContents(String bundleFileContents) {
        this.bundleFileContents = bundleFileContents;
        return this;
    }

    public String getKey() {
        return key;
    }

    public GetFirstEncodedEventBundleResponse setKey(String key) {
        this.key = key;
        return this;
    }
}
