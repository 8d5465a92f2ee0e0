/*
 * Declares the one operation the local and SSH runners share: take a request, run its command, and
 * return the exit code and output.
 */
package com.company.product.utils.command;

import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;

import java.io.IOException;

/**
 * Runs shell commands, locally or on a remote host. A command that runs out of time fails with
 * an IOException.
 */
public interface CommandExecutor {
    ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException;
}
