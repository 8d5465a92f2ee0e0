/*
 * Holds just a host and key material, with no user name or port fields; both setters store the
 * value as given and return this.
 */
package com.company.product.services.backup.volume.call;

public class IsOsAccessibleRequest {
    private String host;
    private String keyMaterial;

    public String getHost() {
        return host;
    }

    public IsOsAccessibleRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getKeyMaterial() {
        return keyMaterial;
    }

    public IsOsAccessibleRequest setKeyMaterial(String keyMaterial) {
        this.keyMaterial = keyMaterial;
        return this;
    }

}
