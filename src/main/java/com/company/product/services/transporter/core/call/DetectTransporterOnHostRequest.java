/*
 * Holds a host, a key and a proxy transporter that are fixed at construction, plus one mutable
 * quickDetection flag that a chained setter switches.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class DetectTransporterOnHostRequest {

    private final String host;
    private final String key;
    private final TransporterHost proxyTransporter;
    /**
     * The explicit false matches Java's default for boolean, so callers opt in with
     * setQuickDetection(true).
     */
    private       boolean quickDetection = false;

    public String getHost() {
        return host;
    }

    public String getKey() {
        return key;
    }

    public TransporterHost getProxyTransporter() {
        return proxyTransporter;
    }

    public boolean isQuickDetection() {
        return quickDetection;
    }

    public DetectTransporterOnHostRequest(
        final String host,
        final String key,
        TransporterHost proxyTransporter
    ) {
        this.host = host;
        this.key = key;
        this.proxyTransporter = proxyTransporter;
    }

    public DetectTransporterOnHostRequest setQuickDetection(boolean quickDetection) {
        this.quickDetection = quickDetection;

        return this;
    }
}
