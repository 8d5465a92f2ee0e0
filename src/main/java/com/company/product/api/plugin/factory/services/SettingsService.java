/*
 * A read-only view of host configuration: endpoint and transporter timeouts, plus switches for
 * certificate trust, preshared keys and snapshot fallback.
 */
package com.company.product.api.plugin.factory.services;

/**
 * Host settings a plugin reads while it works.
 */
public interface SettingsService {

    /**
     * Returns a boxed Integer, unlike the int transporter minimums, so callers must allow for
     * null.
     */
    Integer getInitEndpointTimeout();

    boolean isPresharedKeyEnabled();

    boolean isTrustExpiredSelfSignedCertEnabled();

    boolean isTrustNotYetValidSelfSignedCertEnabled();

    boolean isAcceptAllTransporterCertificate();

    boolean isForceNormalSnapshotOnQuiescedFailure();

    int getTransporterMinConnectTimeout();

    int getTransporterMinWriteTimeout();

    int getTransporterMinIdleTimeout();

    Integer getVmwareApiTaskTimeOut();
}
