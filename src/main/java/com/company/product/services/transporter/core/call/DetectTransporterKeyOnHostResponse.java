/*
 * Result of a key lookup: whether the key is present on the host, and the key string. Both are set
 * by chained setters; presentOnHost reads false and key reads null until set, and nothing ties the
 * two together.
 */
package com.company.product.services.transporter.core.call;

public class DetectTransporterKeyOnHostResponse {

    private boolean presentOnHost;
    private String  key;

    public DetectTransporterKeyOnHostResponse() {
    }

    public DetectTransporterKeyOnHostResponse setPresentOnHost(
        final boolean presentOnHost
    ) {
        this.presentOnHost = presentOnHost;

        return this;
    }

    public DetectTransporterKeyOnHostResponse setKey(String key) {
        this.key = key;

        return this;
    }

    public boolean isPresentOnHost() {
        return presentOnHost;
    }

    public String getKey() {
        return key;
    }
}
