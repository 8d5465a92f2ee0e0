/*
 * Adapts the SSH communication service to the command runner interface and passes each request
 * straight through.
 */
package com.company.product.utils.command;

import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.exception.TimeoutException;

import java.io.IOException;

/**
 * Runs the commands over the SSH connection the request carries.
 */
public class SshCommandExecutor implements CommandExecutor {

    private final RemoteConsoleCommunicationService ssh;

    public SshCommandExecutor(RemoteConsoleCommunicationService ssh) {
        this.ssh = ssh;
    }

    @Override
    public ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException {
        try {
            return ssh.execCmd(request);
        } catch (TimeoutException e) {
            throw new IOException(e);
        }
    }
}
