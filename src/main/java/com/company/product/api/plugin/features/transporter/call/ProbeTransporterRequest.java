/*
 * Holds how hard to try when probing a transporter: retries, connect and write timeouts, and the
 * pause between retries. Built only through the builder, which fills any field left unset with the
 * default shown.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Probes a transporter. Unset values take the defaults below.
 */
@Getter
@Builder
@ToString
public class ProbeTransporterRequest {

    /**
     * A quicker set of values than the defaults: one retry, 5 s connect and write timeouts and 1 s
     * between retries, against the defaults of 60 s timeouts and 5 s between retries.
     */
    public static final int RETRY_FOR_QUICK_DETECTION = 1;
    public static final int TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION = 5 * 1000;
    public static final int WRITE_TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION = 5 * 1000;
    public static final int RETRY_INTERVAL_IN_MILLISECONDS_FOR_QUICK_DETECTION = 1000;

    private TransporterHostInfo transporter;
    @Builder.Default
    private int retries = 1;
    @Builder.Default
    private int timeoutInMilliseconds = 60 * 1000;
    @Builder.Default
    private int writeTimeoutInMilliseconds = 60 * 1000;
    @Builder.Default
    private int retryIntervalInMilliseconds = 5 * 1000;
}
