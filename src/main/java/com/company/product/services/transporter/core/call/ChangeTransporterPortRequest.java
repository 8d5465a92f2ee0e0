/*
 * Names a transporter host, the port to move it to and SSH connection details. As an
 * AsyncSupportedRequest subclass it also carries whatever that base class holds. Setters return
 * this so calls can chain.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class ChangeTransporterPortRequest extends AsyncSupportedRequest {

    private TransporterHost    transporter;
    /**
     * Primitive int, so an unset port reads 0; nothing here checks that it lies in the 1 to 65535
     * range.
     */
    private int                newPort;
    private SshConnectionInfo  connectionInfo;

    public ChangeTransporterPortRequest setTransporter(
        final TransporterHost transporter
    ) {
        this.transporter = transporter;

        return this;
    }

    public ChangeTransporterPortRequest setNewPort(
        final int newPort
    ) {
        this.newPort = newPort;

        return this;
    }

    public ChangeTransporterPortRequest setConnectionInfo(
        final SshConnectionInfo connectionInfo
    ) {
        this.connectionInfo = connectionInfo;

        return this;
    }

    public TransporterHost getTransporter() {
        return transporter;
    }

    public int getNewPort() {
        return newPort;
    }

    public SshConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }
}
