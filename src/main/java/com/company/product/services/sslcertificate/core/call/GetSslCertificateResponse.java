/*
 * Holds the details of one SSL certificate as returned to callers: subject, issuer, serial number,
 * validity window and the parsed X509Certificate itself. Each field is set once in the constructor
 * and is only read afterwards, since the class has no setters.
 */
package com.company.product.services.sslcertificate.core.call;

import java.security.cert.X509Certificate;

import org.joda.time.DateTime;

/**
 * Response object describing the current SSL certificate.
 */
public class GetSslCertificateResponse {

  private String issuedTo;
  private String issuedBy;
  private String serialNumber;
  private DateTime notBefore;
  private DateTime notAfter;

  private X509Certificate cert;

  public GetSslCertificateResponse(String issuedTo, String issuedBy, String serialNumber, DateTime notBefore,
      DateTime notAfter, X509Certificate cert) {
    this.issuedTo = issuedTo;
    this.issuedBy = issuedBy;
    this.serialNumber = serialNumber;
    this.notBefore = notBefore;
    this.notAfter = notAfter;
    this.cert = cert;
  }

  public String getIssuedTo() {
    return issuedTo;
  }

  public String getIssuedBy() {
    return issuedBy;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public DateTime getNotBefore() {
    return notBefore;
  }

  public DateTime getNotAfter() {
    return notAfter;
  }

  public X509Certificate getCert() {
    return cert;
  }

  @Override
  public String toString() {
    // The full certificate is appended through its own toString under the "Raw data" label, so the
    // text can be long; any null field prints as null through string concatenation.
    return "GetSSLCertificateResponse{" +
        "\nIssued to='" + issuedTo + '\'' +
        ",\n Serial number=" + serialNumber +
        ",\n Issued by='" + issuedBy + '\'' +
        ",\n Not before='" + notBefore + '\'' +
        ",\n Not after='" + notAfter + '\'' +
        ",\n Raw data='" + cert + '\'' +
        '}';
  }
}
