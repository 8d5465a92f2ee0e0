/*
 * A chained-setter request to read or write the key file at targetFile on an endpoint, optionally
 * through a proxy transporter; detectOnly and injectOnly select the mode.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * detectOnly: only read the key file. injectOnly: always write a new key. Neither: keep an
 * existing key and write one where there is none.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DetectOrInjectKeyRequest {
    private EndpointInfo endpointInfo;
    private String targetFile;
    private boolean detectOnly;
    private boolean injectOnly;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
}
