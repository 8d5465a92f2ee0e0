/*
 * Holds the same four inputs as the deploy request, namely target host, progress listener,
 * username and password, but as its own type for upgrades. Setters return this for chaining, and
 * unset fields stay null.
 */
package com.company.product.services.transporter.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class UpgradeWindowsTransporterRequest {

    private TransporterHost transporterHost;
    private ProgressListener progressListener;

    private String username;
    private String password;

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    /**
     * Setter parameter is named host but fills this field.
     */
    public UpgradeWindowsTransporterRequest setTransporterHost(TransporterHost host) {
        this.transporterHost = host;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public UpgradeWindowsTransporterRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public UpgradeWindowsTransporterRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public UpgradeWindowsTransporterRequest setPassword(String password) {
        this.password = password;
        return this;
    }
}
