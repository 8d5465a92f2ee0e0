/*
 * Input for physically discovering a transporter: the host to probe, a listener for progress, two
 * flags and an optional proxy host. Host and listener are fixed by the constructors and have no
 * setters, while the proxy host is the only field that can change afterwards.
 */
package com.company.product.services.transporter.discovery.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class DiscoverPhysicalTransporterRequest {

    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    /**
     * Both flags default to false, so the two-argument constructor leaves them off and only the
     * four-argument constructor can turn them on.
     */
    private boolean useKeyForTransporter = false;
    private boolean acceptAllCertificateForTransporter = false;
    /**
     * Neither constructor sets this; it stays null unless setProxyTransporterHost is called.
     */
    private TransporterHost proxyTransporterHost;

    public DiscoverPhysicalTransporterRequest(TransporterHost transporterHost, ProgressListener progressListener) {
        this.transporterHost = transporterHost;
        this.progressListener = progressListener;
    }

    public DiscoverPhysicalTransporterRequest(
            TransporterHost transporterHost,
            ProgressListener progressListener,
            boolean useKeyForTransporter,
            boolean acceptAllCertificateForTransporter) {
        this.transporterHost = transporterHost;
        this.progressListener = progressListener;
        this.useKeyForTransporter = useKeyForTransporter;
        this.acceptAllCertificateForTransporter = acceptAllCertificateForTransporter;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * Boolean getters use the get prefix rather than is.
     */
    public boolean getUseKeyForTransporter() {
        return useKeyForTransporter;
    }

    public boolean getAcceptAllCertificateForTransporter() {
        return acceptAllCertificateForTransporter;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    /**
     * Returns void, unlike the chaining setters elsewhere in this package, so it cannot sit in a
     * builder chain.
     */
    public void setProxyTransporterHost(TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;
    }
}
