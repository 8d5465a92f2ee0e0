package com.company.product.utils.command;

import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;

/**
 * Runs shell commands, locally or on a remote host.
 */
public interface CommandExecutor {
    ExecuteResponse execCmd(ExecuteRequest request) throws Exception;
}
