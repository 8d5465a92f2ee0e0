/*
 * Holds the immutable answer of a simple product detection. The two flags sit in final fields, are
 * fixed by the constructor and are read through the is-getters.
 */
package com.company.product.services.deploy.core.call;

/**
 * installed: some product of this program is installed on the host; transporterInstalled: the
 * transporter is.
 */
public class SimpleDetectProductResponse {
    private final boolean installed;
    private final boolean transporterInstalled;

    public SimpleDetectProductResponse(boolean installed, boolean transporterInstalled) {
        this.installed = installed;
        this.transporterInstalled = transporterInstalled;
    }

    public boolean isInstalled() {
        return installed;
    }

    public boolean isTransporterInstalled() {
        return transporterInstalled;
    }
}
