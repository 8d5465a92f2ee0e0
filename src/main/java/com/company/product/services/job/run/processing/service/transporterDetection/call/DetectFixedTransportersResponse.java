/*
 * Carries the result of detecting fixed transporters, in one of two forms. The failed form has
 * only the failure mark. The success form has the source, target and proxy hosts, a fixed flag for
 * each, and a flag for whether the target transporter is the same. Fields are set only in the
 * constructors and have no setters, so an instance does not change after it is built.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class DetectFixedTransportersResponse {

    private boolean failed;

    private TransporterHost sTransporterHost;
    private TransporterHost tTransporterHost;
    private TransporterHost proxyTransporterHost;

    private boolean sTransporterFixed;
    private boolean tTransporterFixed;
    private boolean proxyTransporterFixed;

    private boolean isTargetTransporterSame;

    /**
     * The failed form leaves every host null and every flag false, so check isFailed before
     * reading the hosts.
     */
    public DetectFixedTransportersResponse() {
        this.failed = true;
    }

    /**
     * Seven positional arguments, four of them booleans; swapping two flags still compiles, so
     * keep the order host s, t, proxy, then their flags, then the same-target flag.
     */
    public DetectFixedTransportersResponse(TransporterHost sTransporterHost, TransporterHost tTransporterHost, TransporterHost proxyTransporterHost,
            boolean sTransporterFixed, boolean tTransporterFixed, boolean proxyTransporterFixed, boolean isTargetTransporterSame) {
        this.failed = false;
        this.sTransporterHost = sTransporterHost;
        this.tTransporterHost = tTransporterHost;
        this.proxyTransporterHost = proxyTransporterHost;
        this.sTransporterFixed = sTransporterFixed;
        this.tTransporterFixed = tTransporterFixed;
        this.proxyTransporterFixed = proxyTransporterFixed;
        this.isTargetTransporterSame = isTargetTransporterSame;
    }

    public TransporterHost getsTransporterHost() {
        return sTransporterHost;
    }

    public TransporterHost gettTransporterHost() {
        return tTransporterHost;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    public boolean issTransporterFixed() {
        return sTransporterFixed;
    }

    public boolean istTransporterFixed() {
        return tTransporterFixed;
    }

    public boolean isProxyTransporterFixed() {
        return proxyTransporterFixed;
    }

    public boolean isTargetTransporterSame() {
        return isTargetTransporterSame;
    }

    public boolean isFailed() {
        return failed;
    }
}
