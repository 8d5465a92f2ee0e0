/*
 * Carries the outcome of pinging a transporter or agent as a bean. Lombok generates its getters
 * and setters, and each setter returns this, so calls can be chained.
 */
package com.company.product.api.services.transporter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether a transporter or agent answered, and what it presented; error names the reason when it
 * did not.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PingTransporterResponseDto {
    private boolean available;
    private String host;
    private String error;
    private String uuid;
    private String versionNumber;
    private String preSharedKey;
    /**
     * A primitive flag, so it reads false until set; the certificate details travel separately in
     * certificateDetailDto.
     */
    private boolean acceptTransCert;
    private CertificateDetailDto certificateDetailDto;
}
