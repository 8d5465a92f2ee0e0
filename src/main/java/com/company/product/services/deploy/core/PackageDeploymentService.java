/*
 * Contract for remote package work on a host: detecting an installed product, deploying, detecting
 * or injecting the pre-shared key, uninstalling, and removing a certificate file. Every operation
 * signals failure with PackageDeploymentServiceException.
 */
package com.company.product.services.deploy.core;

import com.company.product.services.deploy.core.call.ClearCertificateRequest;
import com.company.product.services.deploy.core.call.ClearCertificateResponse;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;

/**
 * Installs, detects and removes this program's packages on remote hosts, over SSH for Linux and
 * over the Windows shares (CIFS) for Windows.
 */
public interface PackageDeploymentService {

    /**
     * How the host is reached. The implementation treats an endpoint as a share target when either
     * this is CIFS or its OS is WINDOWS.
     */
    enum ENDPOINT_TYPE {
        SSH,
        CIFS
    }

    enum OS {
        LINUX,
        WINDOWS
    }

    enum TARGET {
        TRANSPORTER,
        AWS_TRANSPORTER,
        PHYSICAL_TRANSPORTER
    }

    SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws PackageDeploymentServiceException;

    DeployPackageResponse deploy(DeployPackageRequest request) throws PackageDeploymentServiceException;

    /**
     * Answers the existing key, or writes a new one unless the request only detects.
     */
    DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws PackageDeploymentServiceException;

    void uninstall(UninstallPackageRequest request) throws PackageDeploymentServiceException;

    /**
     * In the implementation, removing a file that is already absent counts as success, since it
     * uses rm -f.
     */
    ClearCertificateResponse clearCertificate(ClearCertificateRequest request) throws PackageDeploymentServiceException;
}
