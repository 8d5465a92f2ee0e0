/*
 * Plain mutable holder for the inputs of a Windows transporter deploy: the target host, a progress
 * listener, and the login username and password. Every setter returns this, so a request can be
 * built in one chained expression. No field is checked or defaulted, so any value never set stays
 * null.
 */
package com.company.product.services.transporter.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class DeployWindowsTransporterRequest {

    /**
     * Setter parameter is named host but fills this field.
     */
    private TransporterHost transporterHost;
    private ProgressListener progressListener;

    /**
     * Username and password are set separately and never checked against each other; either may be
     * null if the caller skips its setter.
     */
    private String username;
    private String password;

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public DeployWindowsTransporterRequest setTransporterHost(TransporterHost host) {
        this.transporterHost = host;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public DeployWindowsTransporterRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public DeployWindowsTransporterRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public DeployWindowsTransporterRequest setPassword(String password) {
        this.password = password;
        return this;
    }
}
