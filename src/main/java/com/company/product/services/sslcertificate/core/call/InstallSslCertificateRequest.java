/*
 * Carries the uploaded files and the optional password for one certificate install, as an
 * AsyncSupportedRequest. The constructor marks the password and the intermediate certificate with
 * @N, while the key and certificate files have no such mark. Each setter returns this, so calls
 * can be chained, for example request.setPrivateKeyPassword(p).setCertificateFile(f).
 */
package com.company.product.services.sslcertificate.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.i18n.RenderingUtils;

import java.io.File;

/**
 * Request object for installing an SSL certificate.
 */
public class InstallSslCertificateRequest extends AsyncSupportedRequest {

  private File privateKeyFile;
  private String privateKeyPassword;
  private File certificateFile;
  private File intermediateCertificateFile;

  public InstallSslCertificateRequest(File privateKeyFile, @N String privateKeyPassword, File certificateFile,
      @N File intermediateCertificateFile) {

    this.privateKeyFile = privateKeyFile;
    this.privateKeyPassword = privateKeyPassword;
    this.certificateFile = certificateFile;
    this.intermediateCertificateFile = intermediateCertificateFile;
  }

  public File getPrivateKeyFile() {
    return privateKeyFile;
  }


  public InstallSslCertificateRequest setPrivateKeyFile(File privateKeyFile) {
    this.privateKeyFile = privateKeyFile;
    return this;
  }


  public String getPrivateKeyPassword() {
    return privateKeyPassword;
  }

  public InstallSslCertificateRequest setPrivateKeyPassword(String privateKeyPassword) {
    this.privateKeyPassword = privateKeyPassword;
    return this;
  }


  public File getCertificateFile() {
    return certificateFile;
  }

  public InstallSslCertificateRequest setCertificateFile(File certificateFile) {
    this.certificateFile = certificateFile;
    return this;
  }


  public File getIntermediateCertificateFile() {
    return intermediateCertificateFile;
  }


  public InstallSslCertificateRequest setIntermediateCertificateFile(File intermediateCertificateFile) {
    this.intermediateCertificateFile = intermediateCertificateFile;
    return this;
  }

  @Override
  public String toString() {
    return "InstallSSLCertificateRequest{" +
        "\nprivateKeyFile=" + (privateKeyFile != null ? privateKeyFile.getName() : "<empty file>") +
        "privateKeyPassword=" + RenderingUtils.obfuscate(privateKeyPassword) +
        "certificateFile=" + (certificateFile != null ? certificateFile.getName() : "<empty file>") +
        "intermediateCertificateFile=" + (intermediateCertificateFile != null ? intermediateCertificateFile.getName() : "<empty file>") +
        '}';
  }
}
