/*
 * Extends the transporter host description with an SSH port that has only a getter, so the port is
 * fixed once constructed. Two constructors mirror the parent's two forms, one taking a password
 * and one taking a private key. Both pass everything except the SSH port to the parent, with null
 * in the argument just before proxyTransporter.
 */
package com.company.product.api.plugin.plugins.physical.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.EndpointInfo;

import lombok.Getter;

/**
 * The transporter installed on a physical machine, with the machine's SSH port.
 */
@Getter
public class PhysicalTransporterHostInfo extends TransporterHostInfo implements EndpointInfo {

    private Integer sshPort;

    public PhysicalTransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd, Integer loadFactor,
                                       String username, String password, TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint,
                                       Integer sshPort, Boolean proxyTransporter) {
        // Password form: the parent receives null in the slot that comes just before
        // proxyTransporter.
        super(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, username, password, loggingLevel, key, fingerprint, null, proxyTransporter);
        // Assigned after super, since Java requires the parent constructor call to come first; a
        // null port is not checked and stays null.
        this.sshPort = sshPort;
    }

    public PhysicalTransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd, Integer loadFactor,
                                       String username, char[] privateKey, String keyPassword, TransporterConstants.LOGGING_LEVEL loggingLevel,
                                       byte[] key, byte[] fingerprint, Integer sshPort, Boolean proxyTransporter) {
        // Key form: the private key arrives as a char array together with keyPassword, and the
        // same null goes to the parent just before proxyTransporter.
        super(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, username, privateKey, keyPassword, loggingLevel, key, fingerprint, null,
              proxyTransporter);
        // Assigned after super, as in the password form; a null port is accepted as is.
        this.sshPort = sshPort;
    }
}
