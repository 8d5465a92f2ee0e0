/*
 * Carries the outcome of a physical discovery: a DISCOVER_RESULT value from
 * TransporterDiscoveryService, a transporter host record and an X.509 certificate. Setters return
 * this so a reply can be built in one chain, and each field stays null until set, so readers
 * should allow for null on any of them.
 */
package com.company.product.services.transporter.discovery.call;

import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.security.cert.X509Certificate;

public class DiscoverPhysicalTransporterResponse {

    private TransporterDiscoveryService.DISCOVER_RESULT result;
    private TransporterHost existingTransporter;
    /**
     * Standard java.security certificate type; nothing here checks or parses it.
     */
    private X509Certificate certificate;

    public TransporterDiscoveryService.DISCOVER_RESULT getResult() {
        return result;
    }

    public DiscoverPhysicalTransporterResponse setResult(TransporterDiscoveryService.DISCOVER_RESULT result) {
        this.result = result;
        return this;
    }

    public TransporterHost getExistingTransporter() {
        return existingTransporter;
    }

    public DiscoverPhysicalTransporterResponse setExistingTransporter(TransporterHost existingTransporter) {
        this.existingTransporter = existingTransporter;
        return this;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public DiscoverPhysicalTransporterResponse setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
        return this;
    }
}
