/*
 * Reads the current server certificate and intermediate certificate as SSLCertificateDto, installs
 * a new certificate from files and a private key password, and reports the installation through
 * getInstallState and dismissState. Unlike the other calls, getInstallState declares no checked
 * exception.
 */
package com.company.product.api.services.sslcertificate;

import com.company.product.api.services.sslcertificate.dto.InstallStateDto;
import com.company.product.api.services.sslcertificate.dto.SSLCertificateDto;

import java.io.File;

/**
 * Remote API of the SSL certificate of the web server.
 */
public interface SSLCertificateManagement {

    SSLCertificateDto getCurrentCertificate() throws SSLCertificateManagementException;

    SSLCertificateDto getCurrentIntermediateCertificate() throws SSLCertificateManagementException;

    void installNewCertificate(String privateKeyPassword, File[] files) throws SSLCertificateManagementException;

    void dismissState() throws SSLCertificateManagementException;

    InstallStateDto getInstallState();
}

