/*
 * Carries the endpoint and the target file of a certificate clear call, and is filled through
 * chained Lombok setters.
 */
package com.company.product.services.deploy.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ClearCertificateRequest {
    private EndpointInfo endpointInfo;
    private String targetFile;
}
