/*
 * A chained-setter request asking what is installed on one endpoint, with an optional proxy
 * transporter and a progress callback.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SimpleDetectProductRequest {
    private EndpointInfo endpoint;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    private ProgressListener progressListener;
}
