/*
 * Holds the parameters for one key check on a machine, addressed by host name. Lombok generates
 * the accessors, and the setters return the request for chaining.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy.call;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Looks for the pre-shared key of the transporter on a physical machine, and writes it there unless only detection is asked for.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DetectOrInjectPhysicalTransporterKeyRequest {

    private String host;
    private Integer sshPort;
    private EntranceCredentials entranceCredentials;
    private TransporterHost proxyTransporterHost;
    /**
     * A primitive boolean defaults to false, so a request built without setDetectOnly also writes
     * the key.
     */
    private boolean detectOnly;
}
