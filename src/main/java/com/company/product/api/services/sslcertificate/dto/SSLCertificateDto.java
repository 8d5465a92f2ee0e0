/*
 * Describes one certificate by subject, issuer, serial number and validity window. serverTime lets
 * a client compare notBefore and notAfter with the server's clock instead of its own.
 */
package com.company.product.api.services.sslcertificate.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * The SSL certificate of the web server.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SSLCertificateDto {
    private String issuedTo;
    private String issuedBy;
    private String serialNumber;
    private DateTime notBefore;
    private DateTime notAfter;
    private Long expireDays;
    private DateTime serverTime;
}
