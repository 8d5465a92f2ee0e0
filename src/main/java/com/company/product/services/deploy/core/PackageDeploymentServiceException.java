/*
 * Checked failure of the deployment service that can carry the exit code of a remote command. Only
 * the (message, exitCode) constructor sets that code; every other form leaves it at 0.
 */
package com.company.product.services.deploy.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of a remote package deployment. The exit code is the one the remote installer returned,
 * or 0 when the failure did not come from the installer.
 */
public class PackageDeploymentServiceException extends GenericServiceException {

    /**
     * Exit code of the installer when the folder it mounts the package on is not empty.
     */
    public static final int MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE = 32;

    /**
     * A non-zero value marks a failed remote command. detectOrInjectKey turns such an exception
     * into a FAILURE response instead of rethrowing it.
     */
    private int exitCode;

    public PackageDeploymentServiceException() {
    }

    public PackageDeploymentServiceException(String message) {
        super(message);
    }

    public PackageDeploymentServiceException(String message, int exitCode) {
        super(message);
        this.exitCode = exitCode;
    }

    public PackageDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PackageDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    public int getExitCode() {
        return exitCode;
    }
}
