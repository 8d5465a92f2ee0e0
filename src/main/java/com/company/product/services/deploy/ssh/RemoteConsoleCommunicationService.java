/*
 * Declares what a deployment does on one remote host: open an authenticated connection, run
 * commands on it, and copy files to it and from it. connectToSsh comes first, because every
 * execute, upload and download request carries the Connection it returns. configureBuilder then
 * copies the login into an ExecuteRequest.Builder before commands are built from it.
 */
package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.Connection;

import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;

import java.io.IOException;

/**
 * A console on a remote host: connect, run commands, copy files. The caller closes the connection.
 */
public interface RemoteConsoleCommunicationService {

    Connection connectToSsh(ConnectRequest request) throws InterruptedException, TimeoutException, InvalidCredentialsException,
            SshCommunicationServiceException, AuthenticationMethodFailed;

    /**
     * Gives the builder the login of the connection, so that wrapped commands can use sudo.
     */
    void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder);

    /**
     * The response's success flag follows the request's own success exit codes.
     */
    ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException, TimeoutException;

    void uploadStream(UploadStreamRequest request) throws IOException;

    String downloadText(DownloadRequest request) throws IOException;
}
