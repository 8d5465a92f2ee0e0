/*
 * Wraps the SshConnectionInfo from which connectToSsh takes host, port, credentials, retry count
 * and both timeouts.
 */
package com.company.product.services.deploy.ssh.call;

import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;

public class ConnectRequest {
    private final SshConnectionInfo connectionInfo;

    public ConnectRequest(SshConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public SshConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }
}
