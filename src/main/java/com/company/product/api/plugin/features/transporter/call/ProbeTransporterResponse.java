/*
 * Result of probing a transporter: whether it is available, its uuid, BIOS serial number, version,
 * fingerprint and certificate, and what it can do. The certificate is left out of toString.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;

import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A transporter that answered is available and reports its identity and certificate; otherwise the
 * response names the connection error.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class ProbeTransporterResponse {
    /**
     * Stays false unless a setter sets it, so a response built from an error always reads as
     * unavailable.
     */
    private boolean available;
    private TransporterConstants.TRANSPORTER_CONNECTION_ERROR transporterError;
    private String uuid;
    private String biosSerialNumber;
    private String version;
    private String fingerprint;
    @ToString.Exclude
    private X509Certificate certificate;
    private CapabilityInfo capabilityInfo;

    public ProbeTransporterResponse() {
    }

    /**
     * Sets only the error; the identity fields stay null and available stays false.
     */
    public ProbeTransporterResponse(TransporterConstants.TRANSPORTER_CONNECTION_ERROR transporterError) {
        this.transporterError = transporterError;
    }
}
